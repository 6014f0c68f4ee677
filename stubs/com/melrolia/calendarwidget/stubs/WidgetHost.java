/*
 * Test harness for the widget. boot fixes the clock, locale and calendar content, and place
 * enables the provider and creates one widget. tap and deliver push the recorded service starts
 * into a single service, and the views are then read back by cell. run drives the same steps from
 * system properties and prints the grid.
 */
package com.melrolia.calendarwidget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.melrolia.calendarwidget.CalendarWidgetProvider;
import com.melrolia.calendarwidget.CalendarWidgetService;
import com.melrolia.calendarwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;

/**
 * The start: stands in for the launcher and for Android running the service that the provider
 * starts. It places one widget, delivers each service start that the provider records to one
 * CalendarWidgetService, taps the views that it is given and prints the widget and the activities
 * that the taps started. Input, as system properties: taps (pre, next, date, date_month_day, add,
 * comma separated), events ("title|yyyy-MM-dd HH:mm|yyyy-MM-dd HH:mm[|declined|hidden]", separated
 * by ";") and locale (Robolectric qualifiers such as zh-rCN).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
    public final Application app = RuntimeEnvironment.getApplication();

    public ServiceController<CalendarWidgetService> service;

    public int widgetId;

    private int mStartId;

    /** Sets the system clock and locale and registers the calendar provider and app. */
    public void boot(long now, String qualifiers) {
        SystemClock.setCurrentTimeMillis(now);
        if (qualifiers != null && !qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // The loader's queries run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // The calendar app that the day grid opens, as the device has it; Robolectric records its
        // start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.android.calendar", "com.android.calendar.LaunchActivity"));
    }

    public void addEvent(String title, long start, long end, int attendeeStatus, int visible) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, attendeeStatus);
        values.put(CalendarContract.Events.VISIBLE, visible);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Enables the provider and places one widget, as the launcher does. */
    public void place() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setClass(app, CalendarWidgetProvider.class));
        deliver();
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(CalendarWidgetProvider.class, R.layout.widget_layout);
        deliver();
    }

    /** Hands each recorded service start to the service, then lets its loader and views settle. */
    public void deliver() {
        // Unlike Android, service starts run only when deliver is called. Three rounds of idling
        // 1.1 seconds let delayed work and loader results post further starts.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // One service instance is created and is never destroyed here, so its state
                // carries across taps.
                if (service == null) {
                    service = Robolectric.buildService(CalendarWidgetService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    public void tap(int viewId) {
        view(viewId).performClick();
        deliver();
    }

    public View view(int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId);
    }

    public String text(int viewId) {
        CharSequence text = ((TextView) view(viewId)).getText();
        return text == null ? "" : text.toString();
    }

    /** The text of day cell 1 to 42. */
    public String cell(int i) {
        return text(R.id.daynum01 + i - 1);
    }

    /** Whether cell i shows a day of another month, in the light style. */
    public boolean isLight(int i) {
        Spanned text = (Spanned) ((TextView) view(R.id.daynum01 + i - 1)).getText();
        TextAppearanceSpan[] spans = text.getSpans(0, 1, TextAppearanceSpan.class);
        int light = new TextAppearanceSpan(app, R.style.num_day_light).getTextColor().getDefaultColor();
        return spans.length > 0 && spans[0].getTextColor().getDefaultColor() == light;
    }

    /** The drawable of cell i's background, or 0. */
    public int background(int i) {
        View cell = view(R.id.daynum01 + i - 1);
        return cell.getBackground() == null ? 0 : shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    public String print() {
        StringBuilder out = new StringBuilder("header: " + text(R.id.date) + "\n");
        for (int day = 0; day < 7; day++) {
            out.append(String.format("%-10s", text(R.id.weekday1 + day)));
        }
        for (int i = 1; i <= 42; i++) {
            int background = background(i);
            String mark = background == R.drawable.widget_today_mark ? "T*"
                    : background == R.drawable.widget_today_bg ? "T"
                    : background == R.drawable.widget_mark ? "*" : "";
            String label = cell(i).replace('\n', ' ') + (isLight(i) ? "." : "") + mark;
            // A new row of the printout begins at cells 1, 8, 15 and so on.
            out.append(i % 7 == 1 ? "\n" : "").append(String.format("%-10s", label));
        }
        out.append("\n(. another month, * event, T today, T* today with an event)\n");
        // Robolectric hands back the most recent start first: print them in the order of the taps.
        ArrayDeque<Intent> activities = new ArrayDeque<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            activities.push(next);
        }
        for (Intent started : activities) {
            out.append("started activity: action=").append(started.getAction())
                    .append(" component=").append(started.getComponent() == null ? null
                            : started.getComponent().flattenToShortString())
                    .append(" data=").append(started.getData())
                    .append(" type=").append(started.getType());
            if (started.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)) {
                out.append(" begin=").append(CalendarWidgetService.formatTime(
                        started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)))
                        .append(" end=").append(CalendarWidgetService.formatTime(
                        started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)));
            }
            out.append("\n");
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        boot(Instant.now().toEpochMilli(), System.getProperty("locale"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String events = System.getProperty("events", "");
        for (String event : events.isEmpty() ? new String[0] : events.split(";")) {
            String[] fields = event.split("\\|");
            String flag = fields.length > 3 ? fields[3].trim() : "";
            addEvent(fields[0], format.parse(fields[1].trim()).getTime(),
                    format.parse(fields[2].trim()).getTime(),
                    flag.equals("declined") ? CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED : 0,
                    flag.equals("hidden") ? 0 : 1);
        }
        place();
        String taps = System.getProperty("taps", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            tap(app.getResources().getIdentifier(tap.trim(), "id", app.getPackageName()));
        }
        System.out.print(print());
    }
}
