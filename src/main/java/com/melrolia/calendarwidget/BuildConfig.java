package com.melrolia.calendarwidget;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
