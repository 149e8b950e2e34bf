/*
 * Checks how the app finds and sets the time zone: from the device location through a local web
 * stub, from a fixed offset, and from a bound zone database service. Each test starts a
 * ZoneWebService on port 80 and stops it afterwards; its request counter shows when a cached
 * answer was used instead of a lookup. Most steps go through the settings screen opened by
 * openSettings, whose field tap uses, so openSettings must be called before tap. Results are read
 * from the JVM default TimeZone, the preferences and the toasts shown.
 */
package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.org.renralin.ClockSync.timezone.GeoNamesTimeZoneProvider;
import ru.org.renralin.ClockSync.timezone.TimeZoneDbClient;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.ClockSync.timezone.YahooTimeZoneProvider;
import ru.org.renralin.ClockSync.view.EditPreferences;
import ru.org.renralin.ClockSync.view.ZoneList;
import ru.org.renralin.timezoneservice.ZoneService;
import stubs.ZoneWebService;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

    private ClockSync app;
    private ZoneWebService web;
    private EditPreferences settings;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = Phone.app();
        // The stub is created fresh for each test, so its request count starts from zero.
        web = new ZoneWebService(80);
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Sets the GPS last known location with 10 m accuracy, which is what the zone lookups read
     * instead of waiting for a fix.
     */
    private void locateAt(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(10);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    private EditPreferences openSettings() {
        settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        return settings;
    }

    private void tap(String key) {
        Phone.tap(settings, key);
    }

    private static void waitForToast(String text) {
        Phone.waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Maps the database service's bind intent to an in-process ZoneService, so that binding to it
     * connects. Without this call, the database counts as not installed, as in
     * zoneDatabaseAbsentOffersInstall.
     */
    private static void registerZoneDatabase() {
        Intent bind = new Intent(TimeZoneDbClient.ZONE_SERVICE).setPackage(TimeZoneDbClient.ZONE_PACKAGE);
        shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(TimeZoneDbClient.ZONE_PACKAGE, ZoneService.class.getName()),
                new ZoneService());
    }

    @Test
    public void zoneFromLocationIsSetAndCached() {
        // Moscow's coordinates must give Europe/Moscow as the default zone, announce it with its
        // offset, and store it as last_tz.
        locateAt(55.75, 37.62);
        openSettings();
        tap("geozone");
        waitForToast("Time zone: Europe/Moscow\nOffset: +03:00");
        assertEquals("Europe/Moscow", TimeZone.getDefault().getID());
        assertEquals("Europe/Moscow", Phone.prefs().getString("last_tz", null));
    }

    @Test
    public void cacheWindowAndProviders() {
        Phone.prefs().edit().putBoolean("geozone", true).commit();
        locateAt(48.85, 2.35);
        assertEquals("Europe/Paris", Utils.setTimeZone(app));
        // A second fix close to the first is answered from the cache: the request count stays at
        // 1. Berlin, farther away, needs a second request.
        locateAt(49.5, 6.0);
        assertEquals("Europe/Paris", Utils.setTimeZone(app));
        assertEquals(1, web.requests.get());
        locateAt(52.52, 13.40);
        assertEquals("Europe/Berlin", Utils.setTimeZone(app));
        assertEquals(2, web.requests.get());
        // Moving the cached fix's time 43200 s (12 hours) back and switching zone_provider to 0
        // makes the same Berlin fix go to the web again, for a third request.
        Phone.prefs().edit().putLong("last_loc_ts", System.currentTimeMillis() - 43200 * 1000L).commit();
        Phone.prefs().edit().putString("zone_provider", "0").commit();
        assertEquals("Europe/Berlin", Utils.setTimeZone(app));
        assertEquals(3, web.requests.get());
        // a reply without a zone is refused and leaves the zone as it is
        Phone.prefs().edit().remove("last_tz").commit();
        // Latitude 91 gets a reply without a zone. setTimeZone then returns null and the default
        // zone remains Berlin. Both provider parsers likewise return null for replies that carry
        // an error status or more than one result.
        locateAt(91, 0);
        assertNull(Utils.setTimeZone(app));
        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        assertNull(new GeoNamesTimeZoneProvider().getTimeZoneID("{\"status\":{\"value\":15}}"));
        assertNull(new YahooTimeZoneProvider().getTimeZoneID("{\"query\":{\"count\":2}}"));
    }

    @Test
    public void fixedOffsetIsSetAndTheZoneRestored() {
        String before = TimeZone.getDefault().getID();
        openSettings();
        // The offset list is enabled only while the zone override is on.
        assertFalse(settings.findPreference("custom_offset").isEnabled());
        tap("zone_override");
        assertTrue(settings.findPreference("custom_offset").isEnabled());
        ((ListPreference) settings.findPreference("custom_offset")).setValue("330");
        assertEquals("GMT+05:30", TimeZone.getDefault().getID());
        assertTrue(ShadowToast.showedToast("Time zone set to GMT+05:30"));
        tap("zone_override");
        assertEquals(before, TimeZone.getDefault().getID());
        assertTrue(ShadowToast.showedToast("Time zone restored to " + before));
        assertFalse(settings.findPreference("custom_offset").isEnabled());
    }

    @Test
    public void zoneDatabaseListsAppliesAndSchedules() throws Exception {
        registerZoneDatabase();
        openSettings();
        tap("use_db");
        // The expected toast names the latest tzdb version known to the JVM, so it is computed
        // rather than written out.
        waitForToast("Zone database "
                + java.time.zone.ZoneRulesProvider.getVersions("UTC").lastKey());

        settings.findPreference("db_zone").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("db_zone"));
        // Choosing a database zone opens ZoneList for a result. Picking Berlin in the list stores
        // db_zone and sets RESULT_OK.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ZoneList list = Robolectric.buildActivity(ZoneList.class, pick).setup().get();
        Phone.waitFor(() -> list.getListAdapter() != null);
        ListView view = list.getListView();
        int berlin = list.getZones().indexOf("Europe/Berlin");
        shadowOf(view).performItemClick(berlin);
        assertEquals("Europe/Berlin", Phone.prefs().getString("db_zone", null));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // The result is passed back to settings by hand. The zone is applied as a fixed
        // POSIX-style zone: +01:00 becomes Etc/GMT-1, with the sign reversed.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        waitForToast("Time zone: Europe/Berlin\nOffset: +01:00");
        assertEquals("Etc/GMT-1", TimeZone.getDefault().getID());
        // The RTC wakeup alarm must be set for the time stored in next_transition.
        long next = Phone.prefs().getLong("next_transition", ClockSync.NOT_AVAILABLE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm transition = shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> a.type == AlarmManager.RTC_WAKEUP).findFirst().get();
        assertEquals(next, transition.getTriggerAtMs());

        // When that alarm fires with the default moved to UTC, the database zone is set again.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        transition.operation.send();
        Phone.waitFor(() -> TimeZone.getDefault().getID().equals("Etc/GMT-1"));

        // the zone from the location with the database's offset, set by the settings' own task
        locateAt(55.75, 37.62);
        // Changing these preferences while settings is open makes the screen's own task look up
        // the location. The Moscow zone is then applied with the database offset as Etc/GMT-3.
        Phone.prefs().edit().putBoolean("use_db", false).putBoolean("geozone", true)
                .putBoolean("use_db_offset", true).commit();
        waitForToast("Time zone: Europe/Moscow\nOffset: +03:00");
        assertEquals("Etc/GMT-3", TimeZone.getDefault().getID());
    }

    @Test
    public void zoneDatabaseAbsentOffersInstall() {
        // With no database service registered, turning use_db on shows the install dialog and
        // leaves the box unchecked.
        openSettings();
        tap("use_db");
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.db_install),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((CheckBoxPreference) settings.findPreference("use_db")).isChecked());
    }

    @Test
    public void systemBroadcastsReachTheApp() {
        // Both system broadcasts set their flags in the app, and the last update time is reset to
        // NOT_AVAILABLE.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Phone.waitFor(() -> app.isTimeZoneChanged() && app.isTimeChanged());
        assertEquals(ClockSync.NOT_AVAILABLE, app.getLastUpdate());
    }

    @Test
    public void zoneNames() {
        // Whole-hour GMT offsets become Etc zones with the sign reversed, and +00:00 becomes plain
        // Etc/GMT. A half-hour offset and a named zone are returned unchanged.
        assertEquals("Etc/GMT-3", Utils.toPosixZone("GMT+03:00"));
        assertEquals("Etc/GMT+5", Utils.toPosixZone("GMT-05:00"));
        assertEquals("Etc/GMT", Utils.toPosixZone("GMT+00:00"));
        assertEquals("GMT+05:30", Utils.toPosixZone("GMT+05:30"));
        assertEquals("Europe/Moscow", Utils.toPosixZone("Europe/Moscow"));
        // Offsets are in milliseconds: 19800000 is 5.5 hours, giving GMT+05:30, and -12600000 is
        // -3.5 hours, giving GMT-03:30. formatOffset gives the same text without the GMT prefix.
        assertEquals("GMT+05:30", Utils.formatZoneFromOffset(19800000));
        assertEquals("GMT-03:30", Utils.formatZoneFromOffset(-12600000));
        assertEquals("GMT+00:00", Utils.formatZoneFromOffset(0));
        assertEquals("-05:30", Utils.formatOffset(-19800000));
    }
}
