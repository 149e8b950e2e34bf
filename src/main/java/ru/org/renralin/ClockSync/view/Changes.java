/*
 * Shows the localized change log in a WebView inside a dialog-sized window and routes every link
 * the page follows: mailto links go to a mail helper, file links open in the Faq activity, and
 * anything else opens externally. The Back key first walks back through the WebView's history and
 * falls through to the default Activity handling only once no earlier page is left.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.DatabaseDisabler;
import ru.org.renralin.ClockSync.utils.Helpers;

public class Changes extends Activity {
	
	private static final String CHANGES_HTML = "file:///android_asset/changes.html";

    private WebView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requested before setContentView, as Android requires for window features.
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
	    setContentView(R.layout.changes);

	    if (customTitleSupported) {
	        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	    }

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
                Helpers.openClockSyncMarket(Changes.this);              
            }
        });
	
		view = (WebView)findViewById(R.id.webkit);
		DatabaseDisabler.disableDatabase(view);
		view.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Checked in order, so the link's scheme prefix alone picks one of three handlers;
				// prefixes are matched case-sensitively.
				if (url.startsWith("mailto:")) {
	                Helpers.openMailToUrl(Changes.this, url);
	            } else if (url.startsWith("file://")) {
	                Intent intent = new Intent(Changes.this, Faq.class);
	                // Faq loads the url extra only with this action; otherwise it shows its own FAQ
	                // page.
	                intent.setAction(ClockSync.ACTION_HTML);
	                intent.putExtra(ClockSync.EXTRA_URL, url);
	                startActivity(intent);
	            } else {
	                Helpers.openExternalUrl(Changes.this, url);
	            }
	            // Returning true in every branch stops the WebView from loading any clicked link
	            // itself, so the change log stays the page shown.
	            return true;
			}
			
		});
		view.setBackgroundColor(0);
		view.loadUrl(ClockSync.localizedAsset(CHANGES_HTML));
		
		Helpers.maximizeDialogWindow(getWindow());
	}
	
	/* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed only while the WebView has a page to return to; in every other case the
        // key goes to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && view.canGoBack()) {
            view.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
