package com.miritec.android.swrve;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's settings that Swrve campaigns drive. Swrve here is a stand-in that delivers no
 * campaign values, so each setting has its default; texts come from the app's resources in the
 * asked language.
 */
public class SwrveConfig {

	public static boolean isEnabled(SwrveFeature feature) {
		return feature.defaultValue;
	}

	public static int getInt(SwrveKeys key) {
		return key.defaultValue;
	}

	public static String getString(Context context, SwrveString key) {
		return context.getString(key.defaultText);
	}

	public static CharSequence getString(Context context, String language, SwrveString key) {
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(new Locale(language));
		return context.createConfigurationContext(configuration).getText(key.defaultText);
	}
}
