/*
 * Checks which day cells of the December 2026 page get an event mark, using the WidgetHost harness
 * with the clock at WidgetTest.NOW. On that page December 1 is cell 3, so day d of December is
 * cell d + 2. Two further tests call Event.buildEventsFromCursor and the service's cursor copy
 * directly, with no widget involved.
 */
package com.melrolia.calendarwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CalendarContract;

import com.melrolia.calendarwidget.stubs.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Days with events, with the rules of Event and the service's helpers under it. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final WidgetHost host = new WidgetHost();

    /**
     * GregorianCalendar is lenient, so December 39 rolls over to January 8, 2027 and December 51
     * to January 20.
     */
    private static long at(int month, int day, int hour) {
        return new GregorianCalendar(2026, month, day, hour, 0).getTimeInMillis();
    }

    @Test
    public void visibleAcceptedEventsMarkTheirDays() {
        host.boot(WidgetTest.NOW, null);
        // The last two arguments are the self attendee status and the visible flag. The trip
        // covers December 21 and 22, which are cells 23 and 24.
        host.addEvent("trip", at(Calendar.DECEMBER, 21, 9), at(Calendar.DECEMBER, 22, 18), 0, 1);
        host.addEvent("lunch", at(Calendar.DECEMBER, 15, 12), at(Calendar.DECEMBER, 15, 13), 0, 1);
        host.addEvent("declined", at(Calendar.DECEMBER, 18, 19), at(Calendar.DECEMBER, 18, 20),
                CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED, 1);
        host.addEvent("hidden", at(Calendar.DECEMBER, 10, 8), at(Calendar.DECEMBER, 10, 9), 0, 0);
        host.place();
        // The declined event in cell 20 and the event with visible 0 in cell 12 leave no mark.
        assertEquals(R.drawable.widget_mark, host.background(23));
        assertEquals(R.drawable.widget_mark, host.background(24));
        assertEquals(0, host.background(25));
        // Cell 17 is today and also holds the lunch, so it takes the combined today mark rather
        // than the plain today background.
        assertEquals(R.drawable.widget_today_mark, host.background(17));
        assertEquals(0, host.background(20));
        assertEquals(0, host.background(12));
    }

    @Test
    public void addedEventsRedrawByThemselvesClippedToThePage() {
        host.boot(WidgetTest.NOW, null);
        host.place();
        // These events arrive after placement, so only the provider's change notification can
        // bring about the redraw. The two-second idle lets that happen without any tap.
        host.addEvent("before", at(Calendar.NOVEMBER, 20, 9), at(Calendar.NOVEMBER, 30, 9), 0, 1);
        host.addEvent("after", at(Calendar.DECEMBER, 39, 9), at(Calendar.DECEMBER, 51, 9), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The page opens with November 29 and 30 in cells 1 and 2, so the part of the event from
        // November 20 to 28 falls off the page.
        assertEquals(R.drawable.widget_mark, host.background(1));
        assertEquals(R.drawable.widget_mark, host.background(2));
        assertEquals(0, host.background(3));
        assertEquals(0, host.background(40));
        // The page ends at January 9 in cell 42, so only January 8 and 9 of the later event show,
        // in cells 41 and 42.
        assertEquals(R.drawable.widget_mark, host.background(41));
        assertEquals(R.drawable.widget_mark, host.background(42));
    }

    @Test
    public void buildEventsKeepsTheRowsThatOverlapTheRange() {
        MatrixCursor cursor = new MatrixCursor(Event.EVENT_PROJECTION);
        cursor.addRow(new String[] {"10", "19"});
        cursor.addRow(new String[] {"18", "20"});
        cursor.addRow(new String[] {"30", "35"});
        cursor.addRow(new String[] {"31", "33"});
        ArrayList<Event> events = new ArrayList<Event>();
        // The range 20 to 30 keeps 18–20 and 30–35, which touch its ends, and drops 10–19 and
        // 31–33. The later call with a null cursor adds nothing.
        Event.buildEventsFromCursor(events, cursor, host.app, 20, 30);
        Event.buildEventsFromCursor(events, null, host.app, 20, 30);
        assertEquals(2, events.size());
        assertEquals(18, events.get(0).startDay);
        assertEquals(35, events.get(1).endDay);
    }

    @Test
    public void matrixCursorCopiesEveryRowAsStrings() {
        MatrixCursor source = new MatrixCursor(new String[] {"startDay", "title"});
        // Every value is copied through getString, so the integer comes back as its decimal text
        // and a null stays null.
        source.addRow(new Object[] {2461390, "a"});
        source.addRow(new Object[] {2461391, null});
        MatrixCursor copy = CalendarWidgetService.matrixCursorFromCursor(source);
        assertArrayEquals(source.getColumnNames(), copy.getColumnNames());
        assertEquals(2, copy.getCount());
        copy.moveToFirst();
        assertEquals("2461390", copy.getString(0));
        assertEquals("a", copy.getString(1));
        copy.moveToNext();
        assertEquals("2461391", copy.getString(0));
        assertNull(copy.getString(1));
    }
}
