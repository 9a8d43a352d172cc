/*
 * Shows one deal that arrives in the launching Intent under the key Deal, hosting a
 * DealDetailsFragment as the whole content and handing it the deal on every start. The action bar
 * carries the title in a custom typeface, a share item and a bookmark star whose state is read
 * from and written to DealDBHelper. Sharing shortens the deal link on a background task before
 * opening the system share chooser. Ad lifecycle callbacks are forwarded to whichever listener was
 * registered.
 */
package com.lanrodor.dealpad.library;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrodor.dealpad.library.database.DealDBHelper;

/**
 * Activity to show details about a deal.
 */
public class DealDetailsActivity extends SherlockFragmentActivity implements DealDetailsFragment.OnGoToDealListener,MadvertiseBanner{

	private Deal deal;
	private DealDetailsFragment frag;
	private MenuItem star;
	/**
	 * Null until registered through setMadvertiseActivityLifecycleListener; each lifecycle method
	 * checks for null before forwarding.
	 */
	private MadvertiseActivityLifecycleListener madListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The extras must carry a Parcelable Deal under this key, or the lines below throw.
		deal = (Deal) bundle.getParcelable("Deal");

		Log.d("DealDetailsActivity",
				deal.toString());

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(false);

		SpannableString spannableTitle = new SpannableString(deal.title);
		spannableTitle.setSpan(new TypefaceSpan(this, "Roboto-Condensed"), 0, spannableTitle.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bar.setTitle(spannableTitle);
		bar.setDisplayShowTitleEnabled(true);

		frag = new DealDetailsFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,frag).commit();

		// Runs the replace immediately so the fragment's view exists when onStart calls
		// updateDeal, which looks up views through getView().
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-binds on each start, for example when the user returns from the browser.
		frag.updateDeal(deal);

		if(madListener != null)
			madListener.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

		if(madListener != null)
			madListener.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(madListener != null){
			madListener.onDestroy();
			madListener = null;
		}
	}

	@Override
	public void setMadvertiseActivityLifecycleListener(MadvertiseActivityLifecycleListener madListener) {
		this.madListener = madListener;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.deal_details_activity_menu, menu);
		// The star starts unchecked and is switched on only if the database already holds this
		// deal.
		star = menu.findItem(R.id.menu_starredItem);
		star.setChecked(false);

		DealDBHelper db = new DealDBHelper(this);
		if (db.isBookmarked(deal)) {
			star.setIcon(R.drawable.btn_star_on_normal);
			star.setChecked(true);
		} 
		db.close();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onGoToSelected(String url) {
		// url must be non-null; an empty string, as a JSON deal without visit_uri yields, shows a
		// message instead of launching a browser.
		if (url.length() == 0) {
			Toast.makeText(this, "No url for deal", Toast.LENGTH_SHORT).show();
		} else {
			Log.d("DealDetails activity", "url: " + url);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			Toast.makeText(this,
					"To return to DealPad press the back button",
					Toast.LENGTH_SHORT).show();

			if (deal != null
					&& deal.retailer.equalsIgnoreCase("amazon")) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_share) {
			shareDeal();
		} else if (itemId == R.id.menu_starredItem) {
			// The checked flag still holds the old state here, so a checked star is being turned
			// off; the icon, the flag and the database are updated together.
			if (item.isChecked()) {
				item.setIcon(R.drawable.btn_star_off_normal);
				item.setChecked(false);
				onBookmarkClicked(false);
			} else {
				item.setIcon(R.drawable.btn_star_on_normal);
				item.setChecked(true);
				onBookmarkClicked(true);
			}
			result = super.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void shareDeal() {
		if (this.deal != null) {

			// Falls back to dealUrl only when deeplink is null; an empty deeplink is shared as it
			// is.
			String urlToShare = deal.deeplink;
			if (urlToShare == null) {
				urlToShare = deal.dealUrl;
			}
			new ShareDealTask().execute(urlToShare);
		}
	}

	public void onBookmarkClicked(Boolean isChecked) {

		// Each call opens and closes its own DealDBHelper; only adding shows a message.
		DealDBHelper db = new DealDBHelper(this);
		if(isChecked){

			db.addDeal(deal);

			Toast.makeText(getApplicationContext(), "Bookmarked", Toast.LENGTH_SHORT).show();

		} else {
			db.removeDeal(deal);
		}
		db.close();
	}


	/**
	 * Shows a non-cancelable dialog, shortens the URL off the UI thread, then builds the share
	 * text on the UI thread.
	 */
	private class ShareDealTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog;
		private String shortUrl;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(
					DealDetailsActivity.this);
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			BitlyAndroid bitly = new BitlyAndroid("YOUR_BITLY_LOGIN",
					"YOUR_BITLY_API_KEY");

			// Set before the call, so if shortening throws, the original URL is shared instead.
			shortUrl = params[0];

			try {
				shortUrl = bitly.getShortUrl(shortUrl);

			} catch (Exception e) {
				e.printStackTrace();
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void nout) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}


			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The shared text is the title, a dash, the URL and a closing line.
			sharingIntent.putExtra(
					Intent.EXTRA_TEXT,
					deal.title + " - "
							+ shortUrl + "\n\nSent from DealPad for Android.");
			startActivity(Intent.createChooser(sharingIntent,
					"Share via"));
		}

	}

}
