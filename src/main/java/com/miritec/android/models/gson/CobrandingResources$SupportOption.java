package com.miritec.android.models.gson;

import android.graphics.Bitmap;

/**
 * Represents a support option that is available from a Partner
 */
public class CobrandingResources$SupportOption {
	/**
	 * Values of the type field. Compare with equals, because type arrives as a parsed string.
	 */
	public static final String TYPE_PHONE = "phone";
	public static final String TYPE_EMAIL = "email";

	public String iconPath;
	/**
	 * text for the button, e.g. 'Contact Support'
	 */
	public String text;

	/**
	 * The kind of support option, e.g. TYPE_PHONE or TYPE_EMAIL
	 */
	public String type;

	/**
	 * The value it links to, e.g. the phone number or support email
	 */
	public String value;

	/**
	 * No payload key fills this field; it stays null unless set in code.
	 */
	public Bitmap icon;
}
