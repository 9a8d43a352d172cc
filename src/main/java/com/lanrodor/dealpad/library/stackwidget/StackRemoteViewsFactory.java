package com.lanrodor.dealpad.library.stackwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanrodor.dealpad.library.Deal;
import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.lazyimagelist.ImageLoader;
import com.lanrodor.dealpad.library.parser.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the stack widget with up to mCount hot deals fetched from the network.
 */
@SuppressWarnings("deprecation")
class StackRemoteViewsFactory implements
RemoteViewsService.RemoteViewsFactory {

	private Context mContext;
	private int mAppWidgetId;
	private static final int mCount = 10;
	private List<WidgetItem> mWidgetItems = new ArrayList<WidgetItem>(mCount);
	private ArrayList<Deal> dealsList = null;
    private ImageLoader imageLoader;

	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	public void onCreate() {
		
		imageLoader = new ImageLoader(mContext);
	}

	public void onDestroy() {
		// In onDestroy() you should tear down anything that was setup for
		// your data source,
		// eg. cursors, connections, etc.
		mWidgetItems.clear();
	}

	/**
	 * The count is always mCount, even when fewer deals were fetched. Positions past the fetched
	 * items keep the layout's defaults.
	 */
	public int getCount() {
		return mCount;
	}

	public RemoteViews getViewAt(int position) {
		// position will always range from 0 to getCount() - 1.

		// We construct a remote views item based on our widget item
		// xml file,
		// and set the text based on the position.
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.stack_widget_item);
		// This guard covers positions beyond the fetched items, including every position before
		// the first successful fetch.
		if(position < mWidgetItems.size()){
			rv.setTextViewText(R.id.stack_widget_title,mWidgetItems.get(position).title);
			rv.setTextViewText(R.id.stack_widget_price,mWidgetItems.get(position).price);
			rv.setTextViewText(R.id.stack_widget_heat,mWidgetItems.get(position).heat);
			Bitmap picture = imageLoader.getBitmap(mWidgetItems.get(position).imageUrl, true);
            rv.setImageViewBitmap(R.id.stack_widget_image, picture);
		}

		// Next, we set a fill-intent which will be used to fill-in the
		// pending intent template
		// which is set on the collection view in
		// StackWidgetProvider.
		Intent fillInIntent = new Intent();
		Bundle extras = new Bundle();
		// The position is always stored, so every item's click can be told apart, even when no
		// deal data is attached.
		extras.putInt("com.lanrodor.dealpad.library.stackwidget.EXTRA_ITEM", position);
		// dealsList stays null until the first fetch with a network, and it may hold fewer than
		// mCount deals.
		if(dealsList != null && position < dealsList.size()) {			
			Log.d("WIDGET", "WIDGET " + dealsList.get(position).getTitle());
			Deal deal = dealsList.get(position);
			extras.putString("dealId", deal.getDealID());
			extras.putString("dealTitle", deal.getTitle());
			extras.putString("dealDescription", deal.getDescription());
			extras.putString("dealAmount", deal.getAmount());
			extras.putString("dealRetailer", deal.getRetailer());
			extras.putString("dealThumbnailUrl", deal.getThumbnailUrl());
			extras.putString("dealLargeImageUrl", deal.getLargeImageUrl());
			extras.putString("dealUrl", deal.getDealUrl());
			extras.putString("dealDeeplink", deal.getDeeplink());
			extras.putString("dealHeat", deal.getHeat());
			extras.putString("dealPoster", deal.getPoster());
			extras.putString("dealPostedDate", deal.getPostedDate());
			extras.putBoolean("dealExpired", deal.isExpired());
		}
		fillInIntent.putExtras(extras);
		// Make it possible to distinguish the individual on-click
		// action of a given item
		rv.setOnClickFillInIntent(R.id.stack_widget_layout, fillInIntent);

		// Return the remote views object.
		return rv;
	}

	public RemoteViews getLoadingView() {
		// We aren't going to return a default loading view in this sample
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Ids are positions, which fits hasStableIds only while the list is rebuilt as a whole.
	 */
	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		
		 //Query remote service
		 Log.d("StackWidget Service", "updating widget");
		if(isNetworkAvailable()) {
			ArrayList<Deal> fetched = JsonParser.fetchDeals("hot", "deals", "all", "10", true);
			// An empty fetch keeps the previously shown items and their deals instead of clearing
			// the widget.
			if(fetched.size() > 0) {
				dealsList = fetched;
				mWidgetItems.clear();
				for(Deal deal : dealsList) {
					Log.d("on create", deal.getTitle());
					WidgetItem widgetItem = new WidgetItem(deal.getTitle(), deal.getAmount(), deal.getHeat(), deal.getLargeImageUrl()); 
					mWidgetItems.add(widgetItem);
				}
			}
		}
	}

	  private boolean isNetworkAvailable() {
		  boolean networkAvailable = false;
		  if(mContext != null) {
			  ConnectivityManager cm =
					  (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			  // Any active network counts, not only Wi-Fi.
			  if (activeNetwork != null) {
				  networkAvailable = true;
			  }
        }
		return networkAvailable;
	 
	  }
	
}
