/*
 * Preference keys and their defaults for the theme, the stored pattern hash and pattern
 * visibility; each KEY_ constant pairs with the DEFAULT_ constant below it.
 */
package com.renrero.BuzzOff;

public class PreferenceContract {
    // Theme preferences
    public static final String KEY_THEME = "pref_key_theme";
    public static final String DEFAULT_THEME = "0";

    // Pattern preferences
    public static final String KEY_PATTERN_SHA1 = "pref_key_pattern_sha1";
    public static final String DEFAULT_PATTERN_SHA1 = null;

    public static final String KEY_PATTERN_VISIBLE = "pref_key_pattern_visible";
    public static final Boolean DEFAULT_PATTERN_VISIBLE = true;
}
