/*
 * Checks how synchronization is started, skipped and scheduled: the alarm and broadcast receivers,
 * the SyncTaskService they start, network checks, and how NTP server settings are read. The
 * receivers only start the service, so tests take the started intent and call onHandleIntent
 * themselves on the test thread. The result is read back from the last_status and last_success
 * preferences and from the app's flags. Alarms are inspected through Robolectric's shadow
 * AlarmManager rather than by waiting for them to fire.
 */
package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.utils.NtpServer;
import ru.org.renralin.ClockSync.utils.ShellInterface;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private ClockSync app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        Phone.setUp();
        app = Phone.app();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Idling the main looper after sending makes registered receivers run before the call returns.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the receivers started, as the system would. */
    private void runStartedService() {
        // Fails unless the next started service is SyncTaskService, which also proves that a
        // receiver did start it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncTaskService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SyncTaskService.class, started).create().get().onHandleIntent(started);
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    @Test
    public void alarmRunsSyncWithRootAndLogsStatus() throws Exception {
        // With the Phone.SU shell in place, a zero-delay schedule is fired by sending the alarm's
        // PendingIntent. The looper idle lets the receiver start the service, and a successful run
        // logs Synchronized, stores last_success, marks boot sync done and clears the in-progress
        // flag.
        ShellInterface.setShell(Phone.SU);
        Phone.prefs().edit().putBoolean("auto_sync", true).commit();
        NtpHelpers.scheduleSynchronization(app, 0, false);
        scheduled().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertTrue(Phone.prefs().getString("last_status", "").startsWith("Synchronized"));
        assertTrue(Phone.prefs().getLong("last_success", 0) > 0);
        assertTrue(app.isBootSynced());
        assertFalse(app.getSyncInProgress().get());
    }

    @Test
    public void rootlessServiceNotifiesPastThreshold() {
        // A threshold of -1 makes any measured offset count as too large, so rootless mode must
        // report Clock is off by and post exactly one notification, which opens with
        // ACTION_ADJUST.
        Phone.prefs().edit().putBoolean("rootless", true).putBoolean("show_notification", true)
                .putString("off_threshold", "-1").commit();
        // The static lock is taken by hand because this test starts the service directly instead
        // of going through a receiver.
        WakefulIntentService.acquireStaticLock(app);
        app.startService(new Intent(app, SyncTaskService.class));
        runStartedService();
        assertTrue(Phone.prefs().getString("last_status", "").startsWith("Clock is off by"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ClockSync.ACTION_ADJUST, open.getAction());
    }

    @Test
    public void serviceLogsFailuresAndSkipsWhileBusy() {
        // With no shell set, the run ends with the no-root status.
        app.startService(new Intent(app, SyncTaskService.class));
        runStartedService();
        assertEquals(app.getString(R.string.res_no_root), Phone.prefs().getString("last_status", ""));

        ShellInterface.setShell(Phone.SU);
        // Port 9 on the local host gets no NTP reply, so even with root the run ends with the
        // network problem status.
        Phone.prefs().edit().putString("ntp_server", "127.0.0.1:9").commit();
        app.startService(new Intent(app, SyncTaskService.class));
        runStartedService();
        assertEquals(app.getString(R.string.res_network_problem), Phone.prefs().getString("last_status", ""));

        Phone.prefs().edit().remove("last_status").commit();
        // While another sync is flagged as in progress, the service returns without writing any
        // status, so last_status stays absent.
        app.getSyncInProgress().set(true);
        app.startService(new Intent(app, SyncTaskService.class));
        runStartedService();
        assertNull(Phone.prefs().getString("last_status", null));
    }

    @Test
    public void connectivityStartsMissedSyncOrReschedules() {
        Phone.prefs().edit().putBoolean("auto_sync", true).commit();
        // With auto sync on and no successful sync on record, a connectivity change starts a sync
        // right away.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        runStartedService();

        // Resetting the cached state lets the next broadcast count as a change. Because
        // last_success is now, it schedules an alarm instead of starting the service.
        app.setCachedConnectionState(-1);
        long now = System.currentTimeMillis();
        Phone.prefs().edit().putLong("last_success", now).commit();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(scheduled());
        // the same state again does nothing
        shadowOf(alarms).getScheduledAlarms().clear();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(scheduled());
    }

    @Test
    public void bootThenNetworkSyncs() {
        // A boot broadcast clears the boot-synced flag. The following connectivity change then
        // starts a sync even though last_success is recent.
        app.setBootSynced(true);
        Phone.prefs().edit().putBoolean("boot_sync", true)
                .putLong("last_success", System.currentTimeMillis()).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(app.isBootSynced());
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        runStartedService();
    }

    @Test
    public void networkStatesBlockTheAlarm() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network allows a sync. With wifi_only set, a mobile connection is refused,
        // while ethernet is still accepted.
        assertEquals(NtpHelpers.NetworkStatus.CAN_USE_NETWORK, NtpHelpers.getNetworkState(app));
        Phone.prefs().edit().putBoolean("wifi_only", true).commit();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NtpHelpers.NetworkStatus.NOT_WIFI_CONNECTION, NtpHelpers.getNetworkState(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NtpHelpers.NetworkStatus.CAN_USE_NETWORK, NtpHelpers.getNetworkState(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the alarm receiver only logs No active network connection and
        // starts no service.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals("No active network connection", Phone.prefs().getString("last_status", ""));
        assertNull(shadowOf(app).getNextStartedService());
        // Turning off the background data setting gives its own status, separate from the
        // connection type checks above.
        shadowOf(cm).setBackgroundDataSetting(false);
        assertEquals(NtpHelpers.NetworkStatus.BACKGROUND_DATA_DISABLED, NtpHelpers.getNetworkState(app));
    }

    @Test
    public void scheduleFollowsSettingsAndNetwork() {
        // With auto sync off, nothing is scheduled.
        NtpHelpers.scheduleSynchronization(app, 0, false);
        assertNull(scheduled());
        Phone.prefs().edit().putBoolean("auto_sync", true).putString("sync_interval", "3600")
                .putBoolean("strict_interval", true).commit();
        // sync_interval is in seconds: 3600 becomes a 3600000 ms repeating alarm on the
        // elapsed-realtime wakeup clock.
        NtpHelpers.scheduleSynchronization(app, 5000, false);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        assertEquals(3600000, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Passing true as the last argument leaves no alarm in place, and so does having no active
        // network.
        NtpHelpers.scheduleSynchronization(app, 0, true);
        assertNull(scheduled());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NtpHelpers.scheduleSynchronization(app, 0, false);
        assertNull(scheduled());
    }

    @Test
    public void serverSettingGivesHostAndPort() {
        // The server value is host:port and the timeout is in seconds, so 3 becomes 3000 ms.
        Phone.prefs().edit().putString("ntp_server", "time.example:5000").putString("ntp_timeout", "3").commit();
        NtpServer ntp = NtpHelpers.getNtpServer();
        assertEquals("time.example", ntp.getHost());
        assertEquals(5000, ntp.getPort());
        assertEquals(3000, ntp.getTimeout());
        // A port of 0, one above 65535, or one that is not a number keeps the host but falls back
        // to NTP_DEFAULT_PORT, as does a value with no port at all.
        for (String bad : new String[] {"time.example:0", "time.example:70000", "time.example:abc"}) {
            Phone.prefs().edit().putString("ntp_server", bad).commit();
            assertEquals("time.example", NtpHelpers.getNtpServer().getHost());
            assertEquals(NtpHelpers.NTP_DEFAULT_PORT, NtpHelpers.getNtpServer().getPort());
        }
        Phone.prefs().edit().putString("ntp_server", "time.example").commit();
        assertEquals(NtpHelpers.NTP_DEFAULT_PORT, NtpHelpers.getNtpServer().getPort());
    }
}
