/*
 * Stand-in for ActionBar-PullToRefresh's attacher, which no registry serves. Written from this
 * project's callers: a downward drag on a registered view starts a refresh only when that view's
 * delegate says it is ready for the pull; the delegate, also the refresh listener, is then told.
 * The refresh lasts until setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.view.MotionEvent;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshAttacher {

	/** How far, in pixels, a finger must drag down to start a refresh. */
	private static final float PULL_DISTANCE = 100;
	private boolean refreshing;

	public <T extends ViewDelegate & OnRefreshListener> void addRefreshableView(View view, final T delegate) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private float startY = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startY = delegate.isReadyForPull(v, event.getX(), event.getY()) ? event.getY() : -1;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && startY >= 0 && !refreshing
						&& event.getY() - startY > PULL_DISTANCE) {
					refreshing = true;
					delegate.onRefreshStarted(v);
				}
				return false;
			}
		});
	}

	public void setRefreshComplete() {
		refreshing = false;
	}
}
