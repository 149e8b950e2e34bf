/*
 * Robolectric tests of Main's screen against the local NTP server. They cover the clocks and
 * offset drawn after start, measuring again on a tap, and failure both with a server that does not
 * answer and with no network. Further tests check the high precision measurement, taps on the
 * system clock with and without root, and navigation from the atomic clock and the date field.
 * Most tests begin from started(), which waits until Main's first measurement is done and the
 * offset can be tapped again.
 */
package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.utils.ShellInterface;
import ru.org.renralin.ClockSync.view.Changes;
import ru.org.renralin.ClockSync.view.Main;
import ru.org.renralin.ClockSync.view.NoRoot;
import ru.org.renralin.ClockSync.view.NtpDetails;
import ru.org.renralin.ClockSync.view.Stats;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void startShowsBothClocksAndWhatsNew() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup().visible();
        Main main = c.get();
        // The first measurement comes first; then 1.1 s of looper time lets the clocks be redrawn
        // with it.
        Phone.waitFor(() -> Phone.app().getOffset() != ClockSync.NOT_AVAILABLE);
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(Phone.text(main, R.id.s_hour).matches("\\d\\d"));
        assertTrue(Phone.text(main, R.id.a_second).matches("\\d\\d"));
        // The pattern takes an optional sign and exactly three decimals, so "+0.012" and "-1.234"
        // both match.
        assertTrue(Phone.text(main, R.id.offset).matches("[+-]?\\d+\\.\\d{3}"));
        assertFalse(Phone.text(main, R.id.date).isEmpty());
        // On a first start Main also opens the Changes screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Changes.class.getName(), next.getComponent().getClassName());
    }

    /** Main as a user finds it: started, with the first offset measured. */
    private static Main started() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The tests treat layout_offset being clickable as the sign that no measurement is
        // running.
        Phone.waitFor(() -> Phone.app().getOffset() != ClockSync.NOT_AVAILABLE
                && main.findViewById(R.id.layout_offset).isClickable());
        return main;
    }

    private static String startedClass(Main main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tapOnOffsetMeasuresItAgain() {
        Main main = started();
        // No real measurement gives 123456 ms, so a changed value shows that a new one was made.
        Phone.app().setOffset(123456);
        main.findViewById(R.id.layout_offset).performClick();
        Phone.waitFor(() -> Phone.app().getOffset() != 123456
                && main.findViewById(R.id.layout_offset).isClickable());
        // Against the local server the measured offset is expected under one second.
        assertTrue(Math.abs(Phone.app().getOffset()) < 1000);
        assertEquals(Helpers.formatOffset(Phone.app().getOffset()), Phone.text(main, R.id.offset));
    }

    @Test
    public void offsetWithoutAnswerOrNetwork() {
        Main main = started();
        // Port 9 on this host gives no NTP answer, so the measurement fails within the timeout set
        // by Phone.
        Phone.prefs().edit().putString("ntp_server", "127.0.0.1:9").commit();
        main.findViewById(R.id.lbl_offset).performClick();
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.res_network_problem), ShadowToast.getTextOfLatestToast());

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the offset becomes NOT_AVAILABLE. Main then shows "0.000" in the
        // disabled color instead of a number.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.lbl_offset).performClick();
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ClockSync.NOT_AVAILABLE, Phone.app().getOffset());
        assertEquals("0.000", Phone.text(main, R.id.offset));
        assertEquals(main.getResources().getColor(R.color.an_time_disabled_foreground),
                ((TextView) main.findViewById(R.id.offset)).getCurrentTextColor());
    }

    @Test
    public void highPrecisionAveragesFiveSamples() {
        long start = System.currentTimeMillis();
        long offset = NtpHelpers.getNtpOffset(1, true);
        // The call must take at least five seconds.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue(Math.abs(offset) < 1000);
        Phone.prefs().edit().putString("ntp_server", "127.0.0.1:9").commit();
        // When no sample is answered, the result is NOT_AVAILABLE rather than a number.
        assertEquals(ClockSync.NOT_AVAILABLE, NtpHelpers.getNtpOffset(1, true));
    }

    @Test
    public void tapOnSystemClockSynchronizesWithRoot() {
        Main main = started();
        // With Phone.SU set, ShellInterface runs that file instead of searching the usual su
        // paths.
        ShellInterface.setShell(Phone.SU);
        main.findViewById(R.id.layout_system).performClick();
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Clock synchronized"));
        // After a root sync the offset is zeroed and the time of the sync is stored both in the
        // settings and in the app.
        assertEquals(0, Phone.app().getOffset());
        assertNotEquals(0, Phone.prefs().getLong("last_sync", 0));
        assertTrue(Phone.app().getLastSync() > 0);
    }

    @Test
    public void tapOnSystemClockWithoutRootOpensNoRoot() {
        Main main = started();
        // With no shell handed in, the test expects Main to open NoRoot and leave last_sync unset.
        main.findViewById(R.id.lbl_system).performClick();
        Phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(NoRoot.class.getName(), startedClass(main));
        assertEquals(0, Phone.prefs().getLong("last_sync", 0));
    }

    @Test
    public void tapsOnAtomicClockAndDate() {
        Main main = started();
        main.findViewById(R.id.layout_atomic).performClick();
        assertEquals(NtpDetails.class.getName(), startedClass(main));
        // A long click on the date opens Stats rather than switching what the field shows.
        main.findViewById(R.id.date).performLongClick();
        assertEquals(Stats.class.getName(), startedClass(main));

        // A tap on the date switches it to the last sync time, shown as "never" because no sync
        // has run, and saves display_date as false. A tap on the label switches it back to the
        // date.
        main.findViewById(R.id.date).performClick();
        assertEquals(main.getString(R.string.last_sync), Phone.text(main, R.id.lbl_date));
        assertEquals(main.getString(R.string.never), Phone.text(main, R.id.date));
        assertFalse(Phone.prefs().getBoolean("display_date", true));
        main.findViewById(R.id.lbl_date).performClick();
        assertEquals(main.getString(R.string.date), Phone.text(main, R.id.lbl_date));
        assertTrue(Phone.prefs().getBoolean("display_date", false));
    }
}
