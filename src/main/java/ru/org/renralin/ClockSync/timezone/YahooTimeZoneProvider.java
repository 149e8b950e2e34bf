/*
 * Builds a query URL for a location-to-zone web service and reads the zone name from its JSON
 * reply; this provider gives no offset. The query is URL-encoded once at class load with a
 * placeholder, which getAddress later swaps for the coordinates.
 */
package ru.org.renralin.ClockSync.timezone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.org.renralin.ClockSync.ClockSync;

public class YahooTimeZoneProvider implements TimeZoneProvider {
    private static final String PLACEHOLDER = "PLACEHOLDER";
    private static final String LOC_FORMAT  = "%f,%f";

    private static final String SVC_QUERY =
            "select timezone from geo.placefinder where text=\""+PLACEHOLDER+"\" and flags=\"T\" and gflags=\"R\"";

    private static final String SVC_URL   =
            "http://query.yahooapis.com/v1/public/yql?format=json&q=";

    private static final String URL;

    static {
        String qEnc = "";
        try{
            qEnc = URLEncoder.encode(SVC_QUERY, "utf-8");
        }catch (UnsupportedEncodingException e){
            //ignore - can't happen
        }
        // PLACEHOLDER is plain letters, so it survives encoding intact and replace can still find
        // it in the encoded URL.
        URL = SVC_URL+qEnc;
    }

    @Override
    public String getAddress(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator, so 55.75, 37.62 becomes
        // 55.750000,37.620000 whatever the device locale.
        String locFmt = String.format(Locale.US, LOC_FORMAT, latitude, longitude);
        return URL.replace(PLACEHOLDER, locFmt);
    }

    @Override
    public String getTimeZoneID(String data) {
        // A zone is returned only when query.count is exactly 1. A missing key or malformed JSON
        // throws JSONException, which is caught here, so the result is null.
        String zoneID = null;
        try{
            JSONObject root = new JSONObject(data);
            JSONObject query = root.getJSONObject("query");
            if (query!=null && query.getInt("count")==1) {
                JSONObject results = query.getJSONObject("results");
                if (results != null) {
                    JSONObject result = results.getJSONObject("Result");
                    if (result != null) {
                        zoneID = result.getString("timezone");
                    }
                }
            }
        }catch(JSONException e){
            //ignore
        }

        return zoneID;
    }

    @Override
    public boolean providesOffset() {
        // No offset is given, and getOffset returns ClockSync.NOT_AVAILABLE.
        return false;
    }

    @Override
    public long getOffset() {
        return ClockSync.NOT_AVAILABLE;
    }
}
