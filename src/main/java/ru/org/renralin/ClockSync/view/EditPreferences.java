/*
 * Runs the app's settings screen: it loads the preference XML, attaches click and change listeners
 * to single entries, and keeps summaries and enabled states matched to the stored values.
 * Per-preference change listeners run before the new value is saved, so they read the old checked
 * state to decide what to start. The shared-preferences listener, registered in onResume and
 * removed in onPause, reacts after saves by rescheduling sync, applying or restoring time zones,
 * or restarting for a language change. Three background tasks check root access, probe the zone
 * database and apply a zone; their progress dialogs go through safeShow and safeDismiss, which
 * consult the paused flag.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.List;
import java.util.TimeZone;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.timezone.TimeZoneDbClient;
import ru.org.renralin.ClockSync.timezone.TimeZoneProvider;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.utils.ShellInterface;

public class EditPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the two preference categories declared in the XML; updateValues adds or removes
     * entries inside them at run time.
     */
    private final static String TIMEZONE_CATEGORY = "timezone";
    private final static String HELP_CATEGORY = "help";

    public static final String FIRST_RUN = "1.0.0";

    /**
     * Keys and default values for entries in the default SharedPreferences; other classes can read
     * the same settings through these public names.
     */
    public static final String USE_WS_OFFSET = "use_ws_offset";
    public static final String USE_DB_OFFSET = "use_db_offset";
    public static final String USE_DB = "use_db";

    public static final String NTP_SERVER = "ntp_server";
    public static final String NTP_DEFAULT_SERVER = "pool.ntp.org";

    public static final String NTP_TIMEOUT = "ntp_timeout";
    public static final String NTP_DEFAULT_TIMEOUT = "10";

    public static final String OFF_THRESHOLD = "off_threshold";
    public static final String OFF_THLD_ROOT = "off_threshold_root";
    /**
     * Default for the unrooted threshold; onSharedPreferenceChanged writes it back when the
     * entered text is not a whole number.
     */
    public static final String DEFAULT_OFFSET = "60";
    public static final String DEFAULT_OFFSET_ROOT = "0";

    public static final String CUSTOM_OFFSET = "custom_offset";
    public static final String ZONE_OVERRIDE = "zone_override";

    public static final String LAST_UPDATE = "last_update";
    public static final String LAST_SUCCESS = "last_success";
    public static final String LAST_LAT = "last_lat";
    public static final String LAST_LNG = "last_lng";
    public static final String LAST_LOC_TS = "last_loc_ts";
    public static final String LAST_TZ = "last_tz";
    public static final String RESET_DATE = "reset_date";
    public static final String LAST_STATUS = "last_status";
    public static final String LAST_TRIED = "last_tried";
    public static final String LAST_DB_OFFSET = "last_db_offset";
    public static final String NEXT_TRANSITION = "next_transition";
    public static final String PROVIDER_CACHE = "provider_cache";
    public static final String PROVIDER_RESET = "zone_reset";
    public static final String DEFAULT_CACHE = "43200"; // 12 hours

    public static final String LAST_SYNC = "last_sync";
    public static final String SYNC_COUNT = "sync_count";
    public static final String TOTAL_CORRECTED = "total_corrected";
    public static final String DRIFT = "drift";
    public static final String KEEP_ON = "keep_on";
    public static final String GTS_ASSIST = "gts_assist";
    public static final String DATE_TIME = "date_time";
    public static final String TZ_FIXER = "tz_fixer";
    public static final String SYNC_INTERVAL = "sync_interval";
    public static final String DEFAULT_SYNC_INTERVAL = "86400"; // 24 hours
    public static final String ZONE_PROVIDER = "zone_provider";
    public static final String THEME = "theme";
    public static final String DARK_THEME = "1";
    public static final String DEFAULT_THEME = "0";
    public static final String DISPLAY_DATE = "display_date";

    public static final String WAKE_ONLY = "wake_only";
    public static final String HIGH_PRECISION = "high_precision";
    public static final String WIFI_ONLY = "wifi_only";
    public static final String STRICT_INTERVAL = "strict_interval";
    public static final String IGNORE_SETTIME = "ignore_settime_error";
    public static final String LANG = "lang";
    public static final String DEFAULT_LANG = "xx";
    public static final String GEO_ZONE = "geozone";
    public static final String ROOTLESS = "rootless";

    public static final String VIBRATE = "vibrate";
    public static final String SHOW_NOTIFICATION = "show_notification";
    public static final String ZONE_NOTE = "zone_note";
    public static final String ZONE_NOTE_SHOWN = "zone_note_shown_2014";

    public static final String AUTO_SYNC = "auto_sync";
    public static final String DB_ZONE = "db_zone";
    public static final String BOOT_SYNC = "boot_sync";
    public static final String BOOT_SYNCED = "boot_synced";
    public static final String ZONE_BACKUP = "zone_backup";
    public static final String RESTORE_PERMS = "restore_permission";

    public static final String VERSION = "version";

    public static final String WS_OFFSET = "ws_offset";

	/**
	 * Its checkbox is set to ClockSync.isIcsOrLater whenever rootless mode is being switched on.
	 */
	public static final String RESETS_SECONDS = "resets_seconds";

    private CheckBoxPreference wsOffsetPreference;
	private CheckBoxPreference dbOffsetPreference;
    private EditTextPreference serverPreference;
    private ListPreference timeoutPreference;
    private ListPreference intervalPreference;
    private ListPreference cachePreference;
    private ListPreference zoneProviderPreference;
    private ListPreference offsetPreference;
	private EditTextPreference thresholdPreference;
	private CheckBoxPreference autoPreference;
	private CheckBoxPreference showNotification;
	private CheckBoxPreference rootlessPreference;
	private CheckBoxPreference resetsSeconds;
	private Preference zoneNotePreference;
	private Preference dbZonePreference;
    /**
     * Set in onResume and onPause and read by safeShow and safeDismiss, so a task finishing while
     * the screen is paused does not show or dismiss its dialog; volatile so every thread reads the
     * latest value.
     */
    private volatile boolean paused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The Holo theme is set before the preference views are inflated so it applies to them.
        if (ClockSync.isHoneycomb) {
            setTheme(android.R.style.Theme_Holo);
        }
		addPreferencesFromResource(R.xml.preferences);

        // Every field lookup below relies on the XML declaring these keys; a missing key leaves
        // the field null, and the first later use throws.
        PreferenceScreen screen = this.getPreferenceScreen();
        assert screen != null;
        zoneNotePreference = screen.findPreference(EditPreferences.ZONE_NOTE);
        serverPreference = (EditTextPreference) screen.findPreference(NTP_SERVER);
        timeoutPreference = (ListPreference) screen.findPreference(NTP_TIMEOUT);
        intervalPreference = (ListPreference) screen.findPreference(SYNC_INTERVAL);
        zoneProviderPreference = (ListPreference) screen.findPreference(EditPreferences.ZONE_PROVIDER);
        offsetPreference = (ListPreference) screen.findPreference(CUSTOM_OFFSET);
        cachePreference = (ListPreference) screen.findPreference(PROVIDER_CACHE);
        thresholdPreference = (EditTextPreference) screen.findPreference(OFF_THRESHOLD);
        wsOffsetPreference = (CheckBoxPreference) screen.findPreference(USE_WS_OFFSET);
        dbOffsetPreference = (CheckBoxPreference) screen.findPreference(USE_DB_OFFSET);
        showNotification = (CheckBoxPreference) screen.findPreference(SHOW_NOTIFICATION);
        rootlessPreference = (CheckBoxPreference) screen.findPreference(ROOTLESS);
        resetsSeconds = (CheckBoxPreference) screen.findPreference(RESETS_SECONDS);
        autoPreference = (CheckBoxPreference) screen.findPreference(AUTO_SYNC);

        Preference dateTime = screen.findPreference(DATE_TIME);
        assert dateTime != null;
        dateTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled, so the preference framework takes no
                // further action.
                Helpers.showDateTimeSettings(EditPreferences.this);
                return true;
            }
        });

        Preference tzFixer = screen.findPreference(TZ_FIXER);
        assert tzFixer != null;
        tzFixer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                runOrInstallTimeZoneFixer();
                return true;
            }
        });

        dbZonePreference = screen.findPreference(DB_ZONE);
        // Opens the zone picker with request code 0; onActivityResult applies the zone when the
        // picker returns RESULT_OK.
        dbZonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(EditPreferences.this, ZoneList.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });

		final CheckBoxPreference pp = (CheckBoxPreference) screen.findPreference(HIGH_PRECISION);
		assert pp != null;
		// The checkbox still holds the old state here, so unchecked means the user is turning high
		// precision on.
		pp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean ch = true;
				// Turning on is vetoed by returning false and deferred to the dialog: the Yes
				// button checks the box itself, and because setChecked saves the value,
				// onSharedPreferenceChanged then sees HIGH_PRECISION. Turning off returns true and
				// needs no confirmation.
				if (!pp.isChecked()) {
					@SuppressWarnings("deprecation")
                    AlertDialog dialog = new AlertDialog.Builder(EditPreferences.this)
							.setMessage(R.string.hp_warning)
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.hp)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											pp.setChecked(true);
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											pp.setChecked(false);
										}
									}).create();
					dialog.show();
					ch = false;
				}
				return ch;
			}
		});

        // Called before the change is saved, so a checked box means rootless mode is being
        // switched off.
        rootlessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Leaving rootless mode first verifies that su is available. Entering it
                // reschedules sync and forces auto sync and the notification on; those saves reach
                // onSharedPreferenceChanged, which runs enforceCustomDependencies.
                if (rootlessPreference.isChecked()) {
                    new VerifySuperuserTask().execute();
                } else {
                    NtpHelpers.scheduleSynchronization(EditPreferences.this, 0, false);
					autoPreference.setChecked(true);
					showNotification.setChecked(true);
					resetsSeconds.setChecked(ClockSync.isIcsOrLater);
                }
                return true;
            }
        });

        final CheckBoxPreference db = (CheckBoxPreference) screen.findPreference(USE_DB);
        assert db != null;
        db.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any toggle of the database option drops the client's cached zone so the next
                // lookup does not reuse a zone from the previous mode.
                TimeZoneDbClient.getInstance().setZoneCache(null);
                // Unchecked here means the option is being turned on: a default zone is stored
                // first, then the database is checked; if it is absent, CheckDatabaseTask unchecks
                // the option again.
                if (!db.isChecked()) {
                    setDefaultDbZone();
                    new CheckDatabaseTask().execute();
                }
                return true;
            }
        });

        dbOffsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning database offsets on needs the database, so it is probed first. Turning
                // them off reapplies the zone, but only when the network is up.
                if (!dbOffsetPreference.isChecked()) {
                    new CheckDatabaseTask().execute();
                } else {
                    if (!NtpHelpers.networkNotAvailable(EditPreferences.this)) {
                        new SetTimeZoneTask().execute();
                    }
                }
                return true;
            }
        });

        // Summaries are filled once at creation; onSharedPreferenceChanged refreshes them after
        // each later change.
        updateValues();
    }

    /**
     * Stores the device's current zone as the database zone only when none is saved and the ID
     * contains a slash, so an offset-only ID such as "GMT+03:00" is never stored.
     */
    private void setDefaultDbZone() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String dbZone = pref.getString(DB_ZONE, null);
        if (dbZone == null) {
            String currentZone = TimeZone.getDefault().getID();
            if (currentZone.contains("/")) {
                pref.edit().putString(DB_ZONE, currentZone).commit();
            }
        }
    }

    /**
     * Rebuilds the screen's visible state from the stored preferences; it is called at creation,
     * after every shared-preference change and after a zone has been applied.
     */
    private void updateValues() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        String dbZone = pref.getString(DB_ZONE, null);
        if (dbZone == null) {
            dbZonePreference.setSummary(R.string.db_not_set);
        } else {
            String summary = dbZone;
            // NOT_AVAILABLE marks "no offset stored". Any other value is appended, so a summary
            // reads like the zone ID followed by the formatted offset in parentheses.
            long lastOffset = pref.getLong(EditPreferences.LAST_DB_OFFSET, ClockSync.NOT_AVAILABLE);
            if (lastOffset != ClockSync.NOT_AVAILABLE) {
                summary += " (" + Utils.formatZoneFromOffset((int) lastOffset) + ")";
            }
            dbZonePreference.setSummary(summary);
        }

        ClockSync cs = ClockSync.getInstance();

        PreferenceCategory category = (PreferenceCategory) findPreference(HELP_CATEGORY);
        assert category != null;
        // The zone note entry is shown only for Russian locales; adding or removing it on each
        // call keeps it in step when the locale changes.
        if (cs.isRussianLocale()) {
            category.addPreference(zoneNotePreference);
        } else {
            category.removePreference(zoneNotePreference);
        }

        PreferenceCategory tzCategory = (PreferenceCategory) findPreference(TIMEZONE_CATEGORY);
        // The web-service offset checkbox is removed from its category on every call, so it is not
        // displayed; its summary and enabled state are still set below and in
        // enforceCustomDependencies.
        tzCategory.removePreference(wsOffsetPreference);

        if (cs.isRootless()) {
            showNotification.setSummary(getString(R.string.show_notification_summary_rootless));
        } else {
            showNotification.setSummary(getString(R.string.show_notification_summary));
        }

        // Set the summary text for the server name field
        serverPreference.setSummary(serverPreference.getText());

        // Set the summary text for the timeout field
        timeoutPreference.setSummary(timeoutPreference.getEntry());

        // Set the summary text for the sync interval field
        intervalPreference.setSummary(intervalPreference.getEntry());

        // Set the summary text for the zone provider
        CharSequence provider = zoneProviderPreference.getEntry();
        // The provider's display text is reused below in the message that the provider supplies no
        // offset.
        zoneProviderPreference.setSummary(provider);

        offsetPreference.setSummary(offsetPreference.getEntry());

        cachePreference.setSummary(cachePreference.getEntry());

        // The summary depends on the provider: a stored WS_OFFSET is formatted, otherwise a
        // not-available text is shown; a provider without offset support names itself in the
        // summary.
        if (Utils.getTimeZoneProvider().providesOffset()) {
            long offset = pref.getLong(EditPreferences.WS_OFFSET, ClockSync.NOT_AVAILABLE);
            if (offset != ClockSync.NOT_AVAILABLE) {
                wsOffsetPreference.setSummary(Utils.formatOffset(offset));
            } else {
                wsOffsetPreference.setSummary(getString(R.string.offset_not_available));
            }
        } else {
            wsOffsetPreference.setSummary(String.format(
                    getString(R.string.offset_not_supported_for), provider));
        }

        // The database-offset summary comes from LAST_DB_OFFSET, the same stored value used for
        // the database zone summary above.
        long offset = pref.getLong(EditPreferences.LAST_DB_OFFSET, ClockSync.NOT_AVAILABLE);
        if (offset != ClockSync.NOT_AVAILABLE) {
            dbOffsetPreference.setSummary(Utils.formatOffset(offset));
        } else {
            dbOffsetPreference.setSummary(getString(R.string.offset_not_available));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Any setting that controls when sync runs reschedules it, using the same 0 and false
        // arguments as the rootless toggle.
        if (EditPreferences.AUTO_SYNC.equals(key) || EditPreferences.SYNC_INTERVAL.equals(key)
                || EditPreferences.WAKE_ONLY.equals(key)
                || EditPreferences.STRICT_INTERVAL.equals(key)
                || EditPreferences.WIFI_ONLY.equals(key)) {
            NtpHelpers.scheduleSynchronization(this, 0, false);
        }

        ClockSync cs = ClockSync.getInstance();

        if (EditPreferences.THEME.equals(key)) {
            cs.setThemeChanged(true);
        }
        // A language change clears the cached locale and restarts the main screen in a fresh task,
        // finishing the open main activity and this screen so both are rebuilt in the new
        // language.
        if (EditPreferences.LANG.equals(key)) {
            cs.setLocale(null);
            Intent intent = new Intent(getApplicationContext(), Main.class);
            intent.setAction(Intent.ACTION_CONFIGURATION_CHANGED);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity main = cs.getMainActivity();
            if (main != null) {
                main.finish();
            }
            startActivity(intent);
            finish();
        }
        if (HIGH_PRECISION.equals(key)) {
            cs.setLockModeChanged(true);
        }
        if (OFF_THRESHOLD.equals(key)) {
            try {
                // The threshold is entered in seconds and compared in milliseconds: 10 gives 10
                // 000, which is below ClockSync.HALF_MINUTE if that constant exceeds 10 000, so
                // the hint shows in rootless mode when seconds are not reset.
                int value = Integer.parseInt(thresholdPreference.getText());
                if (!cs.resetsSeconds() && cs.isRootless() && value * 1000 < ClockSync.HALF_MINUTE) {
                    Toast.makeText(this, R.string.small_offset_hint, Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                // Non-numeric text is replaced by the default; setText saves it, which calls this
                // listener again with a parsable value.
                thresholdPreference.setText(DEFAULT_OFFSET);
            }
        }
        // Changing the provider or switching geolocated zones clears the stored LAST_TZ first, so
        // the next lookup fetches a zone instead of reusing the cached one.
        if (EditPreferences.ZONE_PROVIDER.equals(key)) {
            resetTimeZoneCache(pref);
            if (!NtpHelpers.networkNotAvailable(this)) {
                new SetTimeZoneTask().execute();
            }
        }
        if (EditPreferences.GEO_ZONE.equals(key)) {
            resetTimeZoneCache(pref);
            // Turning geolocated zones on saves the current zone before replacing it; turning them
            // off puts the saved zone back.
            if (pref.getBoolean(EditPreferences.GEO_ZONE, false)) {
                backupTimeZone();
                if (!NtpHelpers.networkNotAvailable(this)) {
                    new SetTimeZoneTask().execute();
                }
            } else {
                restoreTimeZone();
            }
        }
        // Switching the web-service offset or changing the cache period reapplies the zone right
        // away, but only when the network is available.
        if ((USE_WS_OFFSET.equals(key) || PROVIDER_CACHE.equals(key))
                && !NtpHelpers.networkNotAvailable(this)) {
            new SetTimeZoneTask().execute();
        }
        // Override and database modes follow the same rule: the device zone is saved when the mode
        // is turned on and restored when it is turned off.
        if (EditPreferences.ZONE_OVERRIDE.equals(key)) {
            if (pref.getBoolean(EditPreferences.ZONE_OVERRIDE, false)) {
                backupTimeZone();
                setCustomTimeZone();
            } else {
                restoreTimeZone();
            }
        }
        if (EditPreferences.USE_DB.equals(key)) {
            if (pref.getBoolean(EditPreferences.USE_DB, false)) {
                backupTimeZone();
            } else {
                restoreTimeZone();
            }
        }
        // A new fixed offset is applied at once, even when the override switch is off.
        if (CUSTOM_OFFSET.equals(key)) {
            setCustomTimeZone();
        }
		// These keys all feed the enabled-state rules, so the rules are re-evaluated whenever one
		// of them changes.
		if (ROOTLESS.equals(key) || SHOW_NOTIFICATION.equals(key)
				|| AUTO_SYNC.equals(key) || ZONE_PROVIDER.equals(key)
				|| GEO_ZONE.equals(key) || USE_DB.equals(key)
				|| ZONE_OVERRIDE.equals(key) || USE_WS_OFFSET.equals(key)
				|| USE_DB_OFFSET.equals(key)) {
			enforceCustomDependencies();
		}
        // The summary refresh is posted to the UI thread because it touches preference views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateValues();
            }
        });
    }

    /**
     * Clearing LAST_TZ makes the next zone lookup start without a cached zone.
     */
    private static void resetTimeZoneCache(SharedPreferences pref) {
        pref.edit().putString(EditPreferences.LAST_TZ, null).commit();
    }

    /**
     * Saves the current zone ID in ZONE_BACKUP, overwriting any earlier backup, before a mode
     * replaces the zone.
     */
    private void backupTimeZone() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putString(ZONE_BACKUP, TimeZone.getDefault().getID()).commit();
    }

    private void restoreTimeZone() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When no backup exists, the current zone is the fallback, so the restore leaves the zone
        // as it is and still shows the toast.
        String id = pref.getString(ZONE_BACKUP, TimeZone.getDefault().getID());
        Utils.setTimeZone(this, id);
        Toast.makeText(this, String.format(getString(R.string.tz_restored_to), id),
                Toast.LENGTH_SHORT).show();
    }

    private void setCustomTimeZone() {
        // The list value is in minutes and is converted to milliseconds: "180" gives 180 * 60 *
        // 1000 = 10 800 000. A value that is null or not a number makes parseInt throw.
        int offset = Integer.parseInt(offsetPreference.getValue()) * 60 * 1000;
        String zone = Utils.formatZoneFromOffset(offset);
        Utils.setTimeZone(EditPreferences.this, zone);
        Toast.makeText(this, String.format(getString(R.string.tz_set_to), zone),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
        // The listener is registered only while resumed and removed in onPause, so changes saved
        // elsewhere while paused are not handled here; enforceCustomDependencies runs on every
        // resume to catch up.
        pref.registerOnSharedPreferenceChangeListener(this);
        enforceCustomDependencies();
    }

    /**
     * The three zone sources (override, geolocation, database) exclude one another: each is
     * enabled only when the other two are off.
     */
    private void enforceCustomDependencies() {
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences pref = screen.getSharedPreferences();
        boolean geoZone = pref.getBoolean(GEO_ZONE, false);
        boolean dbZone = pref.getBoolean(USE_DB, false);
        boolean overrideZone = pref.getBoolean(ZONE_OVERRIDE, false);
        screen.findPreference(ZONE_OVERRIDE).setEnabled(!geoZone && !dbZone);
        screen.findPreference(GEO_ZONE).setEnabled(!overrideZone && !dbZone);
        screen.findPreference(USE_DB).setEnabled(!overrideZone && !geoZone);
		// Web-service and database offsets need geolocated zones. For example, with geolocation
		// on, a provider that supplies offsets and database offsets off, the web-service option is
		// enabled; if it is then checked, the database-offset option is disabled.
		boolean enableWsOffset = geoZone && Utils.getTimeZoneProvider().providesOffset()
				&& !dbOffsetPreference.isChecked();
		wsOffsetPreference.setEnabled(enableWsOffset);
        dbOffsetPreference.setEnabled(geoZone
                && (!wsOffsetPreference.isChecked() || !enableWsOffset));
		// The unrooted and rooted thresholds are used one at a time, chosen by rootless mode, and
		// both need auto sync and the notification on.
		boolean enableThreshold = rootlessPreference.isChecked() && showNotification.isChecked()
				&& autoPreference.isChecked();
		screen.findPreference(OFF_THRESHOLD).setEnabled(enableThreshold);
		boolean enableThresholdRoot = !rootlessPreference.isChecked() && showNotification.isChecked()
				&& autoPreference.isChecked();
		screen.findPreference(OFF_THLD_ROOT).setEnabled(enableThresholdRoot);
	}

    private boolean runOrInstallTimeZoneFixer() {
        // Builds an explicit launcher intent for the fixer app and checks that it resolves before
        // starting it; an unresolved intent or a failed start leads to the install page instead.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(ComponentName
                .unflattenFromString("com.force.timezonefixer/com.force.timezonefixer.main"));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!list.isEmpty()) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ane) {
                installTimeZoneFixer();
            }
        } else {
            installTimeZoneFixer();
        }
        // Reports whether the activity resolved, even if starting it then failed.
        return !list.isEmpty();
    }

    private void installTimeZoneFixer() {
        // Opens a store page through Helpers.openMarket, which takes a store link, a web link and
        // a message, in that order.
        Helpers.openMarket(this, "market://details?id=com.force.timezonefixer",
                "https://market.android.com/details?id=com.force.timezonefixer",
                "Can't open Market or browser, install from http://bit.ly/tzupdate");
    }

    private void installTimeZonesDatabase() {
        Helpers.openMarket(this, "market://details?id=ru.org.renralin.timezoneservice",
                "http://tools.example/wiki/android/clocksync",
                "Can't open Market or browser, download database from http://bit.ly/clocksync");
    }

    @Override
    protected void onPause() {
        // Setting paused stops pending tasks from showing or dismissing their dialogs, and
        // removing the listener keeps saves made while paused from reaching
        // onSharedPreferenceChanged.
        super.onPause();
        paused = true;
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the database zone picker; a confirmed pick applies the zone,
        // while a cancel does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            new SetTimeZoneTask().execute();
        }
    }

    /**
     * Does nothing while paused, when the dialog is null or when it is not showing; a dialog
     * skipped while paused stays open.
     */
    private void safeDismiss(Dialog dialog) {
        if (!paused) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Does nothing while paused or when the dialog is already shown, so a task that finishes in
     * the background shows no dialog.
     */
    private void safeShow(Dialog dialog) {
        if (!paused) {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Applies a time zone in the background and, on the UI thread, reports the zone and its
     * offset, then refreshes the summaries. The dialog is cancelable, and cancelling hides it
     * without stopping the task.
     */
    private class SetTimeZoneTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(EditPreferences.this);
            dialog.setMessage(getString(R.string.testing_time_zone));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            safeShow(dialog);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
            safeDismiss(dialog);
            // A null result means no zone could be set, so only a failure toast is shown and the
            // summaries are not refreshed.
            if (result == null) {
                Toast.makeText(EditPreferences.this, getString(R.string.get_zone_failed),
                        Toast.LENGTH_SHORT).show();
            } else {
                String zoneInfo = String.format(getString(R.string.time_zone), result);
                long offset;
                // With geolocated zones and no database offset, the provider's own offset is used
                // only when it supplies one and that option is on; otherwise the offset comes from
                // the zone's rules at this moment, daylight saving included.
                if (pref.getBoolean(EditPreferences.GEO_ZONE, false)
                        && !pref.getBoolean(USE_DB_OFFSET, false)) {
                    TimeZoneProvider provider = Utils.getTimeZoneProvider();
                    if (provider.providesOffset() && pref.getBoolean(USE_WS_OFFSET, false)) {
                        offset = provider.getOffset();
                    } else {
                        offset = TimeZone.getTimeZone(result).getOffset(System.currentTimeMillis());
                    }
                } else {
                    // Other modes use the stored database offset and fall back to the zone's own
                    // rules when none is stored. For a zone three hours east of UTC without
                    // daylight saving, the fallback is 10 800 000 ms.
                    offset = pref.getLong(EditPreferences.LAST_DB_OFFSET, ClockSync.NOT_AVAILABLE);
                    if (offset == ClockSync.NOT_AVAILABLE) {
                        offset = TimeZone.getTimeZone(result).getOffset(System.currentTimeMillis());
                    }
                }
                zoneInfo += "\n" + String.format(getString(R.string.time_offset),
                        Utils.formatOffset(offset));
                updateValues();
                Toast.makeText(EditPreferences.this, zoneInfo, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Utils.setTimeZone does the lookup and apply and returns the applied zone ID, or
            // null, which onPostExecute shows as a failure.
            return Utils.setTimeZone(EditPreferences.this);
        }
    }

    /**
     * Checks in the background whether superuser access is available after rootless mode has been
     * switched off, and shows a toast only when it is not.
     */
    private class VerifySuperuserTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(EditPreferences.this);
            dialog.setMessage(getString(R.string.root_check));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            safeShow(dialog);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            safeDismiss(dialog);
            if (!result) {
                Toast.makeText(EditPreferences.this, R.string.res_no_root, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Clearing the stored shell forces a fresh su check instead of reusing the result from
            // an earlier shell.
            ShellInterface.setShell(null);
            return ShellInterface.isSuAvailable();
        }
    }

    /**
     * Asks the zone database for its version. A null result unchecks both database options and
     * offers to install the database; a version is shown and may trigger a zone update.
     */
    private class CheckDatabaseTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(EditPreferences.this);
            dialog.setMessage(getString(R.string.db_check));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            safeShow(dialog);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            safeDismiss(dialog);
            if (result == null) {
                @SuppressWarnings("deprecation")
                CheckBoxPreference db = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        USE_DB);
                // Unchecking saves the values, so onSharedPreferenceChanged then restores the
                // backed-up zone for USE_DB and re-runs the dependency rules.
                db.setChecked(false);
				dbOffsetPreference.setChecked(false);
                @SuppressWarnings("deprecation")
                AlertDialog dialog = new AlertDialog.Builder(EditPreferences.this)
                        .setMessage(R.string.db_install)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.db_install_title)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installTimeZonesDatabase();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                safeShow(dialog);
            } else {
                String version = String.format(getString(R.string.db_version), result);
                Toast.makeText(EditPreferences.this, version, Toast.LENGTH_SHORT).show();

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
                boolean offset = pref.getBoolean(GEO_ZONE, false) && dbOffsetPreference.isChecked();
                // The zone is applied only when there is something to use: a chosen database zone,
                // or geolocated zones with database offsets on.
                if (pref.getString(DB_ZONE, null) != null || offset) {
                    new SetTimeZoneTask().execute();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread because the version lookup may block; null is treated as no
            // database installed.
            return TimeZoneDbClient.getDatabaseVersion();
        }
    }

}
