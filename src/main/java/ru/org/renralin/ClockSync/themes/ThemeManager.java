/*
 * Chooses the app theme from the "theme" string preference and hands out one cached Theme instance
 * per numeric id. The public getTheme reads the preference, writes a default when it is unset, and
 * then delegates to the private id lookup.
 */
package ru.org.renralin.ClockSync.themes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import ru.org.renralin.ClockSync.ClockSync;

public class ThemeManager {

    private static final Map<Integer, Theme> themeCache = new HashMap<Integer, Theme>();

    private static Theme getTheme(int id) {
        Theme t;
        if (themeCache.containsKey(id))
            t = themeCache.get(id);
        else {
            switch (id) {
                case 0: t = new Default(); break;
                case 1: t = new Android(); break;
                case 2: t = new PalmPre(); break;
                // Unknown ids fall back to Default, and that instance is cached under the unknown
                // id itself.
                default: t = new Default();
            }
            themeCache.put(id, t);
        }
        
        return t;
    }

    public static Theme getTheme() {
        final ClockSync ctx = ClockSync.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int theme_type;
        try {
            final String def_val = ClockSync.isHcOrLater ? "1" : "0";
            // "-1" marks an unset preference; on the first call it becomes "1" when isHcOrLater is
            // true, else "0", and is committed.
            theme_type = Integer.parseInt(prefs.getString("theme", "-1"));
            if (theme_type == -1) {
                theme_type = Integer.parseInt(def_val);
                prefs.edit().putString("theme", def_val).commit();
            }
        } catch (NumberFormatException e) {
            // A non-numeric stored value selects id 0 without rewriting the preference.
            theme_type = 0;
        }
        
        return getTheme(theme_type);
    }
}
