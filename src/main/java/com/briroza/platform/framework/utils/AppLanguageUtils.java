/*
 * Changes the locale of one Context's Resources, so strings loaded through that Context afterwards
 * come in the chosen language.
 */
package com.briroza.platform.framework.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.briroza.platform.common.constants.ConstantLanguages;

import java.util.Locale;

public class AppLanguageUtils {

    /**
     * Switches the context's resources to English for "en", otherwise to simplified Chinese.
     */
    public static void changeAppLanguage(Context context, String lang) {
        // Any value other than ConstantLanguages.ENGLISH, null included, selects simplified
        // Chinese.
        Locale locale = ConstantLanguages.ENGLISH.equals(lang) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Resources resources = context.getResources();
        // Works on a copy, so the configuration the Resources currently hold is not edited in
        // place before the update.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
