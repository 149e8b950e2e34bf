/*
 * Static UI helpers with no state of their own. They open the date settings screen, web links,
 * store links and a mail composer. When the launch throws, each shows a dialog or toast instead of
 * crashing. The file also formats offsets, uptime, hours and two-digit numbers, and stretches a
 * dialog window to full size. getHour reads the 24-hour setting from the ClockSync singleton.
 */
package ru.org.renralin.ClockSync.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;

public class Helpers {
    /**
     * The app's own store page, first as a market scheme link and then as a web fallback used by
     * openClockSyncMarket.
     */
    private static final String MARKET_LINK = "market://details?id=ru.org.renralin.ClockSync";
    private static final String MARKET_BROWSER_LINK = "https://market.android.com/details?id=ru.org.renralin.ClockSync";
    private static final long SECONDS_IN_DAY = 24 * 60 * 60;
    private static final long SECONDS_IN_HOUR = 60 * 60;

    public static void showDateTimeSettings(final Context ctx) {
        try {
            // If no activity handles the date settings action, startActivity throws. The catch
            // then explains the problem in a dialog that can only be closed with its OK button.
            final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            ctx.startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(ctx)
                    .setMessage(R.string.no_time_settings).setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create().show();
        }
    }

    public static void openExternalUrl(final Context ctx, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, "Can't open URL: " + url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the market link first. If that start throws, the same intent is retried with
     * browserLink. The toast text is shown only when both attempts fail.
     */
    public static void openMarket(final Context ctx, final String link, final String browserLink, final String toast) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            // The existing intent is reused, so only its data URI changes between the two
            // attempts.
            i.setData(Uri.parse(browserLink));
            try {
                ctx.startActivity(i);
            } catch (Exception e2) {
                Toast.makeText(ctx, toast, Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }
    }

    /**
     * A mailto URL that cannot be parsed yields a null intent, so nothing starts and no toast
     * appears.
     */
    public static void openMailToUrl(final Context ctx, final String url) {
        try {
            final Intent intent = makeMailIntent(url);
            if (intent != null) {
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(ctx, "Can't start mail client", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses a mailto URL into a SEND intent carrying to, body, subject and cc. It returns null on
     * ParseException instead of throwing.
     */
    public static Intent makeMailIntent(final String url) {
        try {
            final MailTo mt = MailTo.parse(url);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            // The CC extra is set to null when the URL has no cc, rather than to an array holding
            // null.
            intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
            intent.setType("message/rfc822");
            return intent;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds are shown as seconds with three decimals and an explicit plus sign for positive
     * values. For example, 1500 gives "+1.500", -250 gives "-0.250", and 0 gives "0.000" with no
     * sign.
     */
    public static String formatOffset(final long offset) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        String tmp = String.format("%.3f", offset / 1000f);
        if (offset > 0) {
            tmp = "+" + tmp;
        }
        return tmp;
    }

    /**
     * In 24-hour mode this returns 0-23. Otherwise it returns 1-12; for example, 13:05 gives 1 and
     * 00:30 gives 12.
     */
    public static int getHour(final Calendar c) {
        int res;
        if (ClockSync.getInstance().isMilitaryTime()) {
            res = c.get(Calendar.HOUR_OF_DAY);
        } else {
            res = c.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at both midnight and noon, so both show as 12.
            if (res == 0) {
                res = 12;
            }
        }
        return res;
    }

    /**
     * Once a larger unit is nonzero, each smaller unit is shown even if zero. For example,
     * 90061250 ms gives "1 d, 1 hr 1 min 1.250 sec" and 65000 ms gives "1 min 5.000 sec".
     */
    public static String formatUptime(final long duration) {
        long millis = duration;
        // Splits the duration into whole seconds and leftover milliseconds. The next steps peel
        // off days, hours and minutes in the same way.
        long seconds = millis / 1000L;
        millis -= seconds * 1000L;

        long days = seconds / SECONDS_IN_DAY;
        seconds -= days * SECONDS_IN_DAY;

        final long hours = seconds / SECONDS_IN_HOUR;
        seconds -= hours * SECONDS_IN_HOUR;

        final long mins = seconds / 60;
        seconds -= mins * 60;

        final StringBuilder sb = new StringBuilder();
        // Each larger unit that is nonzero forces every smaller unit to be printed.
        if (days > 0) {
            sb.append(days).append(" d, ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append(" hr ");
        }
        if (days > 0 || hours > 0 || mins > 0) {
            sb.append(mins).append(" min ");
        }
        // Seconds always appear, with milliseconds zero-padded to three digits, so 5 ms gives
        // "0.005 sec".
        return sb.append(seconds).append('.').append(String.format("%03d", millis)).append(" sec").toString();
    }

    /**
     * Adds a leading zero to values up to 9, so 7 gives "07" and 12 gives "12".
     */
    public static String pad(final long c) {
        return c > 9 ? String.valueOf(c) : "0" + c;
    }

    public static void openClockSyncMarket(final Activity parent) {
        openMarket(parent, MARKET_LINK, MARKET_BROWSER_LINK, "Can't open URL: " + MARKET_BROWSER_LINK);
    }

    /**
     * Makes the window fill its parent in both directions.
     */
    public static void maximizeDialogWindow(final Window window) {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps every other layout setting as it was.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
