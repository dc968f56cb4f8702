/*
 * Holds one push outcome as four public strings; the constants name the one event type and the
 * three results (click, clean, noop) that the notification code records.
 */
package net.calravex.unitynotification;

public class NotificationEvent {
    public static final String EVENT_PUSH_RESULT = "push_result";
    public static final String RESULT_CLICK = "click";
    public static final String RESULT_CLEAN = "clean";
    public static final String RESULT_NOOP = "noop";

    public String eventName;
    public String pushName;
    public String country;
    public String result;

    /**
     * The argument order matches the element order UnityNotificationManager writes and reads back,
     * index 0 to 3.
     */
    public NotificationEvent(String eventName, String pushName, String country, String result) {
        this.eventName = eventName;
        this.pushName = pushName;
        this.country = country;
        this.result = result;
    }
}
