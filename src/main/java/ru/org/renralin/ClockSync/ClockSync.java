/*
 * Application singleton that holds the shared synchronization state and keeps sync statistics in
 * the default SharedPreferences. onCreate stores the instance that getInstance returns, applies
 * the chosen language, reads the 12/24-hour setting, schedules the sync alarm and the time-zone
 * transition, and restores last_sync. After a sync, setOffset records the measured offset and the
 * update time, updateStats folds small offsets into the drift and total statistics before stamping
 * last_sync, and updateLastSynchronized records success and the boot-sync flag. Playback of the
 * raw gts sound is guarded by an atomic flag plus PLAYER_LOCK, so a call made while one is
 * reserved returns without playing.
 */
package ru.org.renralin.ClockSync;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.org.renralin.ClockSync.timezone.TimeZoneDbClient;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.view.Main;

public class ClockSync extends Application {

    /**
     * Equals 86,400,000 ms.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000L; // ms
    /**
     * Build.VERSION.SDK is a string, so it is parsed once when the class is initialized; a
     * non-numeric value would throw NumberFormatException at that point.
     */
    public static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
    public static final boolean isIcsOrLater = SDK_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * True only for API levels 11 through 13 inclusive.
     */
    public static final boolean isHoneycomb = SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB &&
            SDK_VERSION <= Build.VERSION_CODES.HONEYCOMB_MR2;
    public static final boolean isHcOrLater = SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean isEclairOrLater = SDK_VERSION >= Build.VERSION_CODES.ECLAIR;
    public static final boolean isMmOrLater = SDK_VERSION >= Build.VERSION_CODES.M;
    // 20 minutes
    private static final long OFFSET_STATS_THRESHOLD = 20 * 60 * 1000L;
    // 1 minute
    private static final long UPDATE_THRESHOLD = 60 * 1000L;
    /**
     * Components that send or match these actions must use these exact strings, which do not
     * follow the package name.
     */
    public static final String ACTION_ADJUST = "org.ru.amip.ClockSync.ADJUST";
    public static final String ACTION_HTML = "org.ru.amip.ClockSync.HTML";
    public static final String ACTION_STOP = "org.ru.amip.ClockSync.STOP";
    public static final String ACTION_TZ = "org.ru.amip.ClockSync.TZ";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TIME_SET = "time_set";
    public static final int HALF_MINUTE = 30000;
    /**
     * Sentinel for an unknown offset or update time, compared by equality rather than used as a
     * time.
     */
    public static final long NOT_AVAILABLE = Long.MAX_VALUE;
    public static final String TAG = "ClockSync";
    public static final String PM = "pm";
    public static final String AM = "am";
    /**
     * Assigned only in onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static ClockSync instance;

    /**
     * NOT_AVAILABLE marks the offset and the last update time as unknown.
     */
    private long offset = NOT_AVAILABLE;
    /**
     * setOffset persists this value as last_update, but onCreate never reads it back, so after a
     * restart it begins as NOT_AVAILABLE.
     */
    private long lastUpdate = NOT_AVAILABLE;
    /**
     * Zero means no sync has been recorded; onCreate restores it from last_sync, and
     * updateAverageDrift skips statistics while it is zero.
     */
    private long lastSync;

    /**
     * The accessors for the time-zone, time and lock-mode flags are synchronized, while those for
     * themeChanged, amPmWidth and militaryTime are not.
     */
    private boolean timeZoneChanged;
    private boolean timeChanged;
    private boolean themeChanged;
    private int amPmWidth;
    private boolean militaryTime = true;
    private Locale locale;
    private Locale defaultLocale;
    private boolean lockModeChanged;

    /**
     * getSyncInProgress hands out this object itself, so callers can compareAndSet on the shared
     * flag.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean();
    /**
     * Set when playGTS reserves playback, and cleared on completion, on any exception, or by
     * abortSound.
     */
    private final AtomicBoolean playbackInProgress = new AtomicBoolean();
    private MediaPlayer mp;

    /**
     * -1 means not yet known; ConnectivityReceiver stores only 1 or 0, so the first broadcast it
     * receives always counts as a change.
     */
    private int cachedConnectionState = -1;
    private Activity mainActivity;
    public final Object PLAYER_LOCK = new Object();

