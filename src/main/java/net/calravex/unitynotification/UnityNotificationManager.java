/*
 * Queues push-notification outcomes for reporting and starts the worker that sends them. On
 * Lollipop and later, addEventToReportService appends the event to a JSON list in the private
 * preferences file under key events and starts NotificationReportJobService; getFirstEvent and
 * removeFirstEvent read and drop the oldest entry. Older devices hand the event straight to
 * NotificationReportService instead. All writers hold the class lock, so an append and a head
 * removal never interleave their read-modify-write.
 */
package net.calravex.unitynotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;

public class UnityNotificationManager {
    private static final String PREFS = "unity_notification";

    /**
     * Cancels the pending overtime alarm for a notification: AlarmManager matches by action,
     * target component and request code, ignoring extras, so id must be the request code the alarm
     * was set with, as the plugin test does with 7.
     */
    public static void cancelOvertimeAlarm(Context context, int id) {
        Intent intent = new Intent(context, NotificationEventHandler.class).setAction(NotificationEventHandler.ACTION_OVERTIME);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, intent, 0));
    }

    public static void addEventToReportService(Context context, String pushName, String country, String result) {
        NotificationEvent event = new NotificationEvent(NotificationEvent.EVENT_PUSH_RESULT, pushName, country, result);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Same monitor as the static synchronized methods, so this read-append-write cannot
            // interleave with removeFirstEvent and lose an event; Java monitors are reentrant, so
            // calling getEvents inside is fine.
            synchronized (UnityNotificationManager.class) {
                ArrayList<NotificationEvent> events = getEvents(context);
                events.add(event);
                saveEvents(context, events);
            }
            // Started only after the save, so the job finds the new event in storage.
            NotificationReportJobService.startJobService(context);
        } else {
            // This branch never touches the stored list; the plugin test checks that it stays
            // empty.
            NotificationReportService.addEvent(context, event);
            context.startService(new Intent(context, NotificationReportService.class));
        }
    }

    public static synchronized ArrayList<NotificationEvent> getEvents(Context context) {
        ArrayList<NotificationEvent> events = new ArrayList<>();
        try {
            // A missing key gives "[]" and so an empty list; each entry is a four-string array,
            // e.g. ["push_result","daily","us","click"] becomes one event.
            JSONArray stored = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("events", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONArray e = stored.getJSONArray(i);
                events.add(new NotificationEvent(e.getString(0), e.getString(1), e.getString(2), e.getString(3)));
            }
        } catch (JSONException e) {
            LogUtils.getInstance(context).d("lily", "stored events unreadable: " + e.getMessage());
        }
        return events;
    }

    /**
     * Null on an empty queue; within this class events are only appended at the end and removed
     * from the front, so the head returned here stays the head until removeFirstEvent.
     */
    public static NotificationEvent getFirstEvent(Context context) {
        ArrayList<NotificationEvent> events = getEvents(context);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Does nothing on an empty list, so no write happens.
     */
    public static synchronized void removeFirstEvent(Context context) {
        ArrayList<NotificationEvent> events = getEvents(context);
        if (!events.isEmpty()) {
            events.remove(0);
            saveEvents(context, events);
        }
    }

    /**
     * True when the app is built debuggable; the plugin test sets FLAG_DEBUGGABLE and then sees
     * reports go to the test host.
     */
    public static boolean getDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Not locked itself, as both callers already hold the class lock; elements are written in the
     * index order getEvents reads them back.
     */
    private static void saveEvents(Context context, ArrayList<NotificationEvent> events) {
        JSONArray stored = new JSONArray();
        for (NotificationEvent e : events) {
            stored.put(new JSONArray(Arrays.asList(e.eventName, e.pushName, e.country, e.result)));
        }
        // commit writes synchronously before returning, unlike apply, so the list is on disk
        // before the report worker is started.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("events", stored.toString()).commit();
    }
}
