/*
 * On each boot, clears the persisted boot_synced flag in the ClockSync application, so that the
 * boot-sync check applies again.
 */
package ru.org.renralin.ClockSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent i) {
        Log.d(ClockSync.TAG, "Boot received");
        ClockSync.getInstance().setBootSynced(false);
    }

}
