/*
 * Drives the app's screens under Robolectric and checks what they show and what they start. It
 * covers the NTP details and stats screens, settings and how they enable each other, theme and
 * language switching, the time zone note, the help pages and their links, and the text formatters.
 * Each test starts from Phone.setUp and shares the app's preferences with the screens, so values
 * written there before an activity is built are what it displays. Dialogs are answered through
 * answer, which clicks a button and then runs the main looper, so the click's effects are in place
 * before the next assertion.
 */
package ru.org.renralin.ClockSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.view.About;
import ru.org.renralin.ClockSync.view.Changes;
import ru.org.renralin.ClockSync.view.EditPreferences;
import ru.org.renralin.ClockSync.view.Faq;
import ru.org.renralin.ClockSync.view.Main;
import ru.org.renralin.ClockSync.view.NoRoot;
import ru.org.renralin.ClockSync.view.NtpDetails;
import ru.org.renralin.ClockSync.view.Stats;
import ru.org.renralin.ClockSync.view.ZoneNote;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ClockSync app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = Phone.app();
    }

    /**
     * Returns the URL last loaded into the screen's R.id.webkit view, so HTML screens are told
     * apart by the page they were given rather than by rendered content.
     */
    private static String page(android.app.Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webkit)).getLastLoadedUrl();
    }

    /**
     * Acts on the most recent dialog only, so it must be called right after the action that opened
     * the dialog. Idling the main looper after the click lets anything the click queued on the
     * main thread finish before the caller reads preferences or views.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailsShowTheServersReply() {
        NtpDetails details = Robolectric.buildActivity(NtpDetails.class).setup().get();
        // The details screen fills in only after the server has replied, so the test waits for the
        // stratum field before it reads any field.
        Phone.waitFor(() -> !Phone.text(details, R.id.stratum_value).isEmpty());
        // Only stratum and mode are compared exactly. Delay, offset and transmit time change from
        // run to run and are checked by pattern; the offset may carry a leading minus, and the
        // transmit time must show milliseconds as three digits.
        assertEquals("10: NTP/SNTP", Phone.text(details, R.id.stratum_value));
        assertEquals("server (4)", Phone.text(details, R.id.mode_value));
        assertTrue(Phone.text(details, R.id.round_trip_delay_value).matches("\\d+ ms"));
        assertTrue(Phone.text(details, R.id.local_offset_value).matches("-?\\d+ ms"));
        assertTrue(Phone.text(details, R.id.transmit_time_value).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertTrue(Phone.text(details, R.id.poll_value).endsWith(")"));
        assertTrue(Phone.text(details, R.id.tz_value).startsWith("GMT"));
        assertFalse(Phone.text(details, R.id.root_dispersion_value).isEmpty());
        // Once a reply is shown, the update button must be usable.
        assertTrue(details.findViewById(R.id.details_update).isEnabled());
    }

    @Test
    public void statsShowAndReset() {
        // The reset date is one day back, so the 3000 ms of drift spread over one day should read
        // as about +3 seconds a day.
        long now = System.currentTimeMillis();
        Phone.prefs().edit().putString("last_status", "Synchronized").putLong("last_tried", now)
                .putLong("total_corrected", 1050).putLong("sync_count", 3).putLong("drift", 3000)
                .putLong("reset_date", now - ClockSync.ONE_DAY).commit();
        Stats stats = Robolectric.buildActivity(Stats.class).setup().get();
        assertEquals("Synchronized", Phone.text(stats, R.id.last_status));
        // total_corrected is stored in milliseconds: 1050 ms is shown as 1.050 sec.
        assertEquals("1.050 sec", Phone.text(stats, R.id.total_offset));
        assertEquals("3", Phone.text(stats, R.id.sync_count));
        // Some milliseconds pass between taking now and building the screen, so the elapsed span
        // is slightly more than one day. That puts the drift per day just under 3.000, and the
        // pattern accepts 2.99x as well as exactly 3.000.
        assertTrue(Phone.text(stats, R.id.average_drift).matches("\\+(2\\.99\\d|3\\.000) s a day"));
        stats.findViewById(R.id.log_reset).performClick();
        // The reset asks for confirmation first, and the positive answer clears the log. The
        // labels then fall back to the no-log and never texts, and the count drops to 0.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.log_none), Phone.text(stats, R.id.last_status));
        assertEquals("0", Phone.text(stats, R.id.sync_count));
        assertEquals(app.getString(R.string.never), Phone.text(stats, R.id.last_tried));
    }

    @Test
    public void settingsSummariesRulesAndChecks() {
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        // With nothing stored, the server summary is Phone.NTP and the interval summary reads one
        // day.
        assertEquals(Phone.NTP, settings.findPreference("ntp_server").getSummary());
        assertEquals("1 day", settings.findPreference("sync_interval").getSummary());
        // The threshold setting stays disabled until rootless mode is turned on, as checked again
        // after the rootless tap below.
        assertFalse(settings.findPreference("off_threshold").isEnabled());
        // Turning geozone on disables the manual zone override and the zone database, but leaves
        // the database offset option enabled. The second tap turns geozone off again, so that the
        // override can be tapped; the override in turn disables geozone.
        Phone.tap(settings, "geozone");
        assertFalse(settings.findPreference("zone_override").isEnabled());
        assertFalse(settings.findPreference("use_db").isEnabled());
        assertTrue(settings.findPreference("use_db_offset").isEnabled());
        Phone.tap(settings, "geozone");
        Phone.tap(settings, "zone_override");
        assertFalse(settings.findPreference("geozone").isEnabled());

        // The high precision box is not saved by the tap alone. It is stored only after the
        // dialog's positive answer, which also marks the lock mode as changed in the app.
        Phone.tap(settings, "high_precision");
        assertFalse(Phone.prefs().getBoolean("high_precision", false));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.prefs().getBoolean("high_precision", false));
        assertTrue(app.isLockModeChanged());

        // Turning rootless on also switches on automatic sync and the notification, and enables
        // the threshold field.
        Phone.tap(settings, "rootless");
        assertTrue(Phone.prefs().getBoolean("auto_sync", false));
        assertTrue(Phone.prefs().getBoolean("show_notification", false));
        assertTrue(settings.findPreference("off_threshold").isEnabled());
        ((EditTextPreference) settings.findPreference("off_threshold")).setText("ten");
        // Non-numeric threshold text is not kept: after setting ten, the stored value is 60.
        assertEquals("60", Phone.prefs().getString("off_threshold", null));
        // With resets_seconds on, a threshold of 10 brings up the small offset hint toast.
        Phone.tap(settings, "resets_seconds");
        ((EditTextPreference) settings.findPreference("off_threshold")).setText("10");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.small_offset_hint)));
        Phone.tap(settings, "rootless");
        // Turning rootless off leads to the no-root toast, which the test waits for because it may
        // not be shown at once.
        Phone.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.res_no_root)));

        // These listeners are called directly rather than through a click. The date item must
        // start the system date settings, and the tz_fixer item must open that app's market page.
        settings.findPreference("date_time").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("date_time"));
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findPreference("tz_fixer").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("tz_fixer"));
        assertEquals("market://details?id=com.force.timezonefixer",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void themeAndLanguage() {
        org.robolectric.android.controller.ActivityController<Main> screen =
                Robolectric.buildActivity(Main.class).setup();
        Main main = screen.get();
        // Before any theme is chosen, the system clock digits use the Android theme's time color.
        int androidDigits = ((TextView) main.findViewById(R.id.s_hour)).getCurrentTextColor();
        assertEquals(app.getResources().getColor(R.color.an_time_foreground), androidDigits);
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        ((ListPreference) settings.findPreference("theme")).setValue("2");
        // The main screen picks up the new theme only when it resumes, so it is paused and resumed
        // before the color is read again.
        screen.pause().resume();
        assertEquals(app.getResources().getColor(R.color.pp_time_foreground),
                ((TextView) main.findViewById(R.id.s_hour)).getCurrentTextColor());

        ((ListPreference) settings.findPreference("lang")).setValue("ru");
        // Choosing a language restarts the main screen with a configuration-changed intent and
        // finishes the running one. App strings and the About page then come in Russian: the
        // settings label is the Russian word, and the about page becomes about_ru.html.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.ACTION_CONFIGURATION_CHANGED, restart.getAction());
        assertTrue(main.isFinishing());
        assertEquals("Настройки", app.getString(R.string.settings));
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("file:///android_asset/about_ru.html", page(about));
    }

    @Test
    @Config(qualifiers = "ru")
    public void zoneNoteOnStartInRussian() {
        // Under the ru qualifier, the first notification posted must be the zone note, whose
        // content intent carries ACTION_TZ.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(ClockSync.ACTION_TZ, open.getAction());
        // Storing the running version name puts the stored version equal to the current one before
        // Main is started with the note's intent.
        Phone.prefs().edit().putString("version", app.getVersionName()).commit();
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        // Main opens the zone note after a delay, so 1100 ms of main looper time are run before
        // the started activity is checked.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(ZoneNote.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ZoneNote zoneNote = Robolectric.buildActivity(ZoneNote.class).setup().get();
        assertEquals("file:///android_asset/tz_ru.html", page(zoneNote));
        CheckBox dontShow = (CheckBox) zoneNote.findViewById(R.id.dont_show);
        // The do-not-show box starts checked. Unchecking it asks for confirmation, and the
        // positive answer stores false. Checking it again and closing stores true and finishes the
        // screen.
        assertTrue(dontShow.isChecked());
        dontShow.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Phone.prefs().getBoolean("zone_note_shown_2014", true));
        dontShow.performClick();
        zoneNote.findViewById(R.id.close).performClick();
        assertTrue(Phone.prefs().getBoolean("zone_note_shown_2014", false));
        assertTrue(zoneNote.isFinishing());
    }

    @Test
    public void helpScreensAndLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // Without a language set, the plain English asset pages are loaded. The rate button opens
        // the app's own market page, and the blame button on the no-root page opens
        // NoRoot.BUG_LINK.
        assertEquals("file:///android_asset/about.html", page(about));
        about.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=ru.org.renralin.ClockSync",
                shadowOf(about).getNextStartedActivity().getDataString());
        assertEquals("file:///android_asset/faq.html", page(Robolectric.buildActivity(Faq.class).setup().get()));
        NoRoot noRoot = Robolectric.buildActivity(NoRoot.class).setup().get();
        assertEquals("file:///android_asset/noroot.html", page(noRoot));
        noRoot.findViewById(R.id.blame).performClick();
        assertEquals(NoRoot.BUG_LINK, shadowOf(noRoot).getNextStartedActivity().getDataString());

        Changes changes = Robolectric.buildActivity(Changes.class).setup().get();
        WebView web = (WebView) changes.findViewById(R.id.webkit);
        assertEquals("file:///android_asset/changes.html", page(changes));
        // The changes page routes links through its WebViewClient, so the test calls
        // shouldOverrideUrlLoading directly. A mailto link becomes an ACTION_SEND mail intent
        // whose subject is taken from the link's subject parameter.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "mailto:clocksync@example.org?subject=Hi");
        Intent mail = shadowOf(changes).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A link to a local asset page becomes an ACTION_HTML intent. When a screen is started
        // with that intent, it loads the URL placed in EXTRA_URL: here x.html replaces the default
        // faq page.
        client.shouldOverrideUrlLoading(web, "file:///android_asset/faq.html");
        Intent faq = shadowOf(changes).getNextStartedActivity();
        assertEquals(ClockSync.ACTION_HTML, faq.getAction());
        Faq faqScreen = Robolectric.buildActivity(Faq.class, faq.putExtra(ClockSync.EXTRA_URL, "file:///android_asset/x.html"))
                .setup().get();
        assertEquals("file:///android_asset/x.html", page(faqScreen));
        // Any other link, such as an https address, is handed to the system as ACTION_VIEW.
        client.shouldOverrideUrlLoading(web, "https://example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(changes).getNextStartedActivity().getAction());
    }

    @Test
    public void formats() {
        // Offsets are milliseconds shown as seconds with three decimals. A sign is added for
        // positive and negative values, but none for zero.
        assertEquals("+1.500", Helpers.formatOffset(1500));
        assertEquals("-0.250", Helpers.formatOffset(-250));
        assertEquals("0.000", Helpers.formatOffset(0));
        // Uptime is split into units only as far as they are non-zero from the top down, and
        // smaller units are kept once a larger one appears. For example, 90061250 ms is 86400000
        // (1 d) + 3600000 (1 hr) + 60000 (1 min) + 1250 ms, giving 1.250 sec. By the same rule,
        // 86400007 shows 0 hr 0 min 0.007 sec.
        assertEquals("1.050 sec", Helpers.formatUptime(1050));
        assertEquals("1 min 5.000 sec", Helpers.formatUptime(65000));
        assertEquals("1 d, 1 hr 1 min 1.250 sec", Helpers.formatUptime(90061250));
        assertEquals("1 d, 0 hr 0 min 0.007 sec", Helpers.formatUptime(86400007));
        assertNotNull(Helpers.makeMailIntent("mailto:a@b.c"));
    }
}
