/*
 * Runs one automatic sync for each started intent, and never lets two overlap, because the shared
 * sync-in-progress flag is claimed first and cleared at the end. The high_precision setting is
 * read, and then the clock is either set through NtpHelpers.synchronizeTime or, in rootless mode,
 * only measured. Either way a status line is logged. A notification is posted when
 * show_notification is on and the offset passes the threshold for that mode. Its tap opens Main,
 * with ACTION_ADJUST in rootless mode. Holding the wake lock during the work is left to
 * WakefulIntentService.
 */
package ru.org.renralin.ClockSync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.view.Main;

/**
 * The automatic synchronization started by the alarm and by the connectivity receiver. With root
 * the clock is set; in rootless mode only the offset is measured, and a notification leads the
 * user to the assisted adjustment when it passes the threshold.
 */
public class SyncTaskService extends WakefulIntentService {

    /**
     * Every notification uses this one id, so a newer status replaces the earlier one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    public SyncTaskService() {
        // IntentService uses this name for its worker thread; doWakefulWork runs on that thread,
        // not the main one.
        super("SyncTaskService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        ClockSync cs = ClockSync.getInstance();
        // A sync already running (from Main or an earlier start) makes this one do nothing.
        if (!cs.getSyncInProgress().compareAndSet(false, true)) {
            Log.d(ClockSync.TAG, "Synchronization already in progress");
            return;
        }
        // The finally clears the flag even when the work throws; without it every later sync, and
        // Main's, would stop at the check above.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The setting defaults to false when it was never saved.
            boolean highPrecision = prefs.getBoolean("high_precision", false);
            if (cs.isRootless()) {
                checkOffset(cs, prefs, highPrecision);
            } else {
                synchronize(cs, prefs, highPrecision);
            }
        } finally {
            cs.getSyncInProgress().set(false);
        }
    }

    private void synchronize(ClockSync cs, SharedPreferences prefs, boolean highPrecision) {
        NtpHelpers.SyncResult result = NtpHelpers.synchronizeTime(this, NtpHelpers.SERVICE_RETRIES,
                highPrecision);
        switch (result) {
            case CLOCK_SYNCHRONIZED:
                // The offset still held by cs is reported as how far the clock had been off. It is
                // then zeroed, because the clock now runs on atomic time.
                long offset = cs.getOffset();
                cs.updateStats(offset);
                cs.setOffset(0);
                cs.updateLastSynchronized();
                String status = String.format(getString(R.string.status_synced),
                        Helpers.formatOffset(offset));
                NtpHelpers.logStatus(status);
                // Passing true selects the root-mode threshold.
                if (isNotified(cs, prefs, offset, true)) {
                    showNotification(this, status, new Intent(this, Main.class));
                }
                break;
            case SU_PROBLEM:
                NtpHelpers.logStatus(getString(R.string.res_no_root));
                break;
            case NETWORK_PROBLEM:
                NtpHelpers.logStatus(getString(R.string.res_network_problem));
                break;
            case CHMOD_PROBLEM:
                NtpHelpers.logStatus(getString(R.string.chmod_problem));
                break;
            // Any other result is logged as a failure to set the time.
            default:
                NtpHelpers.logStatus(getString(R.string.settime_problem));
        }
    }

    private void checkOffset(ClockSync cs, SharedPreferences prefs, boolean highPrecision) {
        long offset = NtpHelpers.getNtpOffset(NtpHelpers.SERVICE_RETRIES, highPrecision);
        // On no answer the method returns before setOffset, so the offset stored earlier is kept.
        if (offset == ClockSync.NOT_AVAILABLE) {
            NtpHelpers.logStatus(getString(R.string.res_network_problem));
            return;
        }
        cs.setOffset(offset);
        String status = String.format(getString(R.string.status_off), Helpers.formatOffset(offset));
        NtpHelpers.logStatus(status);
        // Example with the 60 s rootless threshold: an offset of -61000 ms gives 61000 > 60000 and
        // a notification, while 45000 ms gives none.
        if (isNotified(cs, prefs, offset, false)) {
            Intent i = new Intent(this, Main.class);
            i.setAction(ClockSync.ACTION_ADJUST);
            showNotification(this, status, i);
        }
    }

    /**
     * The threshold is in seconds; an offset equal to it is not reported.
     */
    private static boolean isNotified(ClockSync cs, SharedPreferences prefs, long offset,
                                      boolean rootAccess) {
        // The 1000L keeps the product in long arithmetic. With show_notification unset nothing is
        // ever posted.
        return prefs.getBoolean("show_notification", false)
                && Math.abs(offset) > cs.getOffsetThreshold(rootAccess) * 1000L;
    }

    public static void showNotification(Context ctx, String text, Intent intent) {
        // FLAG_UPDATE_CURRENT reuses a pending intent for an equal intent and replaces its extras.
        // The root and rootless intents differ in action, so they do not match each other.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification once it is tapped.
        @SuppressWarnings("deprecation")
        Notification n = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, n);
    }
}
