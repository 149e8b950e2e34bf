/*
 * Theme whose color resources are looked up under the "cs" prefix.
 */
package ru.org.renralin.ClockSync.themes;

public class Default extends BaseTheme {
    @Override
    String getPrefix() {
        return "cs";
    }
}
