/*
 * Shows two clocks side by side: the device clock and a network clock, which is device time minus
 * an offset kept in the ClockSync singleton. A self-rescheduling Runnable redraws both near each
 * second boundary. Tapping the offset area fetches a new offset on a background task. Tapping the
 * system area sets the device clock, or starts an assisted adjustment through the date settings
 * when the "rootless" preference is on. The singleton also carries the last sync time and change
 * flags for theme, time zone and 12/24-hour mode, which this screen reads on each tick or on
 * resume, while busy, synchronizing and setLayoutClickable stop a second task from starting while
 * one is running.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ocpsoft.pretty.time.PrettyTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.SyncAssistService;
import ru.org.renralin.ClockSync.themes.Theme;
import ru.org.renralin.ClockSync.themes.ThemeManager;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;

public class Main extends Activity {

	/**
	 * Menu item ids that populateMenu assigns and handleMenuChoice matches against getItemId; they
	 * only need to differ from each other.
	 */
	private static final int UPDATE_MENU = 2;
	private static final int SYNC_MENU = 3;
	private static final int PREF_MENU = 4;

	/**
	 * Created with the activity on the UI thread, so updateTimeTask runs on that thread and may
	 * touch views directly.
	 */
	private final Handler timeHandler = new Handler();
	private PrettyTime prettyTime;
	private boolean vibrate;
	/**
	 * now tracks device time and atomic tracks device time minus the offset; createCalendars
	 * rebuilds both so they pick up a new default time zone.
	 */
	private Calendar now, atomic;
	/**
	 * Set by the short-tap listeners before they start work and cleared when the task finishes or
	 * is skipped, so repeated taps do not stack tasks.
	 */
	private boolean busy;
	/**
	 * True from SynchronizeTask.onPreExecute until its onPostExecute; onResume skips its automatic
	 * offset refresh while it is set.
	 */
	private boolean synchronizing;
	/**
	 * Makes the next tick redo AM/PM visibility and width once; onStart sets it because the
	 * 12/24-hour setting may have changed while the screen was hidden.
	 */
	private boolean amPmChanged;
	private boolean displayDate = true;
	private TextView systemMinute, atomicMinute;
	private TextView systemHour, atomicHour;
	private TextView systemSecond, atomicSecond;
	private TextView systemAmPm, atomicAmPm;
	private TextView date, offset;
	/**
	 * Each old* field holds the last value written to its view; -1 matches no real hour, minute,
	 * second or AM_PM value, so the first tick writes every view, and later ticks set only the
	 * texts that changed.
	 */
	private int oldSysMinute = -1, oldAtMinute = -1;
	private int oldSysHour = -1, oldAtHour = -1;
	private int oldSysSecond = -1, oldAtSecond = -1;
	private int oldSysAmPm = -1, oldAtAmPm = -1;
	/**
	 * Both start null, so the first equals check in updateDateLastSync fails and both texts are
	 * written.
	 */
	private String oldInfoString, oldTitleString;
	private TextView offsetTitle, systemTitle, dateTitle, atomicTitle;
	private View offsetLayout, systemLayout;
	/**
	 * Fixed US locale, so day and month names stay English whatever the device language is.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
	/**
	 * The epoch, formatted by prettyTime against a shifted reference to produce "time since last
	 * sync" text.
	 */
	public static final Date ZERO_DATE = new Date(0);
	/**
	 * Starts one below the "unknown" sentinel NOT_AVAILABLE, so the first updateOffsetValue call
	 * always writes the offset text, even when the offset is unknown.
	 */
	private long lastOffset = ClockSync.NOT_AVAILABLE - 1;
	/**
	 * Starts false, matching the normal colors applyTheme sets, so fadeAtomicTime repaints only
	 * when the faded state really changes.
	 */
	private boolean oldFade;

    /**
     * Vibrates a short double pulse, if vibration is turned on
     */
    private void vibrateSynchronized() {
		if (vibrate) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Values alternate wait and buzz times in ms: start at once, buzz 50, pause 100, buzz
            // 50; repeat index -1 plays the pattern once.
            long[] pattern = {0, 50, 100, 50};
            v.vibrate(pattern, -1);
		}
	}

    /**
     * One 30 ms buzz used as touch feedback by the listeners; silent when the vibrate preference
     * is off.
     */
    private void vibrateTap() {
        if (vibrate) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] pattern = {0, 30};
            v.vibrate(pattern, -1);
        }
    }

    /**
     * Fills the bottom caption with today's date or with the time since the last sync, chosen by
     * displayDate, and writes each view only when its text changed.
     */
    private void updateDateLastSync() {
		String titleString;
		String infoString;
		if (displayDate) {
			titleString = getString(R.string.date);
			infoString = dateFormat.format(new Date());
		} else {
			titleString = getString(R.string.last_sync);
			long lastSync = ClockSync.getInstance().getLastSync();
			dateTitle.setText(titleString);
			// Zero means no sync has been recorded.
			if (lastSync == 0) {
					infoString = getString(R.string.never);
			} else {
				// Example: if the last sync was five minutes ago, the reference lands five minutes
				// after the epoch, so formatting the epoch against it reads as five minutes ago.
				prettyTime.setReference(new Date(System.currentTimeMillis() - lastSync));
				infoString = prettyTime.format(ZERO_DATE);
			}
		}
		if (!titleString.equals(oldTitleString)) {
			dateTitle.setText(titleString);
		}
		if (!infoString.equals(oldInfoString))
			date.setText(infoString);
		oldInfoString = infoString;
		oldTitleString = titleString;
	}

	/**
	 * Shows the offset held by ClockSync only when it differs from the value last shown; an
	 * unknown offset shows as a greyed 0.000, and un-greying is left to UpdateOffsetTask.
	 */
	private void updateOffsetValue() {
        long offsetMillis = ClockSync.getInstance().getOffset();
        if (lastOffset != offsetMillis) {
		if (offsetMillis != ClockSync.NOT_AVAILABLE) {
			String offsetString = Helpers.formatOffset(offsetMillis);
			offset.setText(offsetString);
		} else {
			offset.setText("0.000");
            fadeOffset(true);
        }
        }
        // The tick reads lastOffset right after this call to derive the network time, so it must
        // be updated on every call.
        lastOffset = offsetMillis;
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Rereads the 12/24-hour setting, and amPmChanged makes the next tick apply it to the
        // AM/PM views.
        ClockSync.getInstance().updateMilitaryTime();
        amPmChanged = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
		ClockSync cs = ClockSync.getInstance();
        // The flag lives in the singleton; it is cleared after applying so the theme is redrawn
        // once per change.
        if (cs.isThemeChanged()) {
        	applyTheme();
			cs.setThemeChanged(false);
        }
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		vibrate = prefs.getBoolean("vibrate", true);
		displayDate = prefs.getBoolean("display_date", true);
		// Keeps the "ago" wording in the current system language.
		prettyTime.setLocale(Locale.getDefault());
		setKeepScreenOn(prefs.getBoolean("keep_on", false));
		// Removing before posting ensures that a resume never leaves two copies of the tick
		// queued.
		timeHandler.removeCallbacks(updateTimeTask);
        timeHandler.post(updateTimeTask);
        // Skipped while a clock set is running; otherwise the offset is refreshed when ClockSync
        // reports it is due.
        if (!synchronizing)
            if (ClockSync.getInstance().shouldUpdate())
                updateOffsetInBackground(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ticks stop while the screen is hidden; onResume starts them again.
        timeHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * One tick: refreshes offset and caption, derives both clocks, writes changed fields and
     * reposts itself.
     */
    private final Runnable updateTimeTask = new Runnable() {

		public void run() {
			ClockSync cs = ClockSync.getInstance();
			if (cs.isTimeZoneChanged()) {
				createCalendars();
				cs.setTimeZoneChanged(false);
			}
			// These run first because atomic is derived from lastOffset, which updateOffsetValue
			// sets.
			updateOffsetValue();
			updateDateLastSync();
			long currentTime = System.currentTimeMillis();
			now.setTimeInMillis(currentTime);
            // With no offset known, the network clock shows 00:00:00 of today in the faded color.
            if (lastOffset == ClockSync.NOT_AVAILABLE) {
                atomic.set(now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH),
                        0,
                        0,
                        0);
                fadeAtomicTime(true);
            }
            else {
                fadeAtomicTime(false);
                // Example: device 12:00:05.300 with an offset of 2,500 ms gives 12:00:02.800; a
                // positive offset means the device runs ahead.
                atomic.setTimeInMillis(currentTime - lastOffset);
			}

			int sysMinute, sysHour, sysSecond, atMinute, atHour, atSecond, sysAmPm, atAmPm;

			sysHour = Helpers.getHour(now);
			atHour = Helpers.getHour(atomic);

			if (cs.isMilitaryTime()) {
				if (amPmChanged) {
					systemAmPm.setVisibility(View.INVISIBLE);
					atomicAmPm.setVisibility(View.INVISIBLE);
					// The measured width is saved before setWidth(0) collapses it so the 12-hour
					// branch can restore it; a zero width, as before first layout, is not saved.
					int width = atomicAmPm.getWidth();
					if (width != 0)
						cs.setAmPmWidth(width);
					atomicAmPm.setWidth(0);
					systemAmPm.setWidth(0);
					amPmChanged = false;
				}
			} else {
				if (amPmChanged) {
					systemAmPm.setVisibility(View.VISIBLE);
					atomicAmPm.setVisibility(View.VISIBLE);
					int width = cs.getAmPmWidth();
					if (width != 0) {
						atomicAmPm.setMaxWidth(width);
						systemAmPm.setMaxWidth(width);
					}
					amPmChanged = false;
				}

				// AM/PM values are read only in 12-hour mode, so their old* fields stay unchanged
				// in 24-hour mode.
				sysAmPm = now.get(Calendar.AM_PM);
				if (oldSysAmPm != sysAmPm) {
					if (sysAmPm == Calendar.AM)
						systemAmPm.setText(ClockSync.AM);
					else
						systemAmPm.setText(ClockSync.PM);
				}
				atAmPm = atomic.get(Calendar.AM_PM);
				if (oldAtAmPm != atAmPm) {
					if (atAmPm == Calendar.AM)
						atomicAmPm.setText(ClockSync.AM);
					else
						atomicAmPm.setText(ClockSync.PM);
				}
				oldSysAmPm = sysAmPm;
				oldAtAmPm = atAmPm;
			}
			if (oldSysHour != sysHour)
				systemHour.setText(Helpers.pad(sysHour));
			if (oldAtHour != atHour)
				atomicHour.setText(Helpers.pad(atHour));

			sysMinute = now.get(Calendar.MINUTE);
			atMinute = atomic.get(Calendar.MINUTE);
			
			if (oldSysMinute != sysMinute)
				systemMinute.setText(Helpers.pad(sysMinute));
			if (oldAtMinute != atMinute)
				atomicMinute.setText(Helpers.pad(atMinute));

			sysSecond = now.get(Calendar.SECOND);
			atSecond = atomic.get(Calendar.SECOND);
			
			if (oldSysSecond != sysSecond)
				systemSecond.setText(Helpers.pad(sysSecond));
			if (oldAtSecond != atSecond)
				atomicSecond.setText(Helpers.pad(atSecond));
			
			oldSysHour = sysHour;
			oldAtHour = atHour;
			oldSysMinute = sysMinute;
			oldAtMinute = atMinute;
			oldSysSecond = sysSecond;
			oldAtSecond = atSecond;
			
			// Waits until the next second boundary of whichever clock is nearer to it; with
			// milliseconds 0..999 the delay is 1..1000 ms. Example: network ms 800, device ms 300
			// gives 200 ms, and the next tick then aims at the device boundary.
			int nextSecondStart = 1000 - Math.max(atomic.get(Calendar.MILLISECOND), now.get(Calendar.MILLISECOND));
			timeHandler.postDelayed(this, nextSecondStart);
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ClockSync cs = ClockSync.getInstance();
        // Clears the recorded last update time and registers this activity with the singleton.
        cs.setLastUpdate(ClockSync.NOT_AVAILABLE);
        cs.setMainActivity(this);
		// Calendars and prettyTime must exist before onResume and the first tick use them.
		createCalendars();
		setContentView(R.layout.main);
		// Runs after setContentView because it looks up views by id.
		applyTheme();
		View atomicLayout = findViewById(R.id.layout_atomic);
		offsetLayout = findViewById(R.id.layout_offset);
		systemLayout = findViewById(R.id.layout_system);
		systemHour = (TextView) findViewById(R.id.s_hour);
		systemMinute = (TextView) findViewById(R.id.s_minute);
		systemSecond = (TextView) findViewById(R.id.s_second);
		atomicHour = (TextView) findViewById(R.id.a_hour);
		atomicMinute = (TextView) findViewById(R.id.a_minute);
		atomicSecond = (TextView) findViewById(R.id.a_second);
		systemAmPm = (TextView) findViewById(R.id.am_pm_system);
		atomicAmPm = (TextView) findViewById(R.id.am_pm_atomic);
		offset = (TextView) findViewById(R.id.offset);
		date = (TextView) findViewById(R.id.date);
		atomicTitle = (TextView) findViewById(R.id.lbl_atomic);
		offsetTitle = (TextView) findViewById(R.id.lbl_offset);
		systemTitle = (TextView) findViewById(R.id.lbl_system);
		dateTitle = (TextView) findViewById(R.id.lbl_date);

		View.OnClickListener detailsListener = new View.OnClickListener() {
			public void onClick(View view) {
				vibrateTap();
				startActivity(new Intent(getApplicationContext(), NtpDetails.class));
			}
		};

		setHandler(new View[] { atomicLayout, atomicTitle }, detailsListener, null);

		View.OnClickListener updateListener = new View.OnClickListener() {
			public void onClick(View view) {
                // Only the short tap checks busy; the long tap always starts a precise request.
                if (!busy) {
                    busy = true;
                    vibrateTap();
                    updateOffsetInBackground(false);
                }
			}
		};

		View.OnLongClickListener longUpdate = new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				vibrateTap();
				updateOffsetInBackground(true);
				return true;
			}
		};

		setHandler(new View[] { offsetLayout, offsetTitle }, updateListener, longUpdate);

		View.OnClickListener synchronizeListener = new View.OnClickListener() {
			public void onClick(View view) {
                if (!busy) {
                    busy = true;
					vibrateTap();
                    synchronizeTimeInBackground(false);
                }
			}
		};

		View.OnLongClickListener longSync = new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				vibrateTap();
				synchronizeTimeInBackground(true);
				return true;
			}
		};

		setHandler(new View[] { systemLayout, systemTitle }, synchronizeListener, longSync);

		View.OnClickListener dateListener = new View.OnClickListener() {
			public void onClick(View view) {
				// The toggled choice is saved and read back in onResume.
				displayDate = !displayDate;
				updateDateLastSync();
				PreferenceManager.getDefaultSharedPreferences(Main.this).
						edit().putBoolean("display_date", displayDate).commit();
				vibrateTap();
			}
		};

        View.OnLongClickListener longDate = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
            	vibrateTap();
                startActivity(new Intent(getApplicationContext(), Stats.class));
                return true;
            }
        };

		setHandler(new View[] { date, dateTitle }, dateListener, longDate);
		// Widens the four captions to the widest one so they line up; widths read 0 before layout,
		// so the listener stays until a nonzero width is seen, then removes itself and shows the
		// change notes once.
		final ViewTreeObserver vto = findViewById(R.id.root).getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				TextView[] elements = new TextView[] { atomicTitle, systemTitle, offsetTitle, dateTitle };
				int width = 0;
				for (TextView element : elements)  {
					int w = element.getWidth();
					if (w > width)
						width = w;
				}
				if (width > 0) {
					for (TextView element : elements)  
						element.setWidth(width);
						
						ViewTreeObserver obs = date.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					
						showWhatsNew();
					}
				return true;
			}
		});
		
		// A recreated screen (after a rotation, say) keeps its intent, which was handled already.
		if (savedInstanceState == null)
			processIntents();
	}

	/**
	 * Calendar.getInstance uses the default time zone and locale at the moment of the call.
	 */
	private void createCalendars() {
		now = Calendar.getInstance();
		atomic = Calendar.getInstance();
		prettyTime = new PrettyTime();
	}

	private void processIntents() {
		// Opens the time zone note one second after the screen starts.
		if (ClockSync.ACTION_TZ.equals(getIntent().getAction())) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startActivity(new Intent(Main.this, ZoneNote.class));
				}
			}, 1000);
		}

		if (ClockSync.ACTION_ADJUST.equals(getIntent().getAction()))
			startAssistedAdjust();
		// Stops the sound and the assist service; when EXTRA_TIME_SET is present, counts now as a
		// sync and shows a toast with the current offset.
		if (ClockSync.ACTION_STOP.equals(getIntent().getAction())) {
			ClockSync.getInstance().abortSound();
			stopService(new Intent(this, SyncAssistService.class));
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.get(ClockSync.EXTRA_TIME_SET) != null) {
					ClockSync.getInstance().updateLastSync(System.currentTimeMillis());
		    		vibrateSynchronized();
		    		View view = SyncAssistService.makeToastView(this);
		    		TextView toastText = (TextView) view.findViewById(R.id.text);
		    		String text = String.format(getString(R.string.time_set_hint), Helpers
		    				.formatOffset(ClockSync.getInstance().getOffset()));
	                Toast t = new Toast(this);
	               	toastText.setText(text);
	    			t.setDuration(Toast.LENGTH_LONG);
	    			t.setView(view);
	    			t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 5);
				    t.show();
				}
			}
	
			}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent inside processIntents return this new intent.
		setIntent(intent);
		processIntents();
	}

	private void startAssistedAdjust() {
		long o = ClockSync.getInstance().getOffset();
		// Assisted adjustment is only worth it when seconds are reset on set, the offset is
		// unknown, or the clock is more than half a minute off. Otherwise a hint is shown.
		if (ClockSync.getInstance().resetsSeconds() || 
				(o == ClockSync.NOT_AVAILABLE || Math.abs(o) > ClockSync.HALF_MINUTE)) {
			ClockSync.getInstance().abortSound();
			// Sets the time zone off the UI thread; its result is ignored.
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					return Utils.setTimeZone(Main.this);
				}
			}.execute();
			// Stopping first makes the service start fresh.
			stopService(new Intent(this, SyncAssistService.class));
			startService(new Intent(this, SyncAssistService.class));
			// Opens the system date and time settings one second later.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Helpers.showDateTimeSettings(Main.this);
				}
			}, 1000);
		} else {
			Toast.makeText(this, R.string.small_offset, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Recolors the background, captions, rulers and time texts from the current theme; views not
	 * found are skipped.
	 */
	private void applyTheme() {
		Theme t = ThemeManager.getTheme();

		GradientDrawable back = (GradientDrawable) getResources().getDrawable(R.drawable.view_background);
		back.setColor(getResources().getColor(t.getViewBackground()));
		findViewById(R.id.root).setBackgroundDrawable(back);

		GradientDrawable dr = (GradientDrawable) getResources().getDrawable(R.drawable.text_background);
		dr.setColor(getResources().getColor(t.getCaptionBackground()));
		int[] caption_ids = new int[] {
			R.id.lbl_atomic, R.id.lbl_system, R.id.lbl_offset, R.id.lbl_date
		};
		for (int id : caption_ids) {
			TextView caption = (TextView) findViewById(id);
			if (caption != null) {
				caption.setBackgroundDrawable(dr);
				caption.setTextColor(getResources().getColor(t.getCaptionForeground()));
			}
		}

		int[] hr_ids = new int[] {
				R.id.hr0,
				R.id.hr1,
				R.id.hr2,
				R.id.hr3,
				R.id.hr4
		};

		int r1 = getResources().getColor(t.getRulerFirst());
		int r2 = getResources().getColor(t.getRulerSecond());
		for (int id : hr_ids) {
			LinearLayout hr = ((LinearLayout) findViewById(id));
			if (hr != null) {
				// Each ruler layout is expected to hold two children, colored with the first and
				// second ruler colors.
				hr.getChildAt(0).setBackgroundColor(r1);
				hr.getChildAt(1).setBackgroundColor(r2);
			}
		}

		int[] text_ids = new int[] {
				R.id.a_hour,
				R.id.a_minute,
				R.id.a_second,
				R.id.am_pm_atomic,
				R.id.a_sep1,
				R.id.a_sep2,
				R.id.s_hour,
				R.id.s_second,
				R.id.s_minute,
				R.id.am_pm_system,
				R.id.s_sep1,
				R.id.s_sep2,
				R.id.offset,
				R.id.date,
		};

		int text = getResources().getColor(t.getTimeForeground());
		for (int id : text_ids) {
			TextView txt = ((TextView) findViewById(id));
			if (txt != null)
				txt.setTextColor(text);
		}
	}

	/**
	 * Compares the stored version, or "1.0.0" when none is stored, with the running one; on a
	 * mismatch it stores the new version and opens Changes after one second, so the notes show
	 * once per version.
	 */
	private void showWhatsNew() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedVersion = prefs.getString("version", "1.0.0");
		String currentVersion = ClockSync.getInstance().getVersionName();
		if (!savedVersion.equals(currentVersion)) {
			prefs.edit().putString("version", currentVersion).commit();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startActivity(new Intent(Main.this, Changes.class));
				}
			}, 1000);
		}
	}

	/**
	 * Disabling the offset and system areas blocks taps while a task runs; handleMenuChoice reads
	 * offsetLayout.isClickable as the "no task running" test.
	 */
	private void setLayoutClickable(boolean b) {
		offsetLayout.setClickable(b);
		systemLayout.setClickable(b);
		systemTitle.setClickable(b);
		offsetTitle.setClickable(b);
	}

	private void fadeSystemTime(boolean fade) {
		Theme t = ThemeManager.getTheme();
		int color;
		if (fade)
			color = getResources().getColor(t.getTimeDisabledForeground());
		else
			color = getResources().getColor(t.getTimeForeground());
		systemAmPm.setTextColor(color);
		systemHour.setTextColor(color);
		systemMinute.setTextColor(color);
		systemSecond.setTextColor(color);
		((TextView) findViewById(R.id.s_sep1)).setTextColor(color);
		((TextView) findViewById(R.id.s_sep2)).setTextColor(color);
	}

	/**
	 * Repaints only when the faded state differs from oldFade, which saves setting six colors on
	 * every tick.
	 */
	private void fadeAtomicTime(boolean fade) {
        if (oldFade != fade) {
		oldFade = fade;
		Theme t = ThemeManager.getTheme();
		int color;
		if (fade)
			color = getResources().getColor(t.getTimeDisabledForeground());
		else
			color = getResources().getColor(t.getTimeForeground());
		atomicAmPm.setTextColor(color);
		atomicHour.setTextColor(color);
		atomicMinute.setTextColor(color);
		atomicSecond.setTextColor(color);
		((TextView) findViewById(R.id.a_sep1)).setTextColor(color);
		((TextView) findViewById(R.id.a_sep2)).setTextColor(color);
        }
	}

	private void fadeOffset(boolean fade) {
		int color;
		if (fade)
			color = getResources().getColor(ThemeManager.getTheme().getTimeDisabledForeground());
		else
			color = getResources().getColor(ThemeManager.getTheme().getTimeForeground());
		offset.setTextColor(color);
	}

	public void setKeepScreenOn(boolean keepOn) {
		if (keepOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * A null long-click listener leaves any existing long-click listener on the view in place.
	 */
	private static void setHandler(View[] views, View.OnClickListener l, View.OnLongClickListener ll) {
		for (View view : views) {
			view.setClickable(true);
			view.setOnClickListener(l);
			if (ll != null)
				view.setOnLongClickListener(ll);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return (super.onCreateOptionsMenu(menu));
	}

	private static void populateMenu(Menu menu) {
		menu.add(Menu.NONE, UPDATE_MENU, Menu.NONE, R.string.update_time).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, SYNC_MENU, Menu.NONE, R.string.synchronize).setIcon(R.drawable.ic_menu_sync);
		menu.add(Menu.NONE, PREF_MENU, Menu.NONE, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return (handleMenuChoice(item) || super.onOptionsItemSelected(item));
	}

	/**
	 * Update and sync are ignored while a task runs; a false result lets the superclass handle the
	 * item.
	 */
	private boolean handleMenuChoice(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case PREF_MENU:
			startActivity(new Intent(this, EditPreferences.class));
			result = true;
			break;
		case UPDATE_MENU: 
			if (offsetLayout.isClickable()) {
				updateOffsetInBackground(false); 
				result = true;
			}
			break;
		case SYNC_MENU: 
			if (offsetLayout.isClickable()) {
				synchronizeTimeInBackground(false); 
				result = true;
			}
			break;
		}
		return result;
	}

	/**
	 * Without a network the offset becomes unknown at once and busy is cleared, so the next tick
	 * shows the faded network clock; precise selects the long-press request mode.
	 */
	private void updateOffsetInBackground(boolean precise) {
		if (NtpHelpers.networkNotAvailable(this)) {
            ClockSync.getInstance().setOffset(ClockSync.NOT_AVAILABLE);
			busy = false;
		} else {
			new UpdateOffsetTask().execute(precise);
		}
	}

	/**
	 * Disables and greys the controls before the request, stores a new offset in the singleton
	 * from the worker thread, then re-enables them, shows a toast on failure, and un-greys the
	 * offset only when one is known.
	 */
	private class UpdateOffsetTask extends AsyncTask<Boolean, Void, NtpHelpers.SyncResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLayoutClickable(false);
            fadeOffset(true);
		}

		@Override
		protected void onPostExecute(NtpHelpers.SyncResult result) {
			super.onPostExecute(result);
			setLayoutClickable(true);
			busy = false;
			switch (result) {
			case NETWORK_PROBLEM:
				Toast.makeText(Main.this, R.string.res_network_problem, Toast.LENGTH_LONG).show();
				break;
			case OFFSET_UPDATED:
                updateOffsetValue();
				break;
			}
            if (ClockSync.getInstance().getOffset() != ClockSync.NOT_AVAILABLE)
                fadeOffset(false);
            }

        @Override
        protected NtpHelpers.SyncResult doInBackground(Boolean... params) {
            // A NOT_AVAILABLE result means no offset could be obtained.
            long ntpOffset = NtpHelpers.getNtpOffset(1, params[0]);
            NtpHelpers.SyncResult result;
            if (ntpOffset == ClockSync.NOT_AVAILABLE)
                result = NtpHelpers.SyncResult.NETWORK_PROBLEM;
            else {
                ClockSync.getInstance().setOffset(ntpOffset);
				result = NtpHelpers.SyncResult.OFFSET_UPDATED;
			}
			return result;
		}
    }

	public void synchronizeTimeInBackground(boolean precise) {
		// With the "rootless" preference on, the clock is set by assisted adjustment instead of by
		// this task.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rootless", false)) {
			startAssistedAdjust();
			busy = false;
		} else
			new SynchronizeTask().execute(precise);
	}

	/**
	 * Sets the device clock on a worker thread with the controls disabled and the system clock
	 * faded; each result gets its own message.
	 */
	private class SynchronizeTask extends AsyncTask<Boolean, Void, NtpHelpers.SyncResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			synchronizing = true;
			setLayoutClickable(false);
			fadeSystemTime(true);
		}

		@Override
		protected void onPostExecute(NtpHelpers.SyncResult result) {
			super.onPostExecute(result);
			switch (result) {
			case NETWORK_PROBLEM:
				Toast.makeText(Main.this, R.string.res_network_problem, Toast.LENGTH_LONG).show();
				break;
			case SU_PROBLEM:
                Log.e(ClockSync.TAG, "superuser problem");
                startActivity(new Intent(getApplicationContext(), NoRoot.class));
				break;
			case CHMOD_PROBLEM:
				Toast.makeText(Main.this, R.string.chmod_problem, Toast.LENGTH_LONG).show();
				break;
			case SETTIME_PROBLEM:
				Toast.makeText(Main.this, R.string.settime_problem, Toast.LENGTH_LONG).show();
				break;
			case CLOCK_SYNCHRONIZED:
                ClockSync cs = ClockSync.getInstance();
                long ntpOffset = cs.getOffset();
				cs.updateStats(ntpOffset);
				// The clock now matches network time, so the offset becomes zero. Example: a 1,250
				// ms offset is recorded in the stats and shown in the toast, then both clocks show
				// the same time.
				cs.setOffset(0);
				updateOffsetValue();
				updateDateLastSync();
				String sync = String.format(getString(R.string.res_synchronized),
						Helpers.formatOffset(ntpOffset));
				Toast.makeText(Main.this, sync, Toast.LENGTH_SHORT).show();
				vibrateSynchronized();
				break;
			}
			// Cleanup runs for every result, so the controls never stay disabled after a failure.
			setLayoutClickable(true);
			fadeSystemTime(false);
			busy = false;
			synchronizing = false;
		}

		@Override
		protected NtpHelpers.SyncResult doInBackground(Boolean... params) {
			return NtpHelpers.synchronizeTime(Main.this, 1, params[0]);
		}
	}
}
