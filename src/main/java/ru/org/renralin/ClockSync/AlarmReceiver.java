/*
 * Handles the synchronization alarm broadcast. It asks NtpHelpers for the network state, and for
 * each of the three unusable states it logs a status message and stops. In every other state it
 * takes the WakefulIntentService static lock and starts SyncTaskService.
 */
package ru.org.renralin.ClockSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.org.renralin.ClockSync.utils.NtpHelpers;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (NtpHelpers.getNetworkState(ctx)) {
            case BACKGROUND_DATA_DISABLED:
                NtpHelpers.logStatus("Background data disabled");
                break;
            case NO_ACTIVE_CONNECTION:
                NtpHelpers.logStatus("No active network connection");
                break;
            case NOT_WIFI_CONNECTION:
                NtpHelpers.logStatus("Not a Wi-Fi/Ethernet connection");
                break;
            default:
                Log.d(ClockSync.TAG, "Automatic Synchronization from Alarm");
                // The lock is taken before startService, so it is already held when the service is
                // started.
                WakefulIntentService.acquireStaticLock(ctx);
                ctx.startService(new Intent(ctx, SyncTaskService.class));
        }
    }

}
