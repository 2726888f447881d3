/*
 * Plain holder for one premium feature's icon path, title, description and icon bitmap.
 */
package com.miritec.android.models.gson;

import android.graphics.Bitmap;

public class CobrandingResources$PremiumFeature {
	public String iconPath;
	public String title;
	public String description;
	public Bitmap icon;
}
