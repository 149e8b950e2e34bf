/*
 * Builds a point query for the AskGeo time zone service and parses its JSON reply into a zone id.
 * Parsing also stores the zone's current offset in milliseconds. getOffset therefore reports the
 * last successful getTimeZoneID call and stays NOT_AVAILABLE until one succeeds.
 */
package ru.org.renralin.ClockSync.timezone;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.org.renralin.ClockSync.ClockSync;

public class AskGeoTimeZoneProvider implements TimeZoneProvider {
    private static final String URL = "http://www.askgeo.com/api/YOUR_ACCOUNT_ID/YOUR_API_KEY/timezone.json?points=%f,%f";

    private long offset = ClockSync.NOT_AVAILABLE;

    @Override
    public String getAddress(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator in the %f coordinates.
        return String.format(Locale.US, URL, latitude, longitude);
    }

    @Override
    public String getTimeZoneID(String src) {
        try {
            JSONObject json = new JSONObject(src);
            if (json.getString("message").equalsIgnoreCase("ok")) {
                JSONArray data = json.getJSONArray("data");
                // An empty data array or a missing key throws JSONException, so null is returned
                // and offset is left unchanged.
                JSONObject obj = (JSONObject)(data.get(0));
                offset = obj.getLong("currentOffsetMs");
                return obj.getString("timeZone");
            } else
                return null;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean providesOffset() {
        return true;
    }

    @Override
    public long getOffset() {
        return offset;
    }
}
