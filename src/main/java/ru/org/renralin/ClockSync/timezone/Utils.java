/*
 * Chooses and applies the system time zone from stored preferences: a zone from the embedded
 * database, a fixed custom offset, or a zone looked up by a web service for the device's last
 * known location. setTimeZone(Context) picks the source. The web path goes through
 * getLastKnownLocation, a location cache kept in preferences, the selected TimeZoneProvider and an
 * HTTP GET, and may also store the provider's offset. Every path ends in setTimeZone(Context,
 * String), which turns GMT offset strings into Etc/GMT form before calling AlarmManager. State is
 * shared through the default SharedPreferences, plus a per-process cache of provider objects.
 */
package ru.org.renralin.ClockSync.timezone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.TimeZoneTransitionReceiver;

public class Utils {
    /**
     * Matches offset strings like those built by formatZoneFromOffset and captures the two-digit
     * hours and minutes, e.g. GMT+05:30 gives 05 and 30.
     */
    private static final Pattern TZ_PATTERN = Pattern.compile("GMT[+-](\\d{2}):(\\d{2})");

    private static final String GMT_ZONE = "GMT";
    private static final String ETC_ZONE = "Etc/GMT";

    /**
     * Holds one provider object per preference number for the life of the process; it is only
     * touched inside the synchronized getTimeZoneProvider.
     */
    private static final Map<Integer, TimeZoneProvider> providerCache = new HashMap<Integer, TimeZoneProvider>();

    /**
     * Maps the zone_provider preference to a provider: 0 is the JSON web service, and 1 or any
     * other number is GeoNames. Each number gets its own cached instance, so repeated calls with
     * the same setting return the same object.
     */
    public static synchronized TimeZoneProvider getTimeZoneProvider(){
        ClockSync ctx = ClockSync.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        int zoneProvider = 0;
        try{
            // An unparsable value leaves zoneProvider at 0, not at the default of 1.
            zoneProvider = Integer.parseInt(pref.getString("zone_provider", "1"));
        }catch (NumberFormatException e){
            //ignore
        }

        TimeZoneProvider providerObj;
        if (providerCache.containsKey(zoneProvider)){
            providerObj = providerCache.get(zoneProvider);
        } else {
            switch (zoneProvider) {
                case 0:
                    providerObj = new YahooTimeZoneProvider();
                    break;
                case 1:
                    providerObj = new GeoNamesTimeZoneProvider();
                    break;
                default:
                    providerObj = new GeoNamesTimeZoneProvider(); //default one
                    break;
            }
            providerCache.put(zoneProvider, providerObj);
        }

        return providerObj;
    }

    /**
     * Returns the stored zone only if it was saved less than provider_cache seconds ago and the
     * device moved under 2 degrees of latitude and 5 of longitude. The default of 43200 s is
     * 43,200,000 ms, or 12 hours. For example, a zone cached at 55.7/37.6 with the device now at
     * 56.9/40.0 gives differences of 1.2 and 2.4, so the cached zone is used.
     */
    private static String loadCachedZone(Context ctx, Location loc){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        double currentLng = loc.getLongitude();
        double currentLat = loc.getLatitude();
        long   cachedPeriod = Integer.parseInt(pref.getString("provider_cache", "43200"))*1000L;

        // With nothing stored, the MAX_VALUE coordinates make both distance checks fail, so an
        // empty cache never matches.
        long   cachedTs   = pref.getLong("last_loc_ts", Long.MAX_VALUE);
        float  cachedLat  = pref.getFloat("last_lat", Float.MAX_VALUE);
        float  cachedLng  = pref.getFloat("last_lng", Float.MAX_VALUE);
        String cachedZone = pref.getString("last_tz", null);

        String result = null;
        if ((System.currentTimeMillis()-cachedTs<cachedPeriod)
        && (Math.abs(currentLat-cachedLat)<2.0)
        && (Math.abs(currentLng-cachedLng)<5.0)
        && (cachedZone!=null)){
            result = cachedZone;
            Log.d(ClockSync.TAG, "Using cached zone: "+result);
        }

        return result;
    }

    /**
     * Records the zone with the current time and location for loadCachedZone. It returns the zone
     * unchanged so callers can return its result directly; the coordinates are narrowed to float.
     */
    private static String saveCachedZone(Context ctx, String zoneStr, Location loc){
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putLong("last_loc_ts",  System.currentTimeMillis())
                .putFloat("last_lat",    (float) loc.getLatitude())
                .putFloat("last_lng",    (float) loc.getLongitude())
                .putString("last_tz",    zoneStr)
                .commit();

        return zoneStr;
    }

