/*
 * Shows a root-required dialog with a localized explanation page and three buttons: close, open an
 * external issue link, or switch to assisted mode. Assisted mode writes a fixed set of
 * preferences, schedules a synchronization through NtpHelpers, shows a toast and closes the
 * dialog.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.DatabaseDisabler;
import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;

/**
 * "Root required" dialog.
 */
public class NoRoot extends Activity {

	public static final String NOROOT_HTML = "file:///android_asset/noroot.html";

	public static final String BUG_LINK= "http://code.google.com/p/android/issues/detail?id=4581";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, which Android requires for window features; the flag
		// decides whether the info icon is set.
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.noroot);

		if (customTitleSupported) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		}

		setTitle(R.string.root_required);

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.blame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helpers.openExternalUrl(NoRoot.this, BUG_LINK);
			}
		});

		findViewById(R.id.assisted_mode).setOnClickListener(new View.OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NoRoot.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("rootless", true);
				editor.putBoolean("show_notification", true);
				editor.putBoolean("auto_sync", true);
				// This flag follows the platform check, so it is stored as true only when
				// ClockSync.isIcsOrLater is true on this device.
				editor.putBoolean("resets_seconds", ClockSync.isIcsOrLater);
				// Stored as a string, not a number, so whatever reads off_threshold must parse it;
				// every other value written here is a boolean.
				editor.putString("off_threshold", "60");
				// commit writes synchronously, so all five settings are saved before
				// scheduleSynchronization runs on the next line.
				editor.commit();
				NtpHelpers.scheduleSynchronization(NoRoot.this, 0L, false);
                Toast.makeText(NoRoot.this, R.string.rootless_enabled, Toast.LENGTH_LONG).show();
				finish();				
			}
		});
		
		WebView wv = (WebView)findViewById(R.id.webkit);
		DatabaseDisabler.disableDatabase(wv);
		wv.setBackgroundColor(0);
		wv.loadUrl(ClockSync.localizedAsset(NOROOT_HTML));
		
		Helpers.maximizeDialogWindow(getWindow());
	}
}
