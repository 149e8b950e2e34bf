/*
 * Launches the main screen against the configured NTP server and prints what its clocks, offset
 * and date show after about three seconds of running.
 */
package ru.org.renralin.ClockSync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.org.renralin.ClockSync.view.Main;

/**
 * Starts the app as a phone would (README: Start) and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each pass advances the main looper's clock by 20 ms and also sleeps 20 ms of real time. Over
     * 150 passes, that is about 3 seconds of both, so work on other threads, such as the server
     * reply, can finish and post its results for the looper to run.
     */
    @Test
    public void run() throws InterruptedException {
        Phone.prefs().edit().putString("ntp_server", Phone.NTP).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("Atomic time: " + clock(main, R.id.a_hour, R.id.a_minute, R.id.a_second)
                + " " + Phone.text(main, R.id.am_pm_atomic));
        System.out.println("System time: " + clock(main, R.id.s_hour, R.id.s_minute, R.id.s_second)
                + " " + Phone.text(main, R.id.am_pm_system));
        System.out.println("Offset:      " + Phone.text(main, R.id.offset) + " s");
        System.out.println(Phone.text(main, R.id.lbl_date) + ":        " + Phone.text(main, R.id.date));
    }

    /**
     * Joins the three digit fields into an hours:minutes:seconds string.
     */
    private static String clock(Main main, int hour, int minute, int second) {
        return Phone.text(main, hour) + ":" + Phone.text(main, minute) + ":" + Phone.text(main, second);
    }
}
