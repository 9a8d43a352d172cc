package com.lanrodor.dealpad.library.layouts;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter that simulates endless scrolling by loading more
 * data in the background when the pending row at the end
 * of the list is shown
 */
public abstract class EndlessAdapter extends AdapterWrapper {

	private View pendingView = null;
	/**
	 * Set on the UI thread when a background append ends, so the count changes only with a
	 * notification.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private int pendingResource = -1;
	private Context context;

	/**
	 * Constructor wrapping a supplied ListAdapter
	 *
	 * @param wrapped  the ListAdapter to wrap
	 */
	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	/**
	 * Constructor wrapping a supplied ListAdapter
	 * and the View to show for the "pending"
	 * row
	 *
	 * @param context  the usual Context object
	 * @param wrapped  the ListAdapter to wrap
	 * @param pendingResource the resource ID of
	 * a View to show as the
	 * pending row
	 */
	public EndlessAdapter(Context context, ListAdapter wrapped,
			int pendingResource) {
		super(wrapped);

		this.context = context;
		this.pendingResource = pendingResource;
	}

	@Override
	public int getCount() {
		// With 20 wrapped rows this reports 21. Index 20 is the pending row.
		return (keepOnAppending.get() ? super.getCount() + 1 : super.getCount());
	}

	@Override
	public int getItemViewType(int position) {
		// The pending row's view type is excluded from recycling, so it is never handed back as
		// convertView for a normal row.
		return ((position == getWrappedAdapter().getCount()) ? IGNORE_ITEM_VIEW_TYPE
				: super.getItemViewType(position));
	}

	@Override
	public int getViewTypeCount() {
		return (super.getViewTypeCount() + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;

		// this is called when the list displays the pending item
		if (position == super.getCount() && keepOnAppending.get()) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				// to start appending new data to the list
				new AppendTask().execute();
			}

			result = pendingView;
		} else {
			result = super.getView(position, convertView, parent);
		}

		return (result);
	}

	/**
	 * Hook method to allow viewing of Exceptions thrown by
	 * the background-thread data caching work
	 *
	 * @param pendingView  The pending row
	 * @param exception  The Exception thrown
	 *
	 * @return true if caching should continue, false otherwise
	 */
	protected boolean onException(View pendingView, Exception exception) {
		Log.e("EndlessAdapter",
				"Exception in cacheInBackground()", exception);

		// By default any failure stops appending, and the pending row goes away on the next
		// refresh.
		return (false);
	}

	/**
	 * Method you should implement for your background work
	 *
	 * @return true if more data should be appended to the adapter
	 * @throws Exception
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Method you should implement to actually incorporate
	 * previously-cached data into the adapter. This
	 * is called on the UI thread, so it should be fast.
	 */
	protected abstract void appendCachedData();

	/**
	 * Returns the View to be used for the pending row. The
	 * default implementation inflates the pending View
	 * resource supplied via the constructor.
	 *
	 * @param parent  The parent ViewGroup, for inflating from XML
	 *
	 * @return an inflated View for the pending-row
	 */
	protected View getPendingView(ViewGroup parent) {
		// context is set only by the three-argument constructor.
		if (context==null) {
			throw new RuntimeException(
					"You must either override getPendingView() or supply a pending View resource via the constructor");
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return (inflater.inflate(pendingResource, parent, false));
	}

	protected Context getContext() {
		return (context);
	}

	class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean moreToAppend;

		@Override
		protected Exception doInBackground(Void... params) {
			Exception exception = null;

			try {
				// Runs off the UI thread. The result is applied in onPostExecute, and a false one
				// removes the pending row there.
				moreToAppend = cacheInBackground();
			} catch (Exception e) {
				exception = e;
			}

			return (exception);
		}

		@Override
		protected void onPostExecute(Exception exception) {
			// Runs on the UI thread. Cached data is merged only when no exception was thrown.
			if (exception == null) {
				keepOnAppending.set(moreToAppend);
				appendCachedData();
			} else {
				keepOnAppending.set(onException(pendingView, exception));
			}

			// Clearing pendingView lets the next display of the pending row start a new task.
			// notifyDataSetChanged() applies the new count.
			pendingView = null;
			notifyDataSetChanged();
		}

	}
}
