/*
 * Color resource ids a view reads for its background, caption and time text, and two rulers.
 */
package ru.org.renralin.ClockSync.themes;

public interface Theme {
    public int getViewBackground();
    public int getCaptionBackground();
    public int getCaptionForeground();
    public int getTimeForeground();
    public int getTimeDisabledForeground();
    public int getRulerFirst();
    public int getRulerSecond();
}