    @Override
    public void onTerminate() {
        super.onTerminate();
        TimeZoneDbClient.getInstance().unbindZoneService();
    }

    public synchronized int getCachedConnectionState() {
        return cachedConnectionState;
    }

    public synchronized void setCachedConnectionState(int cachedConnectionState) {
        this.cachedConnectionState = cachedConnectionState;
    }

    public AtomicBoolean getSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Defaults to false, so before anything has been written the device counts as not synced since
     * boot.
     */
    public synchronized boolean isBootSynced() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("boot_synced", false);
    }

    /**
     * commit writes synchronously, so the flag is stored before this returns. It is written by
     * BootReceiver with false and by updateLastSynchronized with true.
     */
    public synchronized void setBootSynced(boolean bootSynced) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("boot_synced", bootSynced).commit();
    }

    public synchronized boolean isTimeZoneChanged() {
        return timeZoneChanged;
    }

    public synchronized void setTimeZoneChanged(boolean timeZoneChanged) {
        this.timeZoneChanged = timeZoneChanged;
    }

    public synchronized boolean isTimeChanged() {
        return timeChanged;
    }

    public synchronized void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    public boolean isThemeChanged() {
        return themeChanged;
    }

    public void setThemeChanged(boolean themeChanged) {
        this.themeChanged = themeChanged;
    }

    public synchronized boolean isLockModeChanged() {
        return lockModeChanged;
    }

    public synchronized void setLockModeChanged(boolean lockModeChanged) {
        this.lockModeChanged = lockModeChanged;
    }

    public int getAmPmWidth() {
        return amPmWidth;
    }

    public void setAmPmWidth(int amPmWidth) {
        this.amPmWidth = amPmWidth;
    }

    public synchronized long getOffset() {
        return offset;
    }

    /**
     * Only a known offset stamps and persists the update time. Passing NOT_AVAILABLE clears the offset
     * but keeps the previous lastUpdate.
     */
    public synchronized void setOffset(long offset) {
        // For example, setOffset(250) stamps lastUpdate with the current time and persists it,
        // while setOffset(NOT_AVAILABLE) leaves lastUpdate and last_update as they were, so
        // shouldUpdate keeps measuring from the last known offset.
        if (offset != NOT_AVAILABLE) {
            // known offset is set, save last update time
            setLastUpdate(System.currentTimeMillis());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putLong("last_update", lastUpdate).commit();
        }
        this.offset = offset;
    }

    public synchronized long getLastUpdate() {
        return lastUpdate;
    }

    public synchronized void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Returns true when no update time is known or the last one is more than 60,000 ms old: 61 s
     * ago gives true and exactly 60 s gives false. The sentinel is checked first because now minus
     * Long.MAX_VALUE is a large negative value that would never pass the threshold. If the clock
     * moves back before lastUpdate, the difference is negative and the result stays false.
     */
    public synchronized boolean shouldUpdate() {
        boolean result = this.lastUpdate == NOT_AVAILABLE;
        if (!result) {
            long now = System.currentTimeMillis();
            result = now - this.lastUpdate > UPDATE_THRESHOLD;
        }
        return result;
    }

    /**
     * Reads the system 12/24-hour setting; onCreate calls it once at startup.
     */
    public void updateMilitaryTime() {
        setMilitaryTime(DateFormat.is24HourFormat(this));
    }

    public boolean isMilitaryTime() {
        return militaryTime;
    }

    public void setMilitaryTime(boolean militaryTime) {
        this.militaryTime = militaryTime;
    }

    public synchronized long getLastSync() {
        return lastSync;
    }

    public synchronized void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * Keeps the in-memory value and the persisted last_sync in step, because onCreate restores
     * lastSync from that preference.
     */
    public void updateLastSync(long lastSync) {
        setLastSync(lastSync);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("last_sync", lastSync).commit();
    }

    /**
     * Adds the absolute offset, so offsets of -300 and +200 increase total_corrected by 500.
     */
    private void updateTotalCorrected(long offset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long totalOffset = prefs.getLong("total_corrected", 0);
        totalOffset += Math.abs(offset);
        prefs.edit().putLong("total_corrected", totalOffset).commit();
    }

    private void updateAverageDrift(long offset) {
        // updateStats calls this before it stamps last_sync, so ls is the time of the previous
        // sync. A sample counts only if ls is known and at least 1,200,000 ms have passed, except
        // on an emulator. Signed offsets are summed, so +300 followed by -300 leaves drift at 0
        // with a sync_count of 2.
        long ls = getLastSync();
        if (ls != 0) {
            long interval = System.currentTimeMillis() - ls;
            if (isEmulator() || interval >= OFFSET_STATS_THRESHOLD) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                long syncCount = prefs.getLong("sync_count", 0);
                long drift = prefs.getLong("drift", 0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("sync_count", syncCount + 1);
                edit.putLong("drift", drift + offset);
                edit.commit();
                // if reset date is unknown, set it to now
                long resetDate = prefs.getLong("reset_date", 0);
                // The first counted sample sets reset_date if no reset has recorded one yet.
                if (resetDate == 0) {
                    this.updateResetDate();
                }
            }
        }
    }

    /**
     * Removes drift, sync_count, total_corrected, last_tried and last_status, then stamps
     * reset_date with the current time. last_sync and last_success are kept, so drift sampling and
     * connectivity scheduling still have their reference times.
     */
    public void resetStats() {
        resetAverageDrift();
        resetTotalCorrectedTime();
        resetLastTried();
        resetStatus();
        updateResetDate();
    }

    private void resetTotalCorrectedTime() {
        removeSetting("total_corrected");
    }

    private void resetAverageDrift() {
        removeSetting("drift");
        removeSetting("sync_count");
    }

    private void resetStatus() {
        removeSetting("last_status");
    }

    private void resetLastTried() {
        removeSetting("last_tried");
    }

    public void updateResetDate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("reset_date", now).commit();
    }

    /**
     * Each removal commits on its own, so resetStats performs five separate writes before it
     * stamps the date.
     */
    private void removeSetting(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove(name).commit();
    }

    public synchronized void updateStats(long offset) {
        // Offsets whose magnitude is 1,200,000 ms or more are left out of the drift and total
        // statistics: 1,500 counts and -1,500,000 does not. last_sync is stamped either way.
        if (Math.abs(offset) < OFFSET_STATS_THRESHOLD) {
            // update average drift
            updateAverageDrift(offset);
            updateTotalCorrected(offset);
        }
        // update last sync, even if we drifted too much
        updateLastSync(System.currentTimeMillis());
    }

    /**
     * last_success is what ConnectivityReceiver measures the sync interval from. This method also
     * marks the device as synced since boot, through the reentrant synchronized setBootSynced.
     */
    public synchronized void updateLastSynchronized() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("last_success", now).commit();
        // update bootsynced status
        setBootSynced(true);
    }

    public static ClockSync getInstance() {
        return instance;
    }

    /**
     * The language "xx" means follow defaultLocale; any other value builds a Locale from it and
     * also makes that the process default. With null, the current resource configuration is used.
     * The configuration is copied, so the caller's object is not modified.
     */
    public void setLocale(Configuration newConfig) {
        String lang = getLanguage();
        Locale loc = lang.equals("xx") ? defaultLocale : new Locale(lang);
        Locale.setDefault(loc);
        Configuration config;
        if (newConfig == null) {
            config = getBaseContext().getResources().getConfiguration();
        } else {
            config = newConfig;
        }
        this.locale = loc;
        Configuration newLocale = new Configuration(config);
        newLocale.locale = loc;
        getBaseContext().getResources().updateConfiguration(newLocale,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public Locale getLocale() {
        return locale;
    }

    private String getLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("lang", "xx");
    }

    /**
     * With "xx", the language of the locale last applied by setLocale is used instead. For
     * Russian, "_ru" is inserted before every dot, so page.html becomes page_ru.html and a.b.html
     * becomes a_ru.b_ru.html. Any other language returns the name unchanged. This relies on
     * onCreate having set the instance and the locale.
     */
    public static String localizedAsset(String name) {
        String lang = getInstance().getLanguage();
        if ("xx".equals(lang)) {
            lang = getInstance().getLocale().getLanguage();
        }
        if (lang.equals("ru")) {
            name = name.replace(".", "_" + lang + ".");
        }
        return name;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        defaultLocale = newConfig.locale;
        setLocale(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance works for anything reached from the calls below.
        // defaultLocale is saved before setLocale, because setLocale replaces the process default.
        instance = this;
        // save default locale
        defaultLocale = Locale.getDefault();
        // set user preferred language, if set
        setLocale(null);
        // detect (and update whenever it changes) 12/24 time preference
        updateMilitaryTime();
        // schedule the synchronization alarm
        NtpHelpers.scheduleSynchronization(this, 0, false);
        // schedule timezone transition
        Utils.scheduleTimeZoneTransition(this);
        // restore last sync time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only last_sync is restored; offset and lastUpdate remain NOT_AVAILABLE after the process
        // starts.
        setLastSync(prefs.getLong("last_sync", 0));
        // show notes
        showTimeZoneNotification();
    }

    /**
     * compareAndSet lets only one caller reserve playback; a concurrent call returns at once. The
     * player is created once with a partial wake lock and reset before each new data source. The
     * descriptor is passed with its start offset and length and closed after setDataSource. On
     * completion the player is released and set to null, so the next call builds a new one. Any
     * exception clears the flag, so a later call can try again.
     */
    public void playGTS() {
        if (playbackInProgress.compareAndSet(false, true)) {
            // successfuly reserved atomic playback flag
            synchronized (PLAYER_LOCK) {
                // create or clean (dispose) mp
                if (mp == null) {
                    mp = new MediaPlayer();
                    mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                }
                try {
                    mp.reset();
                    AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.gts);
                    mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    file.close();
                    mp.prepare();
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mMediaPlayer) {
                            mp.release();
                            mp = null;
                            playbackInProgress.set(false);
                        }
                    });
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Player error", ex);
                    playbackInProgress.set(false);
                } catch (Exception e) {
                    playbackInProgress.set(false);
                }
            }
        }
    }

    /**
     * Stops the player only if it is playing, but clears the flag in every case. The player is not
     * released here, so the next playGTS reuses it after reset.
     */
    public void abortSound() {
        if (playbackInProgress.get()) {
            synchronized (PLAYER_LOCK) {
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                }
            }
            playbackInProgress.set(false);
        }
    }

    public boolean resetsSeconds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("resets_seconds", false);
    }

    public boolean isBeepAssistEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("gts_assist", true);
    }


    public boolean isRootless() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("rootless", false);
    }

    /**
     * The preference key and its default depend on root access. A value that cannot be parsed
     * falls back to the default: "abc" gives 60 without root and 0 with root.
     */
    public int getOffsetThreshold(boolean rootAccess) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        String ths = pm.getString(rootAccess ? "off_threshold_root" : "off_threshold",
                rootAccess ? "0" : "60");
        int th = Integer.valueOf(rootAccess ? "0" : "60");
        try {
            th = Integer.parseInt(ths);
        } catch (NumberFormatException ignore) {
        }
        return th;
    }

    /**
     * The notice is shown only while zone_note_shown_2014 is false and the Russian locale check
     * passes. It runs after setLocale in onCreate, so the locale is already set.
     */
    private void showTimeZoneNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noteShown = prefs.getBoolean("zone_note_shown_2014", false);
        if (!noteShown && isRussianLocale()) {
            Intent i = new Intent(this, Main.class);
            i.setAction(ACTION_TZ);
            SyncTaskService.showNotification(this, getString(R.string.tz_notification), i);
        }
    }

    /**
     * Uses the locale set by setLocale, so it must not be called before setLocale has run.
     */
    public boolean isRussianLocale() {
        return "ru".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * On an emulator, updateAverageDrift drops the 20-minute spacing between samples.
     */
    public static boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
    }

    /**
     * Returns an empty string if the package manager cannot find this package.
     */
    public String getVersionName() {
        String vn = "";
        try {
            PackageInfo pInfo = ClockSync.instance.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0);
            vn = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return vn;
    }

    public void setMainActivity(Activity main) {
        mainActivity = main;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }


}
