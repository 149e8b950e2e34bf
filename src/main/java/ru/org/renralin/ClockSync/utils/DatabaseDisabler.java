/*
 * Turns off WebView database storage only when ClockSync.isEclairOrLater is set. Otherwise the
 * shared instance is null and disableDatabase does nothing.
 */
package ru.org.renralin.ClockSync.utils;

import android.webkit.WebView;

import ru.org.renralin.ClockSync.ClockSync;

public abstract class DatabaseDisabler {
    /**
     * The implementation is picked once, when the class loads, from the flag's value at that
     * moment.
     */
    private static final DatabaseDisabler instance = ClockSync.isEclairOrLater ? new EclairDisabler() : null;

    public static void disableDatabase(final WebView webView) {
        if (instance != null) {
            instance.disable(webView);
        }
    }

    abstract void disable(WebView webView);

    private static class EclairDisabler extends DatabaseDisabler {
        @Override
        void disable(final WebView webView) {
            webView.getSettings().setDatabaseEnabled(false);
        }
    }
}
