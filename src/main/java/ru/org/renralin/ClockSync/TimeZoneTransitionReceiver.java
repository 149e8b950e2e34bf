package ru.org.renralin.ClockSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.org.renralin.ClockSync.timezone.Utils;

/**
 * Applies the zone again at the transition scheduled by Utils.scheduleTimeZoneTransition. It also
 * takes the system's zone-changed and time-set broadcasts, so the main screen redraws in the new
 * zone and a sync sees a clock that moved.
 */
public class TimeZoneTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            Utils.onTimeZoneChanged();
        } else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            ClockSync.getInstance().setTimeChanged(true);
        } else {
            // The zone database is a remote service, so it is not asked on the main thread.
            final Context app = ctx.getApplicationContext();
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Utils.setTimeZone(app);
                    } finally {
                        result.finish();
                    }
                }
            }).start();
        }
    }
}
