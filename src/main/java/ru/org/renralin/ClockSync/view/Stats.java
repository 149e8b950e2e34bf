/*
 * Shows sync statistics read from the default shared preferences: when the stats started, the time
 * and status of the last attempt, the total correction, the sync count and the average drift per
 * day. onCreate wires the close and reset buttons and fills the fields once through updateValues.
 * updateValues runs again after a confirmed reset so the screen shows the cleared values.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ocpsoft.pretty.time.PrettyTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.Helpers;

public class Stats extends Activity {

	/**
	 * Date format for displaying date of latest sync, etc.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm:ss", Locale.US);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView; the returned flag says whether the left-icon
		// feature was granted, and the icon is set only when it was.
		boolean has_title = requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.stats);
		if (has_title)
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_dialog_info);
		setTitle(R.string.log);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.log_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset needs confirmation: Yes clears the stats through ClockSync and redraws,
				// while No or cancelling the dialog leaves everything as it was.
				AlertDialog reset_dialog = new AlertDialog.Builder(Stats.this)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.reset_stats_warning)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ClockSync.getInstance().resetStats();
							updateValues();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create();
				reset_dialog.show();
			}
		});
		updateValues();
	}

/**
	 * Sets status field values according to current stats
	 */
	private void updateValues() {
		final TextView status = (TextView)findViewById(R.id.last_status);
		TextView when = (TextView)findViewById(R.id.last_tried);
		TextView when_pretty = (TextView)findViewById(R.id.last_tried_pretty);
		TextView offset = (TextView)findViewById(R.id.total_offset);
		TextView count = (TextView)findViewById(R.id.sync_count);
		TextView drift = (TextView)findViewById(R.id.average_drift);
		TextView since = (TextView)findViewById(R.id.stats_since);
		TextView since_pretty = (TextView)findViewById(R.id.stats_since_pretty);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long sinceDate = settings.getLong("reset_date",0);
		// A zero reset_date means no start point is stored, so the current time is shown and
		// ClockSync is asked to record a reset date.
		if(sinceDate==0){
			sinceDate = System.currentTimeMillis();
			//If reset date is undefined 
			//we suppose that app just have been installed
			ClockSync.getInstance().updateResetDate();
		}
		since.setText(dateFormat.format(new Date(sinceDate)));
		long timePassed = System.currentTimeMillis() - sinceDate;
		// The reference date given to PrettyTime is the elapsed span in milliseconds, not an
		// absolute time; Main.ZERO_DATE is formatted relative to it.
		PrettyTime sincePt = new PrettyTime(new Date(timePassed),Locale.getDefault());
		since_pretty.setText(sincePt.format(Main.ZERO_DATE));
		long lastTried = settings.getLong("last_tried", 0);
		// A zero last_tried means no attempt was recorded, so the never text is shown and the
		// relative-time line is hidden.
		if (lastTried == 0) {
			when.setText(getString(R.string.never));
			when_pretty.setVisibility(View.GONE);
		} else {
			when.setText(dateFormat.format(new Date(lastTried)));
			when_pretty.setVisibility(View.VISIBLE);
			PrettyTime pt = new PrettyTime(new Date(System.currentTimeMillis()
					- lastTried), Locale.getDefault());
			when_pretty.setText(pt.format(Main.ZERO_DATE));
		}
		offset.setText(Helpers.formatUptime(settings
				.getLong("total_corrected", 0)));
		long totalDrift = settings.getLong("drift", 0);
		// Average drift is the stored drift divided by elapsed days; for example, a drift of 3000
		// over 2.0 days gives 1500. When the reset date was just created, elapsed time is about
		// zero, and the guard keeps the average at 0 instead of dividing by zero.
		double daysSinceStatsStarted = timePassed / (double) ClockSync.ONE_DAY;
		long averageDrift = 0;
		if (daysSinceStatsStarted > 0) {
			averageDrift = (long) (totalDrift / daysSinceStatsStarted);
		}
		drift.setText(String.format(getString(R.string.log_drift_sec),
				Helpers.formatOffset(averageDrift)));
		count.setText(String.valueOf(settings.getLong("sync_count", 0)));
		status.setText(settings.getString("last_status", getString(R.string.log_none)));		
	}

}
