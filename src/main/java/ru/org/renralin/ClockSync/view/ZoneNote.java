/*
 * Shows a bundled HTML note about the zone database in a WebView, with a checkbox whose state is
 * saved as zone_note_shown_2014. Unchecking the box asks for confirmation first. Checking it, the
 * close button and the back key all save the state, and a toast appears if the save fails.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.DatabaseDisabler;
import ru.org.renralin.ClockSync.utils.Helpers;

/**
 * Implements window with zone database notes
 */
public class ZoneNote extends Activity {

	public static final String ZONE_HTML = "file:///android_asset/tz_ru.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hasTitle = requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.zone);
		if (hasTitle)
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.icon);
		findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						close();
					}
				});
		final CheckBox cb = (CheckBox) findViewById(R.id.dont_show);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only unchecking is confirmed, and the dialog can't be dismissed without a
				// choice. Yes keeps the box clear and No ticks it again, and each saves the final
				// state.
				if (!cb.isChecked()) {
					AlertDialog dialog = new AlertDialog.Builder(ZoneNote.this)
							.setMessage(R.string.note_warning).setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.note_title)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											cb.setChecked(false);
											saveState();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											cb.setChecked(true);
											saveState();
										}
									}).create();
					dialog.show();
				} else {
					saveState();
				}
			}
		});
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing stored, the box starts checked.
		cb.setChecked(settings.getBoolean("zone_note_shown_2014", true));
		WebView view = (WebView) findViewById(R.id.webkit);
		//Disable the WebView's Database API
		DatabaseDisabler.disableDatabase(view);
		// Colour 0 is fully transparent, so the page is drawn over the window background.
		view.setBackgroundColor(0);
		view.loadUrl(ZONE_HTML);
		Helpers.maximizeDialogWindow(getWindow());
	}

	private void close() {
		saveState();
		finish();
	}

	private void saveState() {
		CheckBox cb = (CheckBox) findViewById(R.id.dont_show);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously and returns false when the write fails, which triggers the
		// toast.
		if (!settings.edit().putBoolean("zone_note_shown_2014", cb.isChecked()).commit())
			Toast.makeText(this, getString(R.string.note_save_failed),
					Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close so the checkbox state is saved before finishing; other keys keep
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
