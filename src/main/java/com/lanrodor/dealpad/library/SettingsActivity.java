/*
 * Settings screen built from the preferences XML: onCreate looks up each preference, onResume
 * fills their summaries from stored values and starts listening for changes, and onPause stops
 * listening. When a value changes, the listener updates that preference's summary and copies the
 * new value into static fields on DealPadActivity, so the rest of the app picks it up without a
 * restart. Image cache size is measured and cleared in background tasks that report back through
 * the clear-cache preference's summary.
 */
package com.lanrodor.dealpad.library;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanrodor.dealpad.library.reciever.AlarmReceiver;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * These keys must match the keys in R.xml.preferences; if one does not, findPreference returns
	 * null and the later setSummary calls in onResume throw.
	 */
	public static final String KEY_LIST_FORUM_PREFERENCE = "forum_list_preference";    
	public static final String KEY_LIST_CATEGORY_PREFERENCE = "category_list_preference";
	public static final String KEY_LIST_SORT_PREFERENCE = "sort_list_preference";
	public static final String KEY_LIST_DEAL_PER_PAGE_CATEGORY = "deals_per_page_list_preference";    
	public static final String KEY_CHECKBOX_EXCLUDE_EXPIRED = "exclude_expired_preference";    
	public static final String KEY_CHECKBOX_SHOW_TOP_DEALS = "show_todays_hottest_Top_preference";    
	public static final String KEY_CHECKBOX_OPEN_IN_MAIN_BROWSER = "open_deal_in_main_browser_preference";    
	public static final String KEY_LIST_WATCHLIST_INTERVAL = "watchlist_frequency_list_preference";    
	public static final String KEY_LIST_SUBTITLE = "list_item_subtitle";    
	private Preference clearCache;
	private SharedPreferences sharedPreferences;
	private ListPreference forumListPref;
	private ListPreference categoryListPref;
	private ListPreference sortListPref;
	private ListPreference dealPerPageListPref;
	private CheckBoxPreference excludeExpiredCheckBox;
	private CheckBoxPreference showTopDealsCheckBox;
	private ListPreference subtitleListPref;
	private ListPreference watchListIntervalPref;
	private CheckBoxPreference openInMainBrowserCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        addPreferencesFromResource(R.xml.preferences);
        
        // Read from here to build summaries; the change listener receives its own reference to the
        // same preferences.
        sharedPreferences = getPreferenceScreen().getSharedPreferences();
        forumListPref=((ListPreference) findPreference(KEY_LIST_FORUM_PREFERENCE));
        categoryListPref=((ListPreference) findPreference(KEY_LIST_CATEGORY_PREFERENCE));
        sortListPref=((ListPreference) findPreference(KEY_LIST_SORT_PREFERENCE));
        dealPerPageListPref=((ListPreference) findPreference(KEY_LIST_DEAL_PER_PAGE_CATEGORY));
        watchListIntervalPref = ((ListPreference) findPreference(KEY_LIST_WATCHLIST_INTERVAL));
        excludeExpiredCheckBox=((CheckBoxPreference) findPreference(KEY_CHECKBOX_EXCLUDE_EXPIRED));
        showTopDealsCheckBox=((CheckBoxPreference) findPreference(KEY_CHECKBOX_SHOW_TOP_DEALS));
        // The main-browser checkbox stays on the screen only when DealPadActivity.mDualFragments
        // is true; otherwise it is removed just below.
        openInMainBrowserCheckBox=((CheckBoxPreference) findPreference(KEY_CHECKBOX_OPEN_IN_MAIN_BROWSER));

        //only offer the main browser option in the dual-pane layout
        if (DealPadActivity.mDualFragments || getPreferenceScreen() == null)
        {
        	//do nothing
        }
        else
        	getPreferenceScreen().removePreference(openInMainBrowserCheckBox);
            
		// Clicking runs ClearCache in the background, and returning true marks the click as
		// handled.
		clearCache = findPreference("clearCacheButton");
		clearCache.setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) { 
					clearCache();
					return true;
				}
			});
		
		subtitleListPref = ((ListPreference) findPreference(KEY_LIST_SUBTITLE));
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();
        // Summaries show the stored raw string, or "unknown" when nothing is stored yet; the
        // subtitle falls back to "Retailer".
        dealPerPageListPref.setSummary(sharedPreferences.getString(KEY_LIST_DEAL_PER_PAGE_CATEGORY, "unknown"));
        categoryListPref.setSummary(sharedPreferences.getString(KEY_LIST_CATEGORY_PREFERENCE, "unknown"));
        forumListPref.setSummary(sharedPreferences.getString(KEY_LIST_FORUM_PREFERENCE, "unknown"));
        sortListPref.setSummary(sharedPreferences.getString(KEY_LIST_SORT_PREFERENCE, "unknown"));
        watchListIntervalPref.setSummary(sharedPreferences.getString(KEY_LIST_WATCHLIST_INTERVAL, "unknown"));
       
        // This catch only sees exceptions from starting the task; the measured size arrives later
        // in CalculateCache.onPostExecute.
        try{calculateCacheSize();}
        catch(Exception e){clearCache.setSummary("Unable to calculate current Cache size");}
        subtitleListPref.setSummary(sharedPreferences.getString(KEY_LIST_SUBTITLE, "Retailer"));
        // Registered here and removed in onPause, so the screen reacts to changes only while it is
        // in front and is not left registered after it leaves.
        getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
	}
	


	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// One branch per key; keys not listed here are ignored.
		if (key.equals(KEY_LIST_DEAL_PER_PAGE_CATEGORY))  
		{
			dealPerPageListPref.setSummary(
					sharedPreferences.getString(KEY_LIST_DEAL_PER_PAGE_CATEGORY, "unknown" ));
			// This static value falls back to "30" if nothing is stored.
			DealPadActivity.dealsPerPage=DealPadActivity.preferences.getString(KEY_LIST_DEAL_PER_PAGE_CATEGORY, "30");
		}
		else if (key.equals(KEY_LIST_CATEGORY_PREFERENCE))
		{
			categoryListPref.setSummary(
					sharedPreferences.getString(KEY_LIST_CATEGORY_PREFERENCE, "unknown" ));
			// The value is lowercased before it is stored, so a stored "All" becomes "all"; forum
			// and sort are lowercased the same way.
			DealPadActivity.category=DealPadActivity.preferences.getString(KEY_LIST_CATEGORY_PREFERENCE, "All").toLowerCase();
		}
		else if (key.equals(KEY_LIST_FORUM_PREFERENCE))
		{
			forumListPref.setSummary(
					sharedPreferences.getString(KEY_LIST_FORUM_PREFERENCE, "unknown" ));
			DealPadActivity.forum=DealPadActivity.preferences.getString(KEY_LIST_FORUM_PREFERENCE, "deals").toLowerCase();
		}
		else if (key.equals(KEY_LIST_SORT_PREFERENCE))
		{
			sortListPref.setSummary(
					sharedPreferences.getString(KEY_LIST_SORT_PREFERENCE, "unknown" ));
			DealPadActivity.sortBy = sharedPreferences.getString(KEY_LIST_SORT_PREFERENCE, "hot").toLowerCase();
		}
		else if(key.equals(KEY_CHECKBOX_EXCLUDE_EXPIRED))
		{
			DealPadActivity.excludeExpired=sharedPreferences.getBoolean(KEY_CHECKBOX_EXCLUDE_EXPIRED, true);
		}
		else if(key.equals(KEY_CHECKBOX_SHOW_TOP_DEALS))
		{
			// No static field is updated for this setting, so the header shown by DealListFragment
			// changes only after a relaunch.
			Toast.makeText(this, "Relaunch DealPad to see this change.",Toast.LENGTH_SHORT).show();
		}
		else if(key.equals(KEY_CHECKBOX_OPEN_IN_MAIN_BROWSER))
		{
			DealPadActivity.openInDefaultBrowser=sharedPreferences.getBoolean(KEY_CHECKBOX_OPEN_IN_MAIN_BROWSER, false);
		}

		else if(key.equals(KEY_LIST_WATCHLIST_INTERVAL))
		{
			watchListIntervalPref.setSummary(sharedPreferences.getString(KEY_LIST_WATCHLIST_INTERVAL, "unknown"));
			// Sets the recurring alarm again so that it follows the newly chosen interval.
			AlarmReceiver.setRecurringAlarm(this);
		}
		else if(key.equals(KEY_LIST_SUBTITLE))
		{
			subtitleListPref.setSummary(sharedPreferences.getString(KEY_LIST_SUBTITLE, "Retailer"));
			// Reset first, then set only when the value equals "Posted Time" ignoring case; any
			// other value, such as "Retailer", leaves it false.
			DealPadActivity.showPostedTimeSubtitle=false;
			if (sharedPreferences.getString(KEY_LIST_SUBTITLE, "Retailer").equalsIgnoreCase("Posted Time"))
				DealPadActivity.showPostedTimeSubtitle=true;
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	switch(menuItem.getItemId())
    	{
    	
    	    // The up arrow finishes this activity; other items go to the superclass.
    	    case android.R.id.home:
    	    	finish();
                return true;
    		default:
    	    	return super.onOptionsItemSelected(menuItem);
    	}
    }
	
	private void clearCache()
	{
		new ClearCache().execute();
	}
	
	
	private void calculateCacheSize()
	{
		new CalculateCache().execute();
	}
	
	/**
	 * onPreExecute shows a placeholder on the UI thread, doInBackground reads the size off the
	 * main thread into cacheSize, and onPostExecute shows it with an "mb" suffix, e.g. 2.5 becomes
	 * "Current cache size: 2.5mb".
	 */
	private class CalculateCache extends AsyncTask<Void, Void, Void>{
		private double cacheSize;
		
		@Override
		protected void onPreExecute()
		{
			clearCache.setSummary("Calculating Cache Size...");
		}
		
		@Override
		protected Void doInBackground(Void... arg) {
			cacheSize=DealPadActivity.getImageLoader(getApplicationContext()).getCacheSize();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			clearCache.setSummary("Current cache size: " + cacheSize + "mb");
		}
	}
	
	/**
	 * An indeterminate dialog that cannot be cancelled stays up while the cache is cleared in the
	 * background and is dismissed once the summary has been refreshed.
	 */
	private class ClearCache extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(SettingsActivity.this);
			dialog.setMessage("Clearing Cache. Please wait...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg) {
			DealPadActivity.getImageLoader(getApplicationContext()).clearCache();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The new size is read directly on the UI thread here instead of starting a
			// CalculateCache task.
			clearCache.setSummary("Current cache size: " + DealPadActivity.getImageLoader(getApplicationContext()).getCacheSize() + "mb");	
			dialog.dismiss();
		}
	}
}
