/*
 * Queries a separate zone database service through Android service binding. Each static query
 * binds, blocks in waitForService until the connection callback publishes the binder, makes one
 * remote call, and unbinds in a finally block. The callbacks and the waiting thread share the
 * service field under SERVICE_LOCK, and notifyAll wakes the waiters. The singleton reads the
 * application context at class load, so ClockSync.getInstance() must already be available.
 */
package ru.org.renralin.ClockSync.timezone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.timezoneservice.IZoneService;

public class TimeZoneDbClient {
    private static final int SERVICE_TIMEOUT = 10000;
    public static final String ZONE_SERVICE = "ru.org.renralin.timezoneservice.IZoneService";
    public static final String ZONE_PACKAGE = "ru.org.renralin.timezoneservice";
    private static final TimeZoneDbClient instance = new TimeZoneDbClient();

    private IZoneService service;
    /**
     * Guarded by the instance monitor through its synchronized accessors, not by SERVICE_LOCK.
     */
    private List zoneCache;
    public final Object SERVICE_LOCK = new Object();
    private final ServiceConnection svcConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(ClockSync.TAG, "Zone service connected");
            setZoneService(IZoneService.Stub.asInterface(binder));
        }
        public void onServiceDisconnected(ComponentName className) {
            Log.d(ClockSync.TAG, "Zone service disconnected");
            setZoneService(null);
        }
    };
    private final Context ctx = ClockSync.getInstance().getApplicationContext();

    public static TimeZoneDbClient getInstance() {
        return instance;
    }

    private TimeZoneDbClient() { }

    public static long getDatabaseOffset(String zoneId) {
        IZoneService svc = waitForService();
        if (svc != null) {
            try {
                // Any failure, or no reachable service, yields NOT_AVAILABLE.
                return svc.getOffset(zoneId, System.currentTimeMillis());
            } catch (RemoteException e) {
                logServiceError(e);
            } catch (IllegalArgumentException e) {
                logServiceError(e);
            } finally {
                instance.unbindZoneService();
            }
        }

        return ClockSync.NOT_AVAILABLE;
    }

    public static String getDatabaseVersion() {
        IZoneService svc = waitForService();
        if (svc != null) {
            try {
                return svc.getVersion();
            } catch (RemoteException e) {
                logServiceError(e);
            } finally {
                instance.unbindZoneService();
            }
        }

        return null;
    }

    public static long getNextTransition(String zoneId, long time) {
        IZoneService svc = waitForService();
        if (svc != null) {
            try {
                long next_transition = svc.getNextTransition(zoneId, time);
                // A result equal to the requested time is reported as NOT_AVAILABLE.
                return next_transition != time ? next_transition : ClockSync.NOT_AVAILABLE;
            } catch (RemoteException e) {
                logServiceError(e);
            } finally {
                instance.unbindZoneService();
            }
        }

        return ClockSync.NOT_AVAILABLE;
    }

    public static IZoneService waitForService() {
        IZoneService svc = null;
        if (instance.bindZoneService()) {
            svc = instance.getZoneService();
            // Waits at most once: the break exits after one timed or notified wait, and only an
            // interrupt repeats it. If the binder is already set, no wait happens.
            while (svc == null) {
                synchronized (instance.SERVICE_LOCK) {
                    try {
                        Log.d(ClockSync.TAG, "Waiting for service...");
                        instance.SERVICE_LOCK.wait(SERVICE_TIMEOUT);
                        svc = instance.getZoneService();
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
            // On a timeout svc is still null, so the binding made above is released and null is
            // returned.
            if (svc == null) {
                instance.unbindZoneService();
            }
        }

        return svc;
    }

    private static void logServiceError(Exception e) {
        // Clears the stored binder, so getZoneService returns null until the service reconnects.
        instance.setZoneService(null);
        Log.d(ClockSync.TAG, "Service call failed: " + e.getMessage());
        e.printStackTrace();
    }

    public synchronized List getZoneCache() {
        return zoneCache;
    }

    public synchronized void setZoneCache(List zoneCache) {
        this.zoneCache = zoneCache;
    }

    private void setZoneService(IZoneService svc) {
        synchronized(SERVICE_LOCK) {
            service = svc;
            SERVICE_LOCK.notifyAll();
        }
    }

    public IZoneService getZoneService() {
        synchronized(SERVICE_LOCK) {
            return service;
        }
    }

    public boolean bindZoneService() {
        synchronized(SERVICE_LOCK) {
            // A false return means the bind could not start, and waitForService then returns null.
            return ctx.bindService(new Intent(ZONE_SERVICE).setPackage(ZONE_PACKAGE), svcConn, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindZoneService() {
        synchronized(SERVICE_LOCK) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; that case is ignored.
                ctx.unbindService(svcConn);
                setZoneService(null);
            } catch (IllegalArgumentException e) {
            }
        }
    }    
}
