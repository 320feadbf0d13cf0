/*
 * Writes a meeting into the device calendar. addCalendarEvent asks writableCalendar for a calendar
 * id, inserts the event row, reads the new row's id from the returned URI and then inserts a
 * reminder row tied to that id. The reminder can only be written after the event exists, because
 * it needs the event id.
 */
package com.valvirex.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.log.L;

import java.util.TimeZone;

/**
 * Meeting reminders in the system calendar, through the calendar provider: the event goes into
 * the first calendar the user can write to, with a reminder 10 minutes before it starts.
 */
public final class CalendarReminderUtils {

    private static final String TAG = "CalendarReminderUtils";
    /**
     * Stored in the reminder row's MINUTES column: how long before DTSTART the alert fires.
     */
    private static final int REMIND_MINUTES = 10;

    private CalendarReminderUtils() {
    }

    /**
     * Inserts an event; answers its id, or -1 when there is no writable calendar or the provider
     * refused (no permission).
     */
    public static long addCalendarEvent(Context context, String title, String description, String location,
                                        long start, long duration) {
        try {
            long calendarId = writableCalendar(context);
            if (calendarId < 0) {
                return -1;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.EVENT_LOCATION, location);
            event.put(CalendarContract.Events.DTSTART, start);
            // DTSTART and DTEND are milliseconds since the epoch. For example, start 1,000,000
            // with duration 1,800,000 (30 minutes) gives an end of 2,800,000.
            event.put(CalendarContract.Events.DTEND, start + duration);
            // Flags the event as having an alarm, to match the reminder row inserted below.
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            // The provider needs a time zone for timed events, so the device's default zone is
            // used.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                return -1;
            }
            // The insert URI ends with the new row's id, so ".../events/42" gives 42.
            long eventId = Long.parseLong(eventUri.getLastPathSegment());
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, REMIND_MINUTES);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            return eventId;
        } catch (SecurityException | IllegalArgumentException e) {
            L.e(TAG, "calendar event not added", e);
            return -1;
        }
    }

    private static long writableCalendar(Context context) {
        // Keeps calendars whose access level is at least contributor, which are the ones that
        // accept new events. Try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            // Uses the first row in the provider's order. A null cursor or an empty result gives
            // -1, which addCalendarEvent checks with calendarId < 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }
}
