package com.lanrodor.dealpad.library.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrodor.dealpad.library.services.WatchListDownloadService;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is an AlarmReceiver used to schedule updates to the downloading of the watchlist.
 * We set an alarm and then the watchlist will reload at the user's chosen interval, keeping us up to date.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String DEBUG_TAG = "AlarmReceiver";

    // This method is called when the recurring alarm fires.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "Recurring alarm; requesting download service.");
        
        // Starts the WatchListDownloadService to fetch the user's latest watchlist.
        Intent downloader = new Intent(context, WatchListDownloadService.class);
        // Every firing starts the service again, which downloads the watchlist once more.
        context.startService(downloader);
    }

    /**
     * Cancels the recurring watchlist download alarm.
     */
    public static void cancelRecurringAlarm(Context context) {

        /*
         * Cancels the recurring update. To do this, cancels an alarm that
         * uses the same Intent used to schedule the update.
         */

        // Creates an Intent to trigger AlarmReceiver onReceive().
        Intent downloader = new Intent(context, AlarmReceiver.class);

        /*
         * Recreates the PendingIntent for the same Intent. FLAG_CANCEL_CURRENT
         * cancels any existing PendingIntent before creating a new one.
         */
        PendingIntent recurringDownload =
                PendingIntent.getBroadcast(context, 0, downloader,
                    PendingIntent.FLAG_CANCEL_CURRENT);

        // Gets an instance of the Alarm Manager.
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        /*
         * Cancels the previous alarm(s). To make sure you don't end up with
         * multiple triggers if you make multiple calls to this method at different
         * times, pass the method a PendingIntent that matches any previous call
         * to it.
         */
        alarms.cancel(recurringDownload);
    }
    
    /**
     * Schedules the download to trigger at the user's specified download interval.
     */
    public static void setRecurringAlarm(Context context) {

        /*
         * Cancels any existing download alarm. Uses the same Intent
         * used to create the repeating alarm.
         */
        cancelRecurringAlarm(context);

        /*
         * Sets the time for the first alarm to trigger, which is five minutes
         * after the current time on the system clock.
         */
        Calendar updateTime = Calendar.getInstance();
        // The time zone only changes how calendar fields are read. getTimeInMillis stays an
        // absolute instant, so the first trigger is still five minutes from now.
        updateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        updateTime.add(Calendar.MINUTE, 5); //Add a small time period before the first watchlist download

        Log.d(DEBUG_TAG, "Recurring alarm setting alarm");

        // Creates an Intent to trigger AlarmReceiver onReceive().
        Intent downloader = new Intent(context, AlarmReceiver.class);

        /*
         * Creates a new PendingIntent from downloader. The
         * FLAG_CANCEL_CURRENT flag cancels any previous PendingIntent
         * against the same Intent.
         */
        PendingIntent recurringDownload = PendingIntent.getBroadcast(context,
                0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);

        // Gets an instance of the Alarm Manager.
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The preference must begin with a whole number of hours followed by a space or the end of
        // the string. Both "3 hours" and the default "3 " give 3, while a non-numeric start throws
        // NumberFormatException out of this method.
        Log.d(DEBUG_TAG, PreferenceManager.getDefaultSharedPreferences(context).getString("watchlist_frequency_list_preference", "3 "));
        // The preference value starts with the interval in hours, e.g. "3 hours"
        int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("watchlist_frequency_list_preference", "3 ").split(" ")[0]);
        
        // The interval is computed in long, as INTERVAL_HOUR is a long, so large hour counts do not
        // overflow an int. For example, 3 hours is 10,800,000 ms.
        Log.d(DEBUG_TAG, "Interval :" + interval);
        // Set the alarm to fire at the interval, starting from the update time
        alarms.setRepeating(
            // Use the wall clock timer type that wakes the device up if it's asleep.
            AlarmManager.RTC_WAKEUP,
            // Sets the time for the first alarm to trigger
            updateTime.getTimeInMillis(),
            // Sets the interval between subsequent alarms, in hours.
            AlarmManager.INTERVAL_HOUR * interval,
            // Specifies the PendingIntent that will be triggered by the alarm.
            recurringDownload);

    }
}
