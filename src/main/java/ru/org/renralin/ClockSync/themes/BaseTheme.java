/*
 * Maps each color role of a theme to an Android color resource id. Subclasses supply only a name
 * prefix. getColor joins that prefix to a role key, finds the matching static field of R.color by
 * reflection, and memoizes the result. The role getters each pass one of the key constants to
 * getColor.
 */
package ru.org.renralin.ClockSync.themes;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;

public abstract class BaseTheme implements Theme {
    public static final String HR1 = "hr1";
    public static final String HR2 = "hr2";
    public static final String CAPTION_BACKGROUND = "caption_background";
    public static final String CAPTION_FOREGROUND = "caption_foreground";
    public static final String TIME_FOREGROUND = "time_foreground";
    public static final String TIME_DISABLED = "time_disabled_foreground";
    public static final String BACKGROUND = "view_background";

    /**
     * Static, so every subclass shares it; keys include the prefix, so "an_hr1" and "cs_hr1" are
     * stored apart.
     */
    private static final Map<String, Integer> colorCache = new HashMap<String, Integer>();

    // Resolves the prefixed color resource by name through reflection and caches the id
    public int getColor(String color) {
        int ret;
        // For prefix "an" and key TIME_FOREGROUND this gives "an_time_foreground", the field name
        // looked up in R.color.
        String full_color = getPrefix()+"_"+color;
        if (colorCache.containsKey(full_color))
            ret = colorCache.get(full_color);
        else {
            try {
                Field in = R.color.class.getDeclaredField(full_color);
                in.setAccessible(true);
                ret = in.getInt(null);
                colorCache.put(full_color, ret);
            } catch (Exception e) {
                Log.e(ClockSync.TAG, "can't get color: "+full_color);
                colorCache.put(full_color, android.R.color.transparent);
                ret = android.R.color.transparent;
            }
        }

        return ret;
    }

    public int getViewBackground() {
        return getColor(BACKGROUND);
    }

    public int getCaptionBackground() {
        return getColor(CAPTION_BACKGROUND);
    }

    public int getCaptionForeground() {
        return getColor(CAPTION_FOREGROUND);
    }

    public int getTimeForeground() {
        return getColor(TIME_FOREGROUND);
    }

    public int getTimeDisabledForeground() {
        return getColor(TIME_DISABLED);
    }

    public int getRulerFirst() {
        return getColor(HR1);
    }

    public int getRulerSecond() {
        return getColor(HR2);
    }

    /**
     * Package-private, so only classes in this package can provide a prefix.
     */
    abstract String getPrefix();
}
