package com.melsavio.grow.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.melsavio.grow.data.bean.HabitRecordBean;

import java.util.TimeZone;

/**
 * Daily reminders of a target in the system calendar: one event named after the target, repeated
 * on each of its 21 days at 20:00, with an alert. The event's description carries the target id,
 * so it is found again after the target was replaced. Without calendar access nothing is found
 * and nothing changes.
 */
public class CalendarUtil {
    private static final String ACCOUNT = "grow";
    private static final String MARK = "grow_target_";
    private static final long REMIND_AT = 20 * 60 * 60 * 1000L;

    /** Whether an event with this title exists (also events of version 1.0.1). */
    public static boolean isReminderExist(String title) {
        return count(CalendarContract.Events.TITLE + "=?", new String[]{title}) > 0;
    }

    /** Whether the target's reminder exists, by its id or, when given, its title. */
    public static boolean isReminderExist(String title, int targetId) {
        return count(selection(title), args(title, targetId)) > 0;
    }

    public static void addReminder(String title, int targetId, long startTime) {
        try {
            ContentResolver cr = Utils.getApp().getContentResolver();
            long calendarId = getCalendarId(cr);
            if (calendarId < 0) {
                return;
            }
            long start = (startTime == 0 ? HabitRecordBean.getTodayZeroPointTimestamps() : startTime) + REMIND_AT;
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, MARK + targetId);
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.DURATION, "PT30M");
            event.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=" + HabitRecordBean.TOTAL_DAYS);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
            if (uri == null) {
                return;
            }
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(uri));
            reminder.put(CalendarContract.Reminders.MINUTES, 0);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        } catch (RuntimeException e) {
            // No calendar access (SecurityException) or no calendar provider.
        }
    }

    /** Deletes the target's reminder, found by its id or, when given, its title. */
    public static void deleteReminder(String title, int targetId) {
        try {
            Utils.getApp().getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    selection(title), args(title, targetId));
        } catch (RuntimeException e) {
            // No calendar access or no calendar provider.
        }
    }

    private static String selection(String title) {
        String byId = CalendarContract.Events.DESCRIPTION + "=?";
        return title == null ? byId : "(" + byId + " OR " + CalendarContract.Events.TITLE + "=?)";
    }

    private static String[] args(String title, int targetId) {
        return title == null ? new String[]{MARK + targetId} : new String[]{MARK + targetId, title};
    }

    private static int count(String selection, String[] args) {
        try (Cursor cursor = Utils.getApp().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.DELETED + "=0 AND " + selection, args, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A calendar the app may write to; a local one of its own is made when there is none.
     */
    private static long getCalendarId(ContentResolver cr) {
        try (Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor("#08DF88"));
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = cr.insert(uri, values);
        return created == null ? -1 : ContentUris.parseId(created);
    }
}
