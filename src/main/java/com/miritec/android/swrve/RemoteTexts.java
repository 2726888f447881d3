package com.miritec.android.swrve;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Texts that Swrve campaigns drive. The Swrve stand-in delivers none, so each text is its
 * default from the app's resources in the asked language.
 */
public class RemoteTexts {

    public static CharSequence getText(Context context, String language, TextKey key) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration).getText(key.defaultText);
    }
}
