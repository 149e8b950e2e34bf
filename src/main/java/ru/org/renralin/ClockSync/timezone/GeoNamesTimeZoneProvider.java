/*
 * Queries the GeoNames timezone endpoint for a point and returns only the zone id from the reply,
 * never an offset. Each address ends in a random user-name suffix from 1 to 5.
 */
package ru.org.renralin.ClockSync.timezone;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.org.renralin.ClockSync.ClockSync;

public class GeoNamesTimeZoneProvider implements TimeZoneProvider {
    private static final String URL = "http://ws.geonames.org/timezoneJSON?lat=%f&lng=%f&username=YOUR_GEONAMES_USER%d";

    private static final Random rand = new Random();

    @Override
    public String getAddress(double latitude, double longitude) {
        return String.format(Locale.US, URL, latitude, longitude, randInt(1, 5));
    }

    @Override
    public String getTimeZoneID(String src) {
        try {
            JSONObject json = new JSONObject(src);
            // A reply without "timezoneId" throws JSONException, so null is returned.
            return json.getString("timezoneId");
        } catch (JSONException e) {
            return null;
        }
    }

    public static int randInt(int min, int max) {
        // Inclusive at both ends: randInt(1, 5) is nextInt(5) + 1, giving 1 to 5. If max is below
        // min, nextInt gets a non-positive bound and throws.
        return rand.nextInt((max - min) + 1) + min;
    }

    @Override
    public boolean providesOffset() {
        return false;
    }

    @Override
    public long getOffset() {
        return ClockSync.NOT_AVAILABLE;
    }
}
