/*
 * Each time the service is started, it checks the watch list in the background. For every active
 * watch item it searches deals by the item's phrase and forum. It keeps deals whose heat and price
 * meet the item's limits, records each new match against the item, and posts a notification for
 * it. An AsyncTask keeps the network and database work off the main thread, then closes both
 * databases and stops the service.
 */
package com.lanrodor.dealpad.library.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.lanrodor.dealpad.library.Deal;
import com.lanrodor.dealpad.library.DealPadActivity;
import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.WatchItem;
import com.lanrodor.dealpad.library.database.WatchListDBHelper;
import com.lanrodor.dealpad.library.database.WatchedMatchesDealDBHelper;
import com.lanrodor.dealpad.library.parser.JsonParser;

import java.util.ArrayList;

public class WatchListDownloadService extends Service {
	private static final String DEBUG_TAG = "WatchListDownloadService";
	private DownloaderTask dealDownloader;
    /**
     * The result count is sent to the search as text, so 5 becomes "5", with page "1".
     */
    private int numberOfResults = 5;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(DEBUG_TAG, "Starting");
		dealDownloader = new DownloaderTask();
		dealDownloader.execute();
		// START_STICKY asks the system to recreate the service if it is killed while running.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class DownloaderTask extends AsyncTask<Void, Void, Void> {
		private static final String DEBUG_TAG = "WatchListDownloadService$DownloaderTask";

		@Override
		protected Void doInBackground(Void... params) {

			WatchListDBHelper watchListDB = new WatchListDBHelper(
					WatchListDownloadService.this);
			WatchedMatchesDealDBHelper matchedDealsDB = new WatchedMatchesDealDBHelper(
					WatchListDownloadService.this);

			ArrayList<WatchItem> watchList = watchListDB.getWatchList();

			for (WatchItem wi : watchList) {
				if (wi.getIsactive()) {
					ArrayList<Deal> foundDeals = JsonParser.searchDeals(
							wi.getPhrase(), wi.getForum(), "" + numberOfResults, "1", DealPadActivity.excludeExpired);
					for (Deal d : foundDeals) {
						Log.d(DEBUG_TAG, d.getTitle());
						// addMatchedDeal runs only for wanted deals, and a notification is shown
						// only when it returns true.
						if(isWanted(d, wi) && matchedDealsDB.addMatchedDeal(d, wi.getDbID())){
							showAppNotification(d, matchedDealsDB.getDealID(d), wi);							
							Log.d(DEBUG_TAG, "addeded  " + d.getTitle() );
						}
					}
				}
			}
			watchListDB.close();
			matchedDealsDB.close();
			// The check is done; the next alarm starts the service again.
			stopSelf();
			return null;
		}

		private boolean isWanted(Deal d, WatchItem wi) {
			boolean isWanted = false;
			// The literal text "null" marks a missing amount or heat, and such deals are rejected.
			// The heat loses its last character before parsing, so "150°" becomes 150.0 and passes
			// a minimum heat of 100.
			if(!"null".equals(d.getAmount()) && !"null".equals(d.getHeat()) && Double.parseDouble(d.getHeat().substring(0, d.getHeat().length()-1)) >= wi.getMinHeat()
					&& Double.parseDouble(d.getAmount()) <= wi.getMaxPrice()) {
				isWanted = true;
			}
			return isWanted;
		}
	}


	// Show your app's notification
	private void showAppNotification(Deal d, int dealId, WatchItem wi) {
		// A stored-deal id of -1 means the lookup failed, so no notification is posted.
		if(dealId == -1){
			Log.d(DEBUG_TAG, "tried to show notificaton but id -1");
		}else{
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence title = "Deal found - " + wi.getPhrase();
			CharSequence message = d.getTitle();
			Intent notificationIntent = new Intent(this, DealPadActivity.class);
			notificationIntent.putExtra("notificationDeal", (Parcelable) d);
			// Using the deal id as the request code gives each deal its own PendingIntent, so one
			// deal's extras do not replace another's.
			PendingIntent contentIntent = PendingIntent.getActivity(this, dealId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.dealpad_notification_icon)
					.setTicker(message).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(message)
					.setContentIntent(contentIntent).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
			// Notifying with the deal id replaces any earlier notification for the same deal
			// rather than stacking them.
			nm.notify(dealId, notif);
		}
		
	}
}
