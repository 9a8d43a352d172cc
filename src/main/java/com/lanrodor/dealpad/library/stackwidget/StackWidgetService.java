package com.lanrodor.dealpad.library.stackwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the stack widget its views, through StackRemoteViewsFactory.
 */
public class StackWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
