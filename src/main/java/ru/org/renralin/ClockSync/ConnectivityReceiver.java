package ru.org.renralin.ClockSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.org.renralin.ClockSync.utils.NtpHelpers;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        ClockSync cs = ClockSync.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // check whether it is required to sync on boot
        boolean bootSync = prefs.getBoolean("boot_sync", false) && !cs.isBootSynced();
        boolean autoSync = prefs.getBoolean("auto_sync", false);
        if (!(bootSync || autoSync)) {
            // if both are off, do nothing
            return;
        }
        boolean useNetwork =
                NtpHelpers.getNetworkState(ctx) == NtpHelpers.NetworkStatus.CAN_USE_NETWORK;
        // cached state: 1 if the network can be used, 0 otherwise
        int canUseNetworkInt = useNetwork ? 1 : 0;
        // Acts only when the usable or unusable state changes, so repeated broadcasts with the
        // same state do nothing.
        if (cs.getCachedConnectionState() != canUseNetworkInt) {
            cs.setCachedConnectionState(canUseNetworkInt);
            if (!useNetwork) {
                Log.d(ClockSync.TAG, "Network disabled, cancel timer");
                // not need to check 'now' against last sync if there's no connectivity
                NtpHelpers.scheduleSynchronization(ctx, 0, true);
            } else {
                String synF = prefs.getString("sync_interval", "86400");
                // The interval is stored in seconds. It is widened to long before multiplying,
                // e.g. 86400 becomes 86,400,000 ms.
                long interval = (long) Integer.parseInt(synF) * 1000;
                long now = System.currentTimeMillis();
                long lastSuccess = prefs.getLong("last_success", 0);
                if (lastSuccess > now) {
                    // clock modified, lastSuccess is beyond current time, reset it
                    lastSuccess = 0;
                }
                boolean waitElapsed = (now - lastSuccess) > interval;
                // Also true when the clock is within one interval of the epoch, meaning it was
                // likely reset.
                boolean clockReset = now < interval;
                if (waitElapsed || clockReset || bootSync) {
                    if (waitElapsed) {
                        Log.d(ClockSync.TAG, "Last synchronization missed (no network), " +
                                "sync now and set timer!");
                    } else if (bootSync) {
                        Log.d(ClockSync.TAG, "Sync on boot");
                    }
                    // sync now and set the timer
                    NtpHelpers.scheduleSynchronization(ctx, 0, false);
                    WakefulIntentService.acquireStaticLock(ctx);
                    ctx.startService(new Intent(ctx, SyncTaskService.class));
                } else {
                    // schedule the next sync relative to the last successful one
                    long firstSyncDelta = lastSuccess - now + interval;
                    Log.d(ClockSync.TAG, "Network enabled, timer will fire in: " +
                            firstSyncDelta / 1000);
                    NtpHelpers.scheduleSynchronization(ctx, firstSyncDelta, false);
                }
            }
        }
    }
}
