package ru.org.renralin.ClockSync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a wake lock. The receivers take the static lock before
 * they start the service, and it is released when the work is done.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME_STATIC = "ClockSync:Static";
    private static PowerManager.WakeLock lockStatic;

    public WakefulIntentService(String name) {
        super(name);
    }

    public static void acquireStaticLock(Context ctx) {
        getLock(ctx).acquire();
    }

    /**
     * The lock is made again when the high precision setting has changed since it was made.
     */
    private static synchronized PowerManager.WakeLock getLock(Context ctx) {
        ClockSync cs = ClockSync.getInstance();
        if (lockStatic == null || (cs.isLockModeChanged() && !lockStatic.isHeld())) {
            PowerManager mgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
            cs.setLockModeChanged(false);
        }
        return lockStatic;
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
