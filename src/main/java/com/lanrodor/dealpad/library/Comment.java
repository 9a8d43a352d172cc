/*
 * Holds one comment's username, date text and body as public strings, all set by the constructor.
 */
package com.lanrodor.dealpad.library;

/**
 * Object to encapsulate comment info
 */
public class Comment{
	public String date, username, comment;

	public Comment(String username, String date, String comment) {
		this.date = date;
		this.username = username;
		this.comment = comment;
	}
}
