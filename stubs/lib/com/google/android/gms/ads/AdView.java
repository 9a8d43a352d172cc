/*
 * Stand-in for Google's ad view: the ad service is not rebuilt. A plain view that loads nothing, so
 * that layouts may hold it and the app's ad code runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
