/*
 * Stand-in for the HListView library's horizontal list, which no registry serves. Written from this
 * project's callers: it lays its adapter's views side by side in a horizontal scroller, rebuilds
 * them when the adapter's data changes, and in single choice mode marks the tapped row activated.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class HListView extends AdapterView<ListAdapter> {

	private final LinearLayout row;
	private ListAdapter adapter;
	private int choiceMode = ListView.CHOICE_MODE_NONE;
	private int checkedPosition = -1;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		checkedPosition = -1;
		fill();
	}

	public void setChoiceMode(int mode) {
		choiceMode = mode;
	}

	public void clearChoices() {
		checkedPosition = -1;
		showChecked();
	}

	private void fill() {
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View child = adapter.getView(position, null, row);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
						checkedPosition = position;
						showChecked();
					}
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
			row.addView(child);
		}
		showChecked();
	}

	private void showChecked() {
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setActivated(i == checkedPosition);
		}
	}
}
