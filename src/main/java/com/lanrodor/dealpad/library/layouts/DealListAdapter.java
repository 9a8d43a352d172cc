/*
 * Binds Deal objects to deal-list rows and reuses each inflated row through a ViewHolder kept in
 * the row's tag. The constructor caches the inflater, an image loader and two colours, and reads a
 * subtitle preference. getView then fills in the title (struck through when the deal has expired),
 * the heat coloured by its sign, the price, a subtitle and a thumbnail loaded through the
 * ImageLoader. Count, items and ids come from the list passed in. ArrayAdapter's parent holds that
 * same list, so items added through the adapter change what getCount reports.
 */
package com.lanrodor.dealpad.library.layouts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodor.dealpad.library.Deal;
import com.lanrodor.dealpad.library.DealPadActivity;
import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.lazyimagelist.ImageLoader;

import java.util.ArrayList;

public class DealListAdapter extends ArrayAdapter<Deal> {
	private Activity activ;
	private ArrayList<Deal> dealList;
	private ImageLoader imageLoader = null;
	private LayoutInflater mInflater = null;
	private int resource;
	private int colourRed;
	private int colourBlue;
	private boolean showPostedTime;

	public DealListAdapter(Activity activ, int resource, ArrayList<Deal> data) {
		super(activ, resource, data);

		this.activ = activ;
		this.dealList = data;
		this.resource = resource;
		this.mInflater = (LayoutInflater) this.activ.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (imageLoader == null)
			imageLoader = DealPadActivity.getImageLoader(activ);

		colourRed = activ.getResources().getColor(R.color.hukd_red);
		colourBlue = activ.getResources().getColor(R.color.hukd_blue);
		showPostedTime = false;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activ);
		// The preference defaults to "Retailer". Only the value "Posted Time", in any letter case,
		// sets showPostedTime.
		String subtitle = sharedPrefs.getString("list_item_subtitle", "Retailer");
		if (subtitle.equalsIgnoreCase("Posted Time")) {
			showPostedTime = true;
		}
	}

	@Override
	public int getCount() {
		return dealList.size();
	}

	@Override
	public Deal getItem(int position) {
		// A position past the end returns null instead of throwing.
		if (position < dealList.size()) {
			return dealList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so an item's id changes when rows are inserted
		// before it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// holder pattern
		ViewHolder holder;

		// A row is inflated fresh when there is nothing to recycle. It is also inflated when the
		// position lies past the list, and that new row is returned unfilled.
		if (vi == null || position >= dealList.size()) {
			vi = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();

			holder.dealImage = (ImageView) vi.findViewById(R.id.dealList_dealImage_imageView);
			holder.dealTitle = (TextView) vi.findViewById(R.id.dealList_dealTitle_textView);
			holder.dealRetailer = (TextView) vi.findViewById(R.id.dealList_dealRetailer_textView);
			holder.dealHeat = (TextView) vi.findViewById(R.id.dealList_dealHeat_textView);
			holder.dealPrice = (TextView) vi.findViewById(R.id.dealList_dealPrice_textView);
			holder.dealImage = (ImageView) vi.findViewById(R.id.dealList_dealImage_imageView);

			vi.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) vi.getTag();
		}

		if (position < dealList.size()) {
			Deal d = dealList.get(position);

			holder.dealHeat.setText(d.getHeat());
			holder.dealTitle.setText(d.getTitle());
			if (d.isExpired()) {
				// Recycled rows keep their paint flags. The strike-through bit is therefore ORed
				// in for expired deals and masked out otherwise; without the else branch, a live
				// deal could keep a struck title.
				holder.dealTitle.setPaintFlags(holder.dealTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.dealTitle.setPaintFlags(holder.dealTitle.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
			}

			String price = d.getAmount();
			// An amount whose text is "null", in any case, shows as Free. Any other text gets a
			// pound sign, so "9.99" becomes "£9.99".
			if (price.equalsIgnoreCase("null")) {
				holder.dealPrice.setText("Free");
			} else {
				holder.dealPrice.setText("£" + price);
			}

			// Drops the heat's last character and parses the rest. A heat of "-12" plus one
			// trailing character gives -12 and a blue label. The rest of the text must be an int,
			// or this throws.
			int heatInt = Integer.parseInt(d.getHeat().substring(0, d.getHeat().length() - 1));
			if (heatInt < 0) { // cold otherwise hot
				holder.dealHeat.setTextColor(colourBlue);
			} else {
				holder.dealHeat.setTextColor(colourRed);
			}

			// The subtitle choice is made at bind time from DealPadActivity's static flag.
			if (DealPadActivity.showPostedTimeSubtitle) {
				holder.dealRetailer.setText(d.getPostedDate());
			} else {
				holder.dealRetailer.setText(d.getRetailer());
			}

			imageLoader.DisplayImage(d.getThumbnailUrl(), holder.dealImage, false);
		}

		return vi;
	}

	// The View holder pattern
	private static class ViewHolder {
		TextView dealTitle;
		TextView dealRetailer;
		TextView dealHeat;
		TextView dealPrice;
		ImageView dealImage;
	}

	/**
	 * Only stores the flag; rows already on screen are not rebound by this call.
	 */
	public void setShowPostedTime(boolean show) {
		showPostedTime = show;
	}
}
