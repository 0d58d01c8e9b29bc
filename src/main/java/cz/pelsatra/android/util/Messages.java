/*
 * String constants naming in-app messages; each value equals its field name.
 */
package cz.pelsatra.android.util;

public class Messages {
    public static final String FAVORITES_CHANGED = "FAVORITES_CHANGED";
    public static final String FAVORITE_DISCUSSIONS_CHANGED = "FAVORITE_DISCUSSIONS_CHANGED";
    public static final String USER_PROFILE_IS_MINE = "USER_PROFILE_IS_MINE";
}
