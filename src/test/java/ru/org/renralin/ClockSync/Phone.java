package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.org.renralin.ClockSync.utils.ShellInterface;

/**
 * What the tests set up as a phone would hold it: the local NTP server (chrony, started by
 * setup.sh) in the ntp_server setting, and no root unless a test hands in the su stand-in.
 */
public final class Phone {
    public static final String NTP = "127.0.0.1:11123";
    public static final String SU = new File("stubs/su").getAbsolutePath();
    private static final TimeZone ZONE = TimeZone.getDefault();

    private Phone() {
    }

    public static ClockSync app() {
        return ClockSync.getInstance();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Called by every test class before each test. */
    public static void setUp() {
        TimeZone.setDefault(ZONE);
        ShellInterface.setShell(null);
        prefs().edit().putString("ntp_server", NTP).putString("ntp_timeout", "2").commit();
        // a phone's default, which Robolectric's connectivity shadow starts without
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        // as on a phone, unbinding a service calls no onServiceDisconnected
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a check box in the settings, as the preference itself handles it. */
    @SuppressWarnings("deprecation")
    public static void tap(PreferenceActivity settings, String key) {
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
        Preference.OnPreferenceChangeListener listener = box.getOnPreferenceChangeListener();
        boolean checked = !box.isChecked();
        if (listener == null || listener.onPreferenceChange(box, checked)) {
            box.setChecked(checked);
        }
    }

    /** What a text view of the screen shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
