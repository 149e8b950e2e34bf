/*
 * Shows the about dialog: the title holds the app name and version, a localized HTML asset loads
 * into a transparent WebView, and two buttons either close the activity or open the app's market
 * page through Helpers.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.DatabaseDisabler;
import ru.org.renralin.ClockSync.utils.Helpers;

public class About extends Activity {

	private static final String ABOUT_HTML = "file:///android_asset/about.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added; the returned flag decides whether the left icon is set below.
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.about);

		if (customTitleSupported) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		}
		
		setTitle(getString(R.string.app_name) + " v" + ClockSync.getInstance().getVersionName());

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				Helpers.openClockSyncMarket(About.this);				
			}
		});

		WebView wv = (WebView)findViewById(R.id.webkit);
		DatabaseDisabler.disableDatabase(wv);
		// Color 0 is fully transparent, so the dialog background shows through the page.
		wv.setBackgroundColor(0);
		wv.loadUrl(ClockSync.localizedAsset(ABOUT_HTML));
		
		Helpers.maximizeDialogWindow(getWindow());
	}
}
