/*
 * Lists saved watch items as rows, each with an active checkbox, a phrase, a minimum heat and a
 * price range. Each bind reads the item's active flag from WatchListDBHelper and copies it onto
 * the in-memory item before ticking the box. Ticking the box writes the new flag to both the
 * database and the item. Rows are recycled through a ViewHolder. The checkbox's tag carries the
 * current position, so the one listener set per inflated row still points at the right item after
 * reuse.
 */
package com.lanrodor.dealpad.library.layouts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.WatchItem;
import com.lanrodor.dealpad.library.database.WatchListDBHelper;

import java.util.ArrayList;

public class WatchListAdapter extends ArrayAdapter<WatchItem> {

	private Activity activ;
	private ArrayList<WatchItem> watchList;
	private LayoutInflater mInflater = null;
	private int resource;

	public WatchListAdapter(Activity activ, int resource, ArrayList<WatchItem> data) {
		super(activ, resource, data);
		this.activ = activ;
		// The ArrayAdapter parent is backed by this same list object, so add and clear through the
		// adapter change what getCount and getItem see.
		this.watchList = data;
		this.resource = resource;
		this.mInflater = (LayoutInflater) this.activ.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return watchList.size();
	}

	@Override
	public WatchItem getItem(int position) {
		if (position < watchList.size()) {
			return watchList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.enabledBox = (CheckBox) convertView.findViewById(R.id.watchList_enabled);
			holder.heatText = (TextView) convertView.findViewById(R.id.watchList_dealHeat_textView);
			holder.phraseText = (TextView) convertView.findViewById(R.id.watchList_dealTitle_textView);
			holder.priceText = (TextView) convertView.findViewById(R.id.watchList_dealPrice_textView);
			// The listener is attached only when a row is first inflated. It reads the position
			// from the tag at click time rather than capturing it.
			holder.enabledBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the row's current position is kept in the checkbox tag, as views are recycled
					final WatchItem w = watchList.get((Integer) v.getTag());
					// A new helper is opened for each click and closed after the write.
					WatchListDBHelper db = new WatchListDBHelper(activ);
					db.setActive(w, ((CheckBox) v).isChecked());
					w.setIsactive(((CheckBox) v).isChecked());
					db.close();
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Must run on every bind, recycled rows included, or a click would change the item the row
		// showed before.
		holder.enabledBox.setTag(position);

		WatchItem w = watchList.get(position);

		// One database read per bind means scrolling runs one query for each row shown.
		WatchListDBHelper db = new WatchListDBHelper(activ);
		// The database's flag is copied onto the in-memory item, which sets the checkbox below. The
		// checkbox stays enabled, so an inactive item can be ticked again.
		w.setIsactive(db.isActive(w));
		db.close();
		holder.phraseText.setText("" + w.getPhrase());
		// Heat gets a degree sign and prices show as a pound range; for example, min 10 and max 50
		// show as "£10 - £50".
		holder.heatText.setText(w.getMinHeat() + "°");
		holder.priceText.setText("£" + w.getMinPrice() + " - £" + w.getMaxPrice());
		// setChecked does not fire the click listener, so binding writes nothing back to the
		// database.
		holder.enabledBox.setChecked(w.getIsactive());

		return convertView;
	}

	private static class ViewHolder {
		CheckBox enabledBox;
		TextView heatText;
		TextView phraseText;
		TextView priceText;
	}
}
