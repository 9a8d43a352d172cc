/*
 * Shows a bundled HTML help page in a full-screen web view under an untitled action bar whose up
 * button closes the activity.
 */
package com.lanrodor.dealpad.library;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity extends SherlockActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_webview);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		// The page is read from the app's assets folder, so it opens without network access.
		webView.loadUrl("file:///android_asset/help.html");
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	switch(menuItem.getItemId())
    	{
    	
    	    // The up arrow finishes this activity; any other menu item is passed to the
    	    // superclass.
    	    case android.R.id.home:
    	    	finish();
                return true;
    		default:
    	    	return super.onOptionsItemSelected(menuItem);
    	}
    }
}
