package ru.org.renralin.ClockSync;

final public class BuildConfig {
	final static public boolean DEBUG = false;
}
