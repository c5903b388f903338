/*
 * Holds plain values describing one user entry: an id, title, subtitle and link as public fields,
 * plus eight private strings reached through getter and setter pairs. Each accessor only stores or
 * returns its field, with no checks, so null values pass through.
 */
package com.velbevik.model;

import android.content.Context;

public final class UserInfo {

	public int id;
	public String title;
	public String subtitle;
	public String link;

	private String text;
	private String username;
	private String city;
	private String date;
	private String country;
	private String source;
	private String language;
	private String zone;

	/**
	 * The Context argument is not read here or in any other accessor of this class, so any value,
	 * null included, gives the same result.
	 */
	public void setText(String text, Context context) {
		this.text = text;
	}

	public String getText(Context context) {
		return text;
	}

	public void setUsername(String username, Context context) {
		this.username = username;
	}

	public String getUsername(Context context) {
		return username;
	}

	public void setCity(String city, Context context) {
		this.city = city;
	}

	public String getCity(Context context) {
		return city;
	}

	public void setDate(String date, Context context) {
		this.date = date;
	}

	public String getDate(Context context) {
		return date;
	}

	public void setCountry(String country, Context context) {
		this.country = country;
	}

	public String getCountry(Context context) {
		return country;
	}

	public void setSource(String source, Context context) {
		this.source = source;
	}

	public String getSource(Context context) {
		return source;
	}

	public void setLanguage(String language, Context context) {
		this.language = language;
	}

	public String getLanguage(Context context) {
		return language;
	}

	public void setZone(String zone, Context ctx) {
		this.zone = zone;
	}

	public String getZone(Context ctx) {
		return zone;
	}
}
