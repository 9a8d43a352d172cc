/*
 * Holds one watch-list rule: a phrase, forum and category with a price range, minimum heat and an
 * active flag, plus the rule's database id. It can be built from typed values or from long
 * columns, where the active flag is stored as 1 or 0.
 */
package com.lanrodor.dealpad.library;

public class WatchItem
{	
	private long dbID;
	private int minPrice;
	private String phrase;
	private String category;
	private String forum;
	private int maxPrice;
	private int minHeat;
	private boolean isactive;
	
	/**
	 * dbID stays 0 until setDbID is called.
	 */
	public WatchItem(String phrase, String category, String forum, int maxPrice, int minPrice, int heat, boolean isActive)
	{
		this.phrase=phrase;
		this.category=category;
		this.forum=forum;
		this.maxPrice=maxPrice;
		this.minPrice=minPrice;
		this.minHeat=heat;
		this.isactive=isActive;
	}
	
	/**
	 * Takes the arguments in a different order than the other constructor, and all numbers as
	 * longs; only an isActive of 1 gives true, and the longs are cast to int, so values outside
	 * the int range wrap.
	 */
	public WatchItem(String forum, String category, String phrase,
			long isActive, long minPrice, long maxPrice, long minHeat) {
		this.forum = forum;
		this.category = category;
		this.phrase = phrase;
		this.isactive=false;
		if ((int) isActive == 1){this.isactive=true;}
		this.maxPrice = (int) maxPrice;
		this.minPrice = (int) minPrice;
		this.minHeat = (int) minHeat;
	}
	
	public String getPhrase() {
		return phrase;
	}
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getForum() {
		return forum;
	}
	public void setForum(String forum) {
		this.forum = forum;
	}
	public int getMaxPrice() {
		return maxPrice;
	}
	public void setMaxPrice(int price) {
		this.maxPrice = price;
	}
	public int getMinHeat() {
		return minHeat;
	}
	public void setMinHeat(int heat) {
		this.minHeat = heat;
	}
	/**
	 * This method and setIsactive both write the same field.
	 */
	public void setIsActive(boolean isActive){this.isactive=isActive;}
	public boolean getIsactive() {
		return isactive;
	}
	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}
	public long getDbID() {
		return dbID;
	}
	public void setDbID(long dbID) {
		this.dbID = dbID;
	}
	
	/**
	 * Mirrors the long constructor's mapping (true to 1, false to 0), so the flag round-trips
	 * through storage.
	 */
	public int intIsActive(){
	    if(isactive){
	        return 1;
	    }else{
	        return 0;
	    }
	}

	public int getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(int minPrice) {
		this.minPrice = minPrice;
	}
}
