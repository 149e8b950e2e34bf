/*
 * Shows an HTML page in a JavaScript-enabled, transparent WebView. If the intent carries
 * ACTION_HTML, the page comes from the EXTRA_URL extra; otherwise the localized FAQ asset loads.
 * onNewIntent replaces the stored intent before reloading, so a reused instance shows the newly
 * requested page, and Back steps through WebView history first.
 */
package ru.org.renralin.ClockSync.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.utils.DatabaseDisabler;

public class Faq extends Activity {

	public static final String FAQ_HTML = "file:///android_asset/faq.html";
	
	private WebView view;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		if (ClockSync.isHoneycomb) {
			setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
		}
		
	    setContentView(R.layout.faq);

	    view = (WebView)findViewById(R.id.webkit);
	    DatabaseDisabler.disableDatabase(view);
	    
	    view.getSettings().setJavaScriptEnabled(true);
	    view.setBackgroundColor(0);
	    
	    processIntents();
	}

	private void processIntents() {
	    if (ClockSync.ACTION_HTML.equals (getIntent().getAction ()))
	    {
	        Bundle b = getIntent().getExtras ();

	        // An ACTION_HTML intent without a URL extra loads nothing, leaving the WebView empty
	        // or on its previous page.
	        if (b != null && b.get(ClockSync.EXTRA_URL) != null)
	            view.loadUrl ((String)b.get(ClockSync.EXTRA_URL));
	    } else {
	        view.loadUrl (ClockSync.localizedAsset(FAQ_HTML));
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	   super.onNewIntent(intent);
	   // processIntents reads getIntent, so without this it would reload the intent that first
	   // started the activity.
	   setIntent(intent);
	   processIntents();
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && view.canGoBack()) {
            view.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
