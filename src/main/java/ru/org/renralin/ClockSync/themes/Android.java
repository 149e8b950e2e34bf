/*
 * Theme whose color resources are looked up under the "an" prefix.
 */
package ru.org.renralin.ClockSync.themes;

public class Android extends BaseTheme {

    @Override
    String getPrefix() {
        return "an";
    }
}
