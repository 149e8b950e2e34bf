package ru.org.renralin.timezoneservice;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRulesProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the zone-database app (the maker's other app, which is not rebuilt here): its
 * IZoneService answered from the JDK's own zone data. Runs and tests hand it to the app's
 * bindService through Robolectric.
 */
public class ZoneService extends IZoneService.Stub {

    /** An unknown zone is refused, as the database app does. */
    private static ZoneId zone(String zoneId) {
        try {
            return ZoneId.of(zoneId);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("unknown zone: " + zoneId);
        }
    }

    @Override
    public int getOffset(String zoneId, long time) {
        return TimeZone.getTimeZone(zone(zoneId)).getOffset(time);
    }

    @Override
    public String getVersion() {
        return ZoneRulesProvider.getVersions("UTC").lastKey();
    }

    /** The next change after time, or time itself when the zone has none. */
    @Override
    public long getNextTransition(String zoneId, long time) {
        ZoneOffsetTransition next = zone(zoneId).getRules().nextTransition(Instant.ofEpochMilli(time));
        return next == null ? time : next.getInstant().toEpochMilli();
    }

    @Override
    public Map getZoneOffsets(long time) {
        Map<String, Integer> offsets = new HashMap<String, Integer>();
        for (String id : ZoneId.getAvailableZoneIds()) {
            offsets.put(id, getOffset(id, time));
        }
        return offsets;
    }
}
