/*
 * Turns the rows of an Instances query into Events that hold only their inclusive start and end
 * days. Rows that lie wholly outside the requested day range are dropped. The caller supplies the
 * list to fill, kept events are appended to it in cursor order, and a null cursor leaves the list
 * unchanged.
 */
package com.melrolia.calendarwidget;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;

/**
 * One instance of a calendar event, reduced to the Julian days that it covers.
 */
public class Event {

    /**
     * The Instances columns that buildEventsFromCursor reads, in this order.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY
    };

    private static final int PROJECTION_START_DAY_INDEX = 0;

    private static final int PROJECTION_END_DAY_INDEX = 1;

    /**
     * The first and the last Julian day of the instance, both inclusive.
     */
    public int startDay;

    public int endDay;

    /**
     * Adds an Event for each row of the cursor that overlaps startDay to endDay. The cursor may
     * hold its values as strings, as the copy that the service makes does.
     */
    public static void buildEventsFromCursor(ArrayList<Event> events, Cursor cursor,
            Context context, int startDay, int endDay) {
        if (cursor == null) {
            return;
        }
        // Moving to -1 first rewinds a cursor that has already been read, so each call walks every
        // row.
        for (cursor.moveToPosition(-1); cursor.moveToNext();) {
            Event event = new Event();
            event.startDay = Integer.parseInt(cursor.getString(PROJECTION_START_DAY_INDEX));
            event.endDay = Integer.parseInt(cursor.getString(PROJECTION_END_DAY_INDEX));
            // With a range of 20 to 30, a row from 10 to 19 ends before the range and is skipped.
            // A row from 18 to 20 touches the range start and is kept.
            if (event.startDay > endDay || event.endDay < startDay) {
                continue;
            }
            events.add(event);
        }
    }
}
