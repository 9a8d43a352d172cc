/*
 * Stand-in for ActionBar-PullToRefresh's view delegate, which no registry serves: says whether a
 * refreshable view is ready for a pull at the touched point.
 */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
	boolean isReadyForPull(View view, float x, float y);
}
