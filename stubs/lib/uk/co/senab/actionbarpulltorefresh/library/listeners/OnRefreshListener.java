/*
 * Stand-in for ActionBar-PullToRefresh's listener, which no registry serves: told when a pull on a
 * refreshable view starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