    /**
     * Returns a normalized zone ID for the last known location, or null when there is no location,
     * the request fails, or the reply holds no usable ID. A cache hit skips the network entirely.
     */
    public static String getTimeZoneFromWebService(Context ctx){
        //get time zone from web service

        Location loc = getLastKnownLocation(ctx);

        if (loc == null){
            Log.w(ClockSync.TAG, "Can't get location");
            return null;
        } else {
            Log.d(ClockSync.TAG, "Using location: "+loc.getProvider());
        }

        String zoneStr = loadCachedZone(ctx, loc);
        if (zoneStr != null){
            return zoneStr;
        }

        double longitude = loc.getLongitude();
        double latitude  = loc.getLatitude();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        TimeZoneProvider providerObj = getTimeZoneProvider();
        String url = providerObj.getAddress(latitude, longitude);

        HttpGet httpget = new HttpGet(url);

        // ntp_timeout is in seconds, default 10, which gives 10000 ms for both the connection and
        // each socket read.
        int timeout = Integer.parseInt(pref.getString("ntp_timeout", "10")) * 1000;

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        // Create a response handler
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = null;
        try{
            // BasicResponseHandler throws HttpResponseException, which is an IOException, for
            // status codes of 300 and above, so those replies also leave response null.
            response = httpclient.execute(httpget, responseHandler);
        }catch (IOException e) {
            Log.w(ClockSync.TAG, "Failed to get TZ from WS: "+url, e);
        } finally {
            // Releases the connections whether or not the request succeeded; a new client is made
            // on each call.
            httpclient.getConnectionManager().shutdown();
        }

        if (!isEmpty(response)){
            String tzID = providerObj.getTimeZoneID(response);
            // Only IDs containing a slash, such as Europe/Moscow, are accepted; bare IDs like GMT
            // or UTC go to the unexpected-response branch.
            if (!isEmpty(tzID) && tzID.contains("/")){
                // Runs after getTimeZoneID on the same provider object, since getOffset takes no
                // response argument.
                saveOffset(ctx, providerObj);
                // normalize the zone ID
                TimeZone tz = TimeZone.getTimeZone(tzID);
                // TimeZone.getTimeZone returns GMT for an ID it does not know, so GMT can be
                // cached even though a slashed ID was received.
                zoneStr = tz.getID();
                return saveCachedZone(ctx, zoneStr, loc);
            }else{
                Log.w(ClockSync.TAG, "Unexpected response from WS: "+response);
                Log.w(ClockSync.TAG, "Unexpected for URL: "+url);
                return null;
            }
        } else {
            Log.w(ClockSync.TAG, "Empty response from WS: "+url);
            return null;
        }
    }

    public static boolean isEmpty(String str){
        return (str==null)||(str.length()==0);
    }

    private static void saveOffset(Context ctx, TimeZoneProvider provider){
        if (provider.providesOffset()){
            long offset = provider.getOffset();
            // NOT_AVAILABLE means the provider has no offset; the previously stored "ws_offset" is
            // then kept.
            if (offset!=ClockSync.NOT_AVAILABLE){
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putLong("ws_offset", offset)
                        .commit();
            }
        }
    }

    /**
     * Formats a millisecond offset as an optional sign followed by HH:MM, dropping seconds.
     * Integer division truncates toward zero, so -16200000 ms gives -270 min, hours -4 and
     * remainder |-270+240| = 30, producing -04:30. 19800000 gives +05:30, and 0 gives 00:00 with
     * no sign.
     */
    public static String formatOffset(long offset){
        long offsetMinutes = offset/1000/60;
        long offsetHours   = offsetMinutes/60;
        long offsetRemMin  = Math.abs(offsetMinutes-offsetHours*60);

        StringBuilder data = new StringBuilder();
        if (offsetHours>0L){
            data.append('+');
        }
        if (offsetHours<0L){
            data.append('-');
        }
        data.append(String.format("%02d:%02d", Math.abs(offsetHours), offsetRemMin));
        return data.toString();
    }


    /**
     * Returns the stored fix with the smallest accuracy value across all providers and never
     * requests a new fix. A later provider replaces the pick only with a strictly smaller value,
     * so ties keep the earlier fix.
     */
    private static Location getLastKnownLocation(Context ctx){
        LocationManager locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locMgr == null){
            return null;
        }

        Location loc = null;

        float   maxAcc = Float.MAX_VALUE;
        long    maxTs  = Long.MAX_VALUE;

        //get the most accurate location
        List<String> providers = locMgr.getAllProviders();
        for (String provider : providers) {
            Location curLoc = locMgr.getLastKnownLocation(provider);

            if (curLoc != null) {
                float curAcc  = curLoc.getAccuracy();
                long  curTime = curLoc.getTime();

                if (curAcc < maxAcc) {
                    maxAcc = curAcc;
                    maxTs  = curTime;
                    loc    = curLoc;
                } else {
                    if ((maxAcc==Float.MAX_VALUE)&&(curTime > maxTs)) {  //if accuracy is unknown
                        maxTs  = curTime;
                        loc    = curLoc;
                    }
                }
            }
        }

