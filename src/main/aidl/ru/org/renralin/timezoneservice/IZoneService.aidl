package ru.org.renralin.timezoneservice;

/**
 * The zone database app's service: offsets and transitions of the zones it knows.
 */
interface IZoneService {
    int getOffset(String zoneId, long time);
    String getVersion();
    long getNextTransition(String zoneId, long time);
    Map getZoneOffsets(long time);
}
