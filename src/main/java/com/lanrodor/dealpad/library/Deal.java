/*
 * Models a single deal and builds it from explicit values, from a JSON deal object, or back out of
 * a Parcel. The value and JSON constructors turn raw input into display text, so amount, heat and
 * postedDate hold strings ready for the screen rather than numbers or timestamps. The detail
 * screens read the package-private fields directly and cache fetched comments on the object. As a
 * Parcelable, a Deal can travel in Intent extras and Bundles, which needs writeToParcel and
 * readFromParcel to list fields in the same order.
 */
package com.lanrodor.dealpad.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class Deal implements Parcelable, Serializable{


	private static final long serialVersionUID = 0;

	/**
	 * Android calls this to rebuild Deals from a Parcel; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Deal createFromParcel(Parcel in) {
			return new Deal(in);
		}

		public Deal[] newArray(int size) {
			return new Deal[size];
		}
	};

	String amount;
	String title;
	String description;
	/**
	 * A whole number followed by one symbol character; the detail fragment strips that last
	 * character and parses the rest as an int.
	 */
	String heat;
	String retailer;
	String thumbnailUrl;
	String largeImageUrl;
	String dealUrl;
	String deeplink;
	String poster;
	String postedDate;
	String dealID;
	/**
	 * HTML of the deal's comments, filled in by the detail fragment's comments task; null means
	 * they have not been fetched yet.
	 */
	String comments;
	boolean expired;

	public boolean isExpired() {
		return expired;
	}


	public void setExpired(boolean expired) {
		this.expired = expired;
	}


	public Deal(Parcel in) {
		readFromParcel(in);
	}


	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public String getPostedDate() {
		return postedDate;
	}

	public void setPostedDate(String postedDate) {
		this.postedDate = postedDate;
	}

	/**
	 * Stores every value as given, with no price or heat formatting; dealID is not a parameter, so
	 * callers set it afterwards, as the detail fragment does.
	 */
	public Deal(String title, String description, String amount, String retailer, String thumbnailUrl, String largeImageUrl, String dealUrl, String deeplink, String heat, String poster, 
			String postedDate, boolean expired) {
		this.title = title;
		this.description = description;
		this.amount = amount;
		this.retailer = retailer;
		this.thumbnailUrl = thumbnailUrl;
		this.largeImageUrl = largeImageUrl;
		this.dealUrl = dealUrl;
		this.deeplink = deeplink;
		this.heat = heat;
		this.poster = poster;
		this.postedDate = postedDate;
		this.expired = expired;

	}
	/**
	 * Parameter order differs from the other value constructor: dealID comes first and heat comes
	 * before retailer. deeplink is left null, so the detail fragment resolves it from dealUrl.
	 */
	public Deal(String dealID, String title, String description, String amount, String heat, String retailer, String thumbnailUrl, String largeImageUrl, String dealUrl, String poster, 
			String postedDate, String expired) {

		// Null, empty or the text null is stored unchanged. A value ending in p is pence: 199p
		// becomes 1.99 through plain double-to-string, so 50p gives 0.5 with one decimal. Any
		// other value gets two decimals, e.g. 12.5 becomes 12.50. Non-numeric text throws
		// NumberFormatException.
		if(amount != null && !amount.equalsIgnoreCase("null") && !amount.equalsIgnoreCase("") ){
			if(amount.endsWith("p")){
				String substring = amount.substring(0, amount.length()-1);
				double price = Double.parseDouble(substring)/100;

				this.amount = price+"";
			} else {
				double price = Double.parseDouble(amount);
				DecimalFormat decim = new DecimalFormat("0.00");
				this.amount = decim.format(price);
			}
		} else 	this.amount =amount;



		this.expired = false;
		// Only the text true, in any letter case, marks the deal expired; expired must be
		// non-null.
		if(expired.equalsIgnoreCase("true"))
			this.expired = true;

		this.title = title;
		this.description = description;
		// heat must parse as a double and is rounded to the nearest whole number, e.g. 12.6
		// becomes 13, before the symbol is appended.
		this.heat = Math.round(Double.parseDouble(heat)) + "\u00b0";

		this.retailer = retailer;
		this.thumbnailUrl = thumbnailUrl;
		this.largeImageUrl = largeImageUrl;
		this.dealUrl = dealUrl;	
		this.postedDate = postedDate;
		this.poster = poster;
		this.dealID = dealID;
	}


	public Deal(JSONObject jsonObject) {

		String dealID = jsonObject.optString("thread_id", "");
		String title = jsonObject.optString("title", "");
		// Missing keys fall back to empty strings, and a missing description falls back to the
		// title.
		String description = jsonObject.optString("description", title);

		// submitted is in seconds, scaled to milliseconds, then stored as relative text at minute
		// resolution; a missing value gives 0, the epoch.
		long postedDate = jsonObject.optLong("submitted", 0)*1000;
		String timeAgoString =  DateUtils.getRelativeTimeSpanString(postedDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		String largeImage = null;
		String smallImage = null;
		String retailer ="";


		String poster = "";

		// Without an image object both URLs stay null; with one, a missing key yields an empty
		// string.
		JSONObject imageJSON = jsonObject.optJSONObject("image");
		if (imageJSON != null) {
			smallImage = imageJSON.optString("uri");

			largeImage = imageJSON.optString("large_uri");

		}

		JSONObject retailerJSON = jsonObject.optJSONObject("merchant");
		if(retailerJSON != null) {
			retailer= retailerJSON.optString("name");
		}

		JSONObject posterJSON = jsonObject.optJSONObject("poster");
		if(posterJSON != null) {
			poster = posterJSON.optString("username");

		}

		String price = jsonObject.optString("price");

		// The int cast truncates toward zero, unlike the rounding in the value constructor: 12.9
		// gives 12 and -3.7 gives -3.
		String heat = String.valueOf((int)jsonObject.optDouble("temperature_rating",0.0))+"\u02da";

		String dealURL = jsonObject.optString("deal_uri");
		boolean expired = jsonObject.optBoolean("expired", false);

		

		// A missing visit_uri yields an empty string, not null, so the detail fragment does not
		// resolve a deeplink and the host activity reports that there is no url.
		String deeplinkURL = jsonObject.optString("visit_uri");

		this.dealID = dealID;
		this.title = title;
		this.description = description;
		this.amount = price;
		this.retailer = retailer;
		this.thumbnailUrl = smallImage;
		this.largeImageUrl = largeImage;
		this.dealUrl = dealURL;
		this.deeplink = deeplinkURL;
		this.heat =heat;
		this.poster = poster;
		this.postedDate = timeAgoString;
		this.expired = expired;
		
		

	}

	public String getDealID() {
		return dealID;
	}
	public String getRetailer() {
		return retailer;
	}
	public void setRetailer(String retailer) {
		this.retailer = retailer;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getHeat() {
		return heat;
	}
	public void setHeat(String heat) {
		this.heat = heat;
	}
	@Override
	public String toString() {
		return "Deal [title=" + title + ", amount=" + amount + ", retailer="
				+ retailer + ", thumbnailUrl=" + thumbnailUrl
				+ ", largeImageUrl=" + largeImageUrl + ", heat=" + heat + "]";
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public String getDealUrl() {
		return dealUrl;
	}

	public void setDealUrl(String dealUrl) {
		this.dealUrl = dealUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public String getDeeplink() {
		return deeplink;
	}

	public void setDeeplink(String deeplink) {
		this.deeplink = deeplink;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel strings are read back by position, so this order must match readFromParcel
		// exactly.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(amount);
		dest.writeString(retailer);
		dest.writeString(thumbnailUrl);
		dest.writeString(largeImageUrl);
		dest.writeString(dealUrl);
		dest.writeString(deeplink);
		dest.writeString(heat);
		dest.writeString(poster);
		dest.writeString(postedDate);
		dest.writeString(dealID);

	}

	private void readFromParcel(Parcel in) {

		title = in.readString();
		description = in.readString();
		amount = in.readString();
		retailer = in.readString();
		thumbnailUrl = in.readString();
		largeImageUrl = in.readString();
		dealUrl = in.readString();
		deeplink = in.readString();
		heat = in.readString();
		poster = in.readString();
		postedDate = in.readString();
		dealID = in.readString();
	}


}
