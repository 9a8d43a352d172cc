package com.lanrodor.dealpad.library;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a typeface from the app's assets (fonts/NAME.ttf) to the text it spans. Each typeface is
 * loaded once and kept.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		synchronized (typefaces) {
			Typeface loaded = typefaces.get(typefaceName);
			if (loaded == null) {
				loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + typefaceName + ".ttf");
				typefaces.put(typefaceName, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
