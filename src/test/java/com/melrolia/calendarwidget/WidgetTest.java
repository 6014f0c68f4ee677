/*
 * Drives a placed widget through WidgetHost with the clock fixed at NOW and checks what the
 * service draws. This covers the header, the weekday names and the 42 cells with the other months'
 * days in the light style. It also covers the today background, the months reached by the pre,
 * next and header taps, the activities that the grid and the add button start, and the life of the
 * viewed month. @Before places a fresh widget for each test.
 */
package com.melrolia.calendarwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.melrolia.calendarwidget.stubs.WidgetHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The placed widget, its taps and its kept month. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** Tuesday, December 15, 2026, 10:40; December 1 falls in cell 3 and the 15th in cell 17. */
    static final long NOW = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 10, 40).getTimeInMillis();

    private WidgetHost host;

    @Before
    public void place() {
        host = new WidgetHost();
        host.boot(NOW, null);
        host.place();
    }

    @Test
    public void placedWidgetShowsTheCurrentMonth() {
        assertEquals("Dec 2026", host.text(R.id.date));
        assertEquals("Sun", host.text(R.id.weekday1));
        assertEquals("Sat", host.text(R.id.weekday7));
        // The grid always runs from a Sunday for 42 cells, so December's page opens with November
        // 29 and 30 and ends with January 1 to 9.
        assertEquals("29", host.cell(1));
        assertTrue(host.isLight(1));
        assertEquals("1", host.cell(3));
        assertFalse(host.isLight(3));
        assertEquals("31", host.cell(33));
        assertEquals("1", host.cell(34));
        assertTrue(host.isLight(34));
        assertEquals("9", host.cell(42));
        assertEquals(R.drawable.widget_today_bg, host.background(17));
        assertEquals(0, host.background(16));
    }

    @Test
    public void preShowsThePreviousMonth() {
        host.tap(R.id.pre);
        assertEquals("Nov 2026", host.text(R.id.date));
        assertEquals("1", host.cell(1));
        assertFalse(host.isLight(1));
        assertEquals("30", host.cell(30));
        assertEquals("1", host.cell(31));
        assertTrue(host.isLight(31));
        // November's cells end at December 12, so no cell holds December 15, and cell 17 is
        // November 17 with no background.
        assertEquals(0, host.background(17));
    }

    @Test
    public void nextShowsTheNextMonth() {
        host.tap(R.id.next);
        assertEquals("Jan 2027", host.text(R.id.date));
        // January 2027 starts on a Friday, so cells 1 to 5 hold December 27 to 31.
        assertEquals("27", host.cell(1));
        assertTrue(host.isLight(1));
        assertEquals("1", host.cell(6));
        assertFalse(host.isLight(6));
    }

    @Test
    public void headerAndTimeChangesGoBackToTheCurrentMonth() {
        host.tap(R.id.next);
        host.tap(R.id.next);
        // The header tap returns from two pages ahead to the current month.
        host.tap(R.id.date);
        assertEquals("Dec 2026", host.text(R.id.date));
        assertEquals(R.drawable.widget_today_bg, host.background(17));

        host.tap(R.id.pre);
        // The time zone change reaches the provider as an ordinary broadcast, which hands it to
        // the service. That also brings the widget back from November.
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        host.deliver();
        assertEquals("Dec 2026", host.text(R.id.date));
    }

    @Test
    public void dayGridOpensTheCalendarAtTheViewedDate() {
        host.tap(R.id.next);
        host.tap(R.id.date_month_day);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.calendar/.LaunchActivity",
                intent.getComponent().flattenToShortString());
        // The last path segment is a time in millis, so the test strips it to compare the rest of
        // the URI.
        assertEquals("content://com.android.calendar/time", intent.getDataString()
                .replaceFirst("/[0-9]+$", ""));
        // The viewed page is January 2027, so the time is January 1 at the current time of day,
        // 10:40.
        assertEquals("Jan 01, 2027 10:40AM", CalendarWidgetService.formatTime(
                Long.parseLong(intent.getData().getLastPathSegment())));

        // Without that app the grid opens Google Calendar.
        shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(
                "com.android.calendar", "com.android.calendar.LaunchActivity"));
        host.tap(R.id.pre);
        host.tap(R.id.date_month_day);
        assertEquals("com.google.android.calendar/com.android.calendar.AllInOneActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().flattenToShortString());
    }

    @Test
    public void addProposesAnHourFromTheNextHalfHour() {
        host.tap(R.id.add);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        // At 10:40 the proposed start is 11:00, and the end follows one hour later, at 12:00.
        assertEquals("Dec 15, 2026 11:00AM", CalendarWidgetService.formatTime(
                intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));
        assertEquals("Dec 15, 2026 12:00PM", CalendarWidgetService.formatTime(
                intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)));
    }

    @Test
    public void viewedMonthIsKeptUntilEnabledAndLetGoOnDestroy() {
        host.tap(R.id.next);
        // An update alone keeps the page that the user moved to.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("Jan 2027", host.text(R.id.date));

        // Enabling resets the kept month, so the next update draws December again.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("Dec 2026", host.text(R.id.date));

        CalendarWidgetService service = host.service.get();
        // Destroying the service removes the kept time from the default preferences and closes its
        // event cursor.
        host.service.destroy();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app)
                .contains(CalendarWidgetService.PREF_TIME_MILLIS));
        assertTrue(service.mEventCursor.isClosed());
    }

    /**
     * The broadcast targets the provider with the placed widget's id, as the system addresses it.
     * The host then runs whatever service start results.
     */
    private void broadcast(String action) {
        host.app.sendBroadcast(new Intent(action).setClass(host.app, CalendarWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {host.widgetId}));
        host.deliver();
    }
}
