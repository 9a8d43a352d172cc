/*
 * Shows today's hottest deals as list rows, with the same position ids and ViewHolder reuse as the
 * main deal list. The constructor copies the incoming list; counting and binding use that copy
 * while ArrayAdapter's parent keeps the original. Later changes to either list therefore do not
 * change what getCount reports. All instances share one static image loader, and heat is shown in
 * red whatever its sign.
 */
package com.lanrodor.dealpad.library.layouts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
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

public class TodaysHottestDealsListAdapter extends ArrayAdapter<Deal> {
	private Activity activ;
	private ArrayList<Deal> dealList;
	/**
	 * Static, so the first adapter built sets it and every later instance reuses it, even one
	 * built with a different Activity.
	 */
	public static ImageLoader imageLoader = null;
	private LayoutInflater mInflater = null;
	private int resource;
	private int colourRed;

	public TodaysHottestDealsListAdapter(Activity activ, int resource, ArrayList<Deal> data) {
		super(activ, resource, data);

		this.activ = activ;
		this.dealList = new ArrayList<Deal>(data); // keep a separate copy of the list
		this.resource = resource;
		this.mInflater = (LayoutInflater) this.activ.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// shared by all instances, only created once
		if (imageLoader == null)
			imageLoader = DealPadActivity.getImageLoader(activ);

		colourRed = activ.getResources().getColor(R.color.hukd_red);
	}

	@Override
	public int getCount() {
		return dealList.size();
	}

	@Override
	public Deal getItem(int position) {
		if (position < dealList.size()) {
			return dealList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With an empty list, the recycled view is handed back unchanged, null included.
		if (dealList.size() == 0) {
			return convertView;
		}
		Log.d("TODAYS_HOTTEST_DEAL_LIST_ADAPTER", "getView at pos:" + position);
		View vi = convertView;
		// holder pattern
		ViewHolder holder;

		// As in the main deal list, a fresh unfilled row is inflated when there is no recycled
		// view or the position lies past the copy.
		if (vi == null || position >= dealList.size()) {
			vi = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();

			holder.dealImage = (ImageView) vi.findViewById(R.id.dealList_dealImage_imageView);
			holder.dealTitle = (TextView) vi.findViewById(R.id.dealList_dealTitle_textView);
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
				// Strike-through is set or cleared on every bind because recycled rows carry their
				// previous paint flags.
				holder.dealTitle.setPaintFlags(holder.dealTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.dealTitle.setPaintFlags(holder.dealTitle.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
			}

			String price = d.getAmount();
			// Amount text "null" shows as Free. Any other value gets a pound sign, so "5" shows as
			// "£5".
			if (price.equalsIgnoreCase("null")) {
				holder.dealPrice.setText("Free");
			} else {
				holder.dealPrice.setText("£" + price);
			}

			// Drops the heat's last character and requires the rest to be an int, or the bind
			// throws.
			int heatInt = Integer.parseInt(d.getHeat().substring(0, d.getHeat().length() - 1));
			// Heat is always red here, so unlike DealListAdapter a negative heat is not shown in
			// blue.
			holder.dealHeat.setTextColor(colourRed);

			imageLoader.DisplayImage(d.getThumbnailUrl(), holder.dealImage, false);
		}

		return vi;
	}

	// The View holder pattern
	private static class ViewHolder {
		TextView dealTitle;
		TextView dealHeat;
		TextView dealPrice;
		ImageView dealImage;
	}
}
