/*
 * Lets the user pick a time zone from a list built from a background zone service and stores the
 * choice as db_zone. onCreate reuses a list cached in TimeZoneDbClient or else starts
 * GetZonesTask. That task binds the service, reads zone offsets off the UI thread, builds and
 * caches the list, then unbinds. mDefault holds the position of the saved zone so setAdapter can
 * scroll to it. The activity returns RESULT_OK only after a row is tapped.
 */
package ru.org.renralin.ClockSync.view;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.timezone.TimeZoneDbClient;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.timezoneservice.IZoneService;

public class ZoneList extends ListActivity {

	private static final String KEY_ID = "id";
	private static final String KEY_GMT = "gmt";
	private String currentZone;
	private List<String> zones;
	/**
	 * Raw map keyed by zone id, whose values makeZones reads as Integer offsets; it is written by
	 * the background task and read on the UI thread, hence the synchronized accessors.
	 */
	private Map offsets;
	
	private int mDefault; // list position of the currently selected zone

	public synchronized List<String> getZones() {
		return zones;
	}
	public synchronized void setZones(List<String> zones) {
		this.zones = zones;
	}
	public synchronized Map getOffsets() {
		return offsets;
	}
	public synchronized void setOffsets(Map offsets) {
		this.offsets = offsets;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancel is the default result, so pressing back, cancelling the load or a failed load all
		// report no change.
		setResult(RESULT_CANCELED);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		currentZone = settings.getString("db_zone",null);
		List l = TimeZoneDbClient.getInstance().getZoneCache();
		if (l == null)
			new GetZonesTask().execute();
		else{
			//re-calculate default selected value
			if(currentZone!=null){
				// A cached list skips addItem, so the saved zone's position is found by scanning
				// each row's id; if none matches, mDefault stays 0.
				int pos = 0;
				for(Object m: l){
					String id = ((HashMap<String, String>)m).get(KEY_ID);
					if(id!=null && id.equals(currentZone)){
						mDefault = pos;
						break;
					}
					pos++;
				}
			}
			setAdapter(l);
		}
	}

	private void setAdapter(List l) {
		// Each row's id goes to the first text line and its formatted offset to the second.
		String[] from = { KEY_ID, KEY_GMT };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		SimpleAdapter zoneAdapter = new SimpleAdapter(this, l,
				android.R.layout.simple_list_item_2, from, to);
		setListAdapter(zoneAdapter);
		setSelection(mDefault);
	}

	protected void addItem(List<HashMap> data, String key, int value) {
		HashMap item = new HashMap();
		item.put(KEY_ID, key);
		item.put(KEY_GMT, Utils.formatZoneFromOffset(value));
		// data.size() before the add is the index the new row will get; for example, if the third
		// zone matches, mDefault becomes 2.
		if (currentZone != null && key.equals(currentZone))
			mDefault = data.size();
		data.add(item);
	}

	private List makeZones() {
		List<HashMap> data = new ArrayList<HashMap>();
		List<String> zones = getZones();
		Map offsets = getOffsets(); 
		if (zones != null) {
			for (String zone : zones) {
				// Each zone comes from offsets.keySet(), so every lookup finds an entry to unbox
				// as an Integer.
				addItem(data, zone, (Integer)offsets.get(zone));
			}
		}
		return data;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap item = (HashMap) l.getItemAtPosition(position);
		String zone = (String) item.get(KEY_ID);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putString("db_zone", zone).commit();
		setResult(RESULT_OK);
		finish();
	}

	private class GetZonesTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ZoneList.this);
			dialog.setMessage(getString(R.string.db_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			if (!dialog.isShowing())
				dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface anInterface) {
					finish();
				}
			});
			TimeZoneDbClient.getInstance().bindZoneService();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing())
				dialog.dismiss();
			// A null result means the service was not available or a remote call failed; the cache
			// is cleared and the screen closes. In both cases the service is unbound afterwards.
			if (result == null) {
				Toast.makeText(ZoneList.this,
						getString(R.string.db_loading_failed),
						Toast.LENGTH_LONG).show();
				TimeZoneDbClient.getInstance().setZoneCache(null);
				finish();
			} else {
				List l = makeZones();
				TimeZoneDbClient.getInstance().setZoneCache(l);
				setAdapter(l);
			}
			TimeZoneDbClient.getInstance().unbindZoneService();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			IZoneService zs = TimeZoneDbClient.waitForService();
			String result = null;
			if (zs != null) {
				try {
					// Offsets are fetched for the current instant and their ids sorted
					// alphabetically; the service version string is returned only as a success
					// marker.
					setOffsets(zs.getZoneOffsets(System.currentTimeMillis()));
					ArrayList<String> zoneList = new ArrayList<String>(getOffsets().keySet());
					Collections.sort(zoneList);
					setZones(zoneList);
					result = zs.getVersion();
				} catch (RemoteException e) {
				}
			}
			return result;
		}
	}
}