        return loc;
    }

    /**
     * Looks up the zone's current offset in the embedded database. When found, it stores the
     * offset with the next transition time, schedules the transition alarm, sets the system zone
     * to the fixed GMT offset and returns the named zone; otherwise it returns null and changes
     * nothing. For example, 10800000 ms gives GMT+03:00, which is applied as Etc/GMT-3.
     */
    private static String setZoneWithDbOffset(Context ctx, String tzDbZone){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        long curTime_ms = System.currentTimeMillis();
        String oldId = TimeZone.getDefault().getID();
        long dbOffset = TimeZoneDbClient.getDatabaseOffset(tzDbZone);
        if (dbOffset!= ClockSync.NOT_AVAILABLE){
            long nextTransition_ms = TimeZoneDbClient.getNextTransition(tzDbZone, curTime_ms);

            // Committed before scheduleTimeZoneTransition because that method reads
            // next_transition back from the preferences.
            pref.edit()
                    .putLong("next_transition", nextTransition_ms)
                    .putLong("last_db_offset", dbOffset)
                    .commit();

            scheduleTimeZoneTransition(ctx);

            String gmtOffsetZone = formatZoneFromOffset((int) dbOffset);

            Log.d(ClockSync.TAG, "offline TZ: " + gmtOffsetZone + " (" + tzDbZone + ") | system TZ: " + oldId);
            setTimeZone(ctx, gmtOffsetZone);
            return tzDbZone;
        } else {
            return null;
        }
    }

    /**
     * Applies the zone chosen by the preferences and returns it, or returns null when a required
     * lookup fails. use_db wins over zone_override, which wins over geozone; with none of them
     * set, or with db_zone missing, the current ID is returned unchanged. Inside geozone,
     * use_ws_offset is tried before use_db_offset, and both apply a fixed offset while still
     * returning the named geo zone.
     */
    public static String setTimeZone(Context ctx){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean geoZone     = pref.getBoolean("geozone", false);
        boolean useEmbedded = pref.getBoolean("use_db", false);
        boolean utcOffset   = pref.getBoolean("zone_override", false);

        String  newZone     = TimeZone.getDefault().getID(); //by default don't change zone
        String oldId = newZone;

        if (useEmbedded){
            //use embedded database

            String tzDbZone = pref.getString("db_zone", null);
            if (tzDbZone != null){
                return setZoneWithDbOffset(ctx, tzDbZone);
            } else {
                return newZone;
            }
        } else {
            //use web service or manual offset

            if (utcOffset) {
                //set zone from custom offset (in minutes)
                int    zoneOffset_min = Integer.parseInt(pref.getString("custom_offset", "0"));
                // Converts minutes to ms. For example, -90 gives -5400000 and GMT-01:30, which
                // toPosixZone leaves as is; 180 gives GMT+03:00, which is applied as Etc/GMT-3.
                int    zoneOffset_ms  = zoneOffset_min * 60 * 1000;
                String gmtOffsetZone  = formatZoneFromOffset(zoneOffset_ms);

                Log.d(ClockSync.TAG, "custom TZ: " + gmtOffsetZone + " | system TZ: " + oldId);

                setTimeZone(ctx, gmtOffsetZone);

                return gmtOffsetZone;
            } else {
                //set zone from web service

                if (geoZone) {
                    String geoTz = getTimeZoneFromWebService(ctx);

                    if (geoTz == null) {
                        return null;
                    }

                    // The flag only counts when the current provider can give offsets; otherwise
                    // the use_db_offset branch and then the plain geo branch are tried.
                    if (pref.getBoolean("use_ws_offset", false) && getTimeZoneProvider().providesOffset()) {
                        //use offset from web service
                        long actualOffset = pref.getLong("ws_offset", ClockSync.NOT_AVAILABLE);
                        if (actualOffset != ClockSync.NOT_AVAILABLE) {
                            String gmtOffsetZone = formatZoneFromOffset((int) actualOffset);

                            Log.d(ClockSync.TAG, "geo offset TZ: " + gmtOffsetZone + " | system TZ: " + oldId);

                            setTimeZone(ctx, gmtOffsetZone);

                            return geoTz;
                        }
                        //otherwise the current zone is kept
                    } else if (pref.getBoolean("use_db_offset", false)) {
                        //use offset from embedded database
                        return setZoneWithDbOffset(ctx, geoTz);
                    } else {
                        //set geo zone
                        Log.d(ClockSync.TAG, "geo TZ: " + geoTz + " | system TZ: "+oldId);

                        setTimeZone(ctx, geoTz);

                        return geoTz;
                    }
                }

                return newZone;
            }
        }
    }

    /**
     * Rewrites whole-hour GMT offsets into Etc/GMT IDs with the sign flipped, because those IDs
     * count hours west of Greenwich. GMT+03:00 becomes Etc/GMT-3, and GMT+00:00 becomes Etc/GMT.
     * Offsets with minutes, such as GMT+05:30, and any other string are returned unchanged.
     */
    public static String toPosixZone(String zoneStr){
        if (zoneStr.startsWith(GMT_ZONE)){
            Matcher m = TZ_PATTERN.matcher(zoneStr);
            if (m.find()){
                try {
                    int hours = Integer.parseInt(m.group(1));
                    int mins  = Integer.parseInt(m.group(2));

                    StringBuilder sb = new StringBuilder();
                    sb.append(ETC_ZONE);
                    if (hours==0 && mins==0){
                        zoneStr = sb.toString();
                    }else if (mins==0) {
                        if (zoneStr.contains("+")) {
                            sb.append('-');
                        } else {
                            sb.append('+');
                        }
                        // Appending the int drops the leading zero, so 03 becomes 3.
                        sb.append(hours);
                        zoneStr = sb.toString();
                    }
                }catch(NumberFormatException e){
                    //do nothing, return zone as is
                }
            }
        }

        return zoneStr;
    }

    /**
     * AlarmManager is called only when the converted ID differs from the current default, so
     * reapplying the same zone does nothing.
     */
    public static void setTimeZone(Context ctx, String zoneStr){
        String oldId = TimeZone.getDefault().getID();
        String posixStr = toPosixZone(zoneStr);
        if (!oldId.equals(posixStr)){
            AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);
            alarmMgr.setTimeZone(posixStr);
            Log.d(ClockSync.TAG, "new TZ: "+posixStr+" ("+ zoneStr +")");
        }
    }
    
    //schedule transition alarm for time zones that supports daylight savings time
    public static void scheduleTimeZoneTransition(Context ctx){
        // The same component intent and request code 0 always yield the same PendingIntent, so the
        // cancel below removes any alarm set by an earlier call.
        Intent intent = new Intent(ctx, TimeZoneTransitionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);

        alarmMgr.cancel(pendingIntent);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        long nextTransition = pref.getLong("next_transition", ClockSync.NOT_AVAILABLE);

        // An alarm is set only while the embedded database is in use with a chosen zone and a
        // known transition time; otherwise the cancel leaves none pending. RTC_WAKEUP fires at
        // that wall-clock time even if the device is asleep.
        if (pref.getBoolean("use_db", false)
         && pref.getString("db_zone", null)!=null
         && nextTransition!=ClockSync.NOT_AVAILABLE
        ){
            Log.d(ClockSync.TAG, "next time zone transition: "+(new Date(nextTransition)).toGMTString());
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTransition, pendingIntent);
        }
    }

    /**
     * Describes the default zone's offset, adding DST savings when the current time falls in
     * daylight time. For example, a raw offset of 3600000 plus 3600000 gives GMT+02:00.
     */
    public static String getCurrentTimeZoneText(){
        Calendar cal = Calendar.getInstance();

        TimeZone tz = cal.getTimeZone();
        boolean inDaylight = tz.inDaylightTime(new Date());
        int base = tz.getRawOffset();
        int shift = 0;
        if (inDaylight){
            shift = tz.getDSTSavings();
        }

        return formatZoneFromOffset(base+shift);
    }

    /**
     * Builds GMT, a sign and HH:MM from milliseconds, dropping leftover seconds; zero gives
     * GMT+00:00. For example, 19800000 ms is 330 min, so h is 5 and m is 30, giving GMT+05:30;
     * -18000000 gives GMT-05:00.
     */
    public static String formatZoneFromOffset(int offset_ms){
        int offset_min = offset_ms/1000/60;

        char[]  tzCh    = new char[3+6];
        tzCh[0] = 'G';
        tzCh[1] = 'M';
        tzCh[2] = 'T';
        if (offset_min<0){
            tzCh[3] = '-';
            offset_min = -offset_min;
        } else {
            tzCh[3] = '+';
        }
        int h, m;
        h = offset_min/60;
        m = offset_min % 60;

        tzCh[4] = (char)(h/10 + '0');
        tzCh[5] = (char)(h%10 + '0');
        tzCh[6] = ':';
        tzCh[7] = (char)(m/10 + '0');
        tzCh[8] = (char)(m%10 + '0');

        return String.valueOf(tzCh);
    }

    /**
     * Marks the zone as changed and resets the last update time to NOT_AVAILABLE on the shared
     * ClockSync instance.
     */
    public static void onTimeZoneChanged(){
        ClockSync cs = ClockSync.getInstance();
        cs.setTimeZoneChanged(true);
        cs.setLastUpdate(ClockSync.NOT_AVAILABLE);
    }
}
