package com.lanrodor.dealpad.library.stackwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.lanrodor.dealpad.library.DealPadActivity;
import com.lanrodor.dealpad.library.R;

/**
 * Home-screen widget showing a stack of hot deals. Tapping a deal opens it in DealPadActivity with
 * the extras that StackRemoteViewsFactory fills in.
 */
public class StackWidgetProvider extends AppWidgetProvider {

	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, StackWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// makes the intent, and so the factory, distinct for each widget
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.stack_widget);
			rv.setRemoteAdapter(R.id.stack_view, intent);
			rv.setEmptyView(R.id.stack_view, R.id.empty_view);

			Intent openDealIntent = new Intent(context, DealPadActivity.class);
			PendingIntent openDealTemplate = PendingIntent.getActivity(context, appWidgetId, openDealIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.stack_view, openDealTemplate);

			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
