/*
 * Lookup contract: a URL for coordinates, reply parsing into a zone id, and an optional offset.
 */
package ru.org.renralin.ClockSync.timezone;

public interface TimeZoneProvider {
    public String getAddress(double latitude, double longitude);
    public String getTimeZoneID(String source);
    public boolean providesOffset();
    public long    getOffset();

}
