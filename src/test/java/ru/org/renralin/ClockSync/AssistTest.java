/*
 * Robolectric tests of the rootless path through the app. They cover Main starting
 * SyncAssistService and the date settings for a large offset, and the toast for a small one. They
 * also follow the service's guidance toasts and the time-set broadcast leading back to Main. The
 * last tests check the time signal player and NoRoot's button turning on assisted mode. Each test
 * starts from Phone.setUp, so offsets come from the server in the ntp_server setting.
 */
package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.org.renralin.ClockSync.view.Main;
import ru.org.renralin.ClockSync.view.NoRoot;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {

    private ClockSync app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = Phone.app();
    }

    /**
     * Rootless is saved before Main is built. The helper waits for Main's own first measurement
     * and only then sets the offset, so the value under test is not overwritten by the real one.
     */
    private Main rootlessMain(long offset) {
        Phone.prefs().edit().putBoolean("rootless", true).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Phone.waitFor(() -> app.getOffset() != ClockSync.NOT_AVAILABLE);
        app.setOffset(offset);
        return main;
    }

    private static String text(android.view.View toast) {
        return ((android.widget.TextView) toast.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void rootlessSyncStartsAssistantAndDateSettings() {
        // 45 s off leads to the assistant, while the 1 s case below does not.
        Main main = rootlessMain(45000);
        main.findViewById(R.id.layout_system).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncAssistService.class.getName(), service.getComponent().getClassName());
        // Advancing the looper 1.1 s lets Main open the date settings after starting the service.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void smallOffsetNeedsNoAssistant() {
        Main main = rootlessMain(1000);
        main.findViewById(R.id.lbl_system).performClick();
        assertEquals(app.getString(R.string.small_offset), ShadowToast.getTextOfLatestToast());
        // No service is started for a small offset.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void timeSetEndsInMainWithTheResult() {
        // With resets_seconds on, the tick adds the "Set ... in N s" line that the pattern below
        // requires.
        Phone.prefs().edit().putBoolean("resets_seconds", true).commit();
        // A known offset makes onStartCommand skip the background measurement, so the tick shows
        // the time at once.
        app.setOffset(0);
        SyncAssistService service = Robolectric.buildService(SyncAssistService.class).create()
                .startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.assist_service_started)));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        String time = text(ShadowToast.getLatestToast().getView());
        assertTrue(time, time.matches("Atomic time: .*\\nSet .* in \\d+ s"));

        // The broadcast reaches the receiver the service registered in onCreate. verifyOffset
        // measures on a thread and posts showResult. With the clock within half a minute, Main is
        // started with ACTION_STOP and EXTRA_TIME_SET.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockSync.ACTION_STOP, stop.getAction());
        assertNotNull(stop.getExtras().get(ClockSync.EXTRA_TIME_SET));

        int shown = shadowOf(app).getShownToasts().size();
        // Main started with that intent is expected to store last_sync and show the "Time set"
        // toast.
        Robolectric.buildActivity(Main.class, stop).setup();
        assertTrue(Phone.prefs().getLong("last_sync", 0) > 0);
        // Robolectric's stopService leaves this service running, so its tick may show after Main
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts shown after Main started are searched, since the service's tick toasts can
        // come in between.
        assertTrue(toasts.subList(shown, toasts.size()).stream()
                .anyMatch(t -> text(t.getView()).startsWith("Time set, offset")));
        // Calling onDestroy removes the tick and the receiver, so they do not run into later
        // tests.
        service.onDestroy();
    }

    @Test
    public void timeSignalPlaysAndStops() {
        // the phone's part: the media player knows the length of raw/gts
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
        app.playGTS();
        assertTrue(player.get().isPlaying());
        app.abortSound();
        assertFalse(player.get().isPlaying());
    }

    @Test
    public void noRootButtonTurnsOnAssistedMode() {
        NoRoot noRoot = Robolectric.buildActivity(NoRoot.class).setup().get();
        noRoot.findViewById(R.id.assisted_mode).performClick();
        assertTrue(app.isRootless());
        assertTrue(Phone.prefs().getBoolean("show_notification", false));
        // Assisted mode sets a rootless threshold of 60 seconds.
        assertEquals(60, app.getOffsetThreshold(false));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm for the automatic sync is expected to be scheduled.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals(app.getString(R.string.rootless_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(noRoot.isFinishing());
    }
}
