/*
 * Theme whose color resources are looked up under the "pp" prefix.
 */
package ru.org.renralin.ClockSync.themes;

public class PalmPre extends BaseTheme {

    @Override
    String getPrefix() {
        return "pp";
    }
}
