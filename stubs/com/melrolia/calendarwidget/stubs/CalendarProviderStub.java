/*
 * Serves the calendar authority from an in-memory SQLite table that is lost with the provider.
 */
package com.melrolia.calendarwidget.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;

import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar). It keeps events in
 * SQLite and answers the two calls made on it: an insert at Events.CONTENT_URI, which notifies
 * Instances.CONTENT_URI as the real provider does, and the query of Instances/begin/end. The
 * column visible stands in for the visibility of the event's calendar.
 */
public class CalendarProviderStub extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // Each row is exactly one instance. Unlike the real provider, it does not expand recurring
        // events.
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER,"
                + " dtend INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, visible INTEGER DEFAULT 1,"
                + " startDay INTEGER, endDay INTEGER, startMinute INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long start = values.getAsLong(Events.DTSTART);
        long end = values.getAsLong(Events.DTEND);
        // The days and the minute of an instance are those of the local time zone.
        row.put(Instances.START_DAY, julianDay(start));
        row.put(Instances.END_DAY, julianDay(end));
        row.put(Instances.START_MINUTE, (start + offset(start)) % (24 * 60 * 60 * 1000L) / 60000);
        long id = mDb.insert("events", null, row);
        getContext().getContentResolver().notifyChange(Instances.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Answers instances/when/begin/end with the events that overlap that range. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // The service's selection has no arguments of its own; the range is bound as parameters.
        String where = "dtstart <= ? AND dtend >= ?" + (selection == null ? "" : " AND (" + selection + ")");
        return mDb.query("events", projection, where,
                new String[] {segments.get(3), segments.get(2)}, null, null, sortOrder);
    }

    private static int julianDay(long millis) {
        return Time.getJulianDay(millis, offset(millis) / 1000);
    }

    private static long offset(long millis) {
        return TimeZone.getDefault().getOffset(millis);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Unlike the real provider, delete and update change nothing and report zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
