package com.lanrodor.dealpad.library.stackwidget;

import android.graphics.Bitmap;

// We define a custom data structure that our collection/list views will
// bind to.We keep track of the text string that we set for the views, as well as any extra
// data here to return for the click events.
public class WidgetItem {
	public String title;
	public String price;
	public String heat;
	public String imageUrl;
	public Bitmap image;

	public WidgetItem(String text, String price, String heat, String imageUrl) {
		this.title = text;
		// Prefixes the pound sign, so a price of "12.99" is shown as "£12.99".
		this.price = "\u00A3" + price;
		this.heat = heat;
		this.imageUrl = imageUrl;
	}
}
