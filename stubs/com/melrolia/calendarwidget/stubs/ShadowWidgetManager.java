/*
 * Forwards the provider-wide update to every placed widget id.
 */
package com.melrolia.calendarwidget.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for AppWidgetManager.updateAppWidget(ComponentName, RemoteViews), which Robolectric
 * 4.18.1 leaves without effect: it applies the views to every placed widget of that provider.
 * Named in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
