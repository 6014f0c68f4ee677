/*
 * The system delivers the widget's broadcasts to onReceive, and only update and disable are passed
 * on to AppWidgetProvider's own dispatch. Every path that reaches the service goes through
 * startService, so the service can tell the causes apart only by the intent's action.
 */
package com.melrolia.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast of the widget to CalendarWidgetService, keeping its action, and stops the
 * service when the last widget is removed.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Updates and disabling go through onUpdate and onDisabled. Every other action, the taps'
        // and the system's time changes among them, goes to the service as it is.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // The base class turns these two actions into onUpdate and onDisabled. No other
            // callback of AppWidgetProvider runs, because no other action reaches it.
            super.onReceive(context, intent);
        } else {
            startService(context, action);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget ids are dropped, so the service receives only the update action.
        startService(context, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, CalendarWidgetService.class));
    }

    /**
     * The intent names the service class explicitly, and each broadcast becomes one more start of
     * the same service.
     */
    private void startService(Context context, String action) {
        Intent intent = new Intent(context, CalendarWidgetService.class);
        intent.setAction(action);
        context.startService(intent);
    }
}
