/*
 * Handles broadcasts for a notification being clicked, swiped away or timing out. Each one cancels
 * that notification's pending timeout alarm, then records one report event through
 * UnityNotificationManager. A click also launches the package named in the "bundle" extra.
 */
package net.calravex.unitynotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 处理通知上的行为（点击，删除，超时）
 */
public class NotificationEventHandler extends BroadcastReceiver {
    public static String ACTION_CLICK = "net.calravex.unitynotification.ACTION_CLICK";
    public static String ACTION_DELETE = "net.calravex.unitynotification.ACTION_DELETE";
    public static String ACTION_OVERTIME = "net.calravex.unitynotification.ACTION_OVERTIME";
    private String LOG_TAG = "lily";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.getInstance(context).d(LOG_TAG, "intent received");

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String country = intent.getStringExtra("country");
        String pushName = intent.getStringExtra("pushName");
        // A missing id extra becomes 0, and that 0 is then used to cancel an alarm.
        int id = intent.getIntExtra("id", 0);
        // A broadcast without an action, country or pushName is ignored completely: no alarm is
        // cancelled and nothing is reported.
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(country) || TextUtils.isEmpty(pushName)) {
            return;
        }

        LogUtils.getInstance(context).d("lily","cancel from NotificationEventHandler");
        // The cancel happens before the action is checked, so even an unknown action stops the
        // timeout alarm, though it reports nothing.
        UnityNotificationManager.cancelOvertimeAlarm(context,id);

        // Click maps to RESULT_CLICK, delete to RESULT_CLEAN and overtime to RESULT_NOOP. Only
        // click also opens the game.
        if (ACTION_CLICK.equals(action)) {
            showGameUI(context, intent);
            UnityNotificationManager.addEventToReportService(context, pushName, country, NotificationEvent.RESULT_CLICK);
        } else if (ACTION_DELETE.equals(action)) {
            LogUtils.getInstance(context).d(LOG_TAG, "ACTION_DELETE received");
            UnityNotificationManager.addEventToReportService(context, pushName, country, NotificationEvent.RESULT_CLEAN);

        } else if (ACTION_OVERTIME.equals(action)) {
            LogUtils.getInstance(context).d(LOG_TAG, "ACTION_OVERTIME received");
            UnityNotificationManager.addEventToReportService(context, pushName, country, NotificationEvent.RESULT_NOOP);
        }


    }

    /**
     * Starts the launcher activity of the package named by the "bundle" extra, using the
     * receiver's context.
     */
    private void showGameUI(Context context, Intent intent) {
        LogUtils.getInstance(context).d(LOG_TAG, "ACTION_CLICK received");
        String pkg = intent.getStringExtra("bundle");
        LogUtils.getInstance(context).d(LOG_TAG, "bundle: " + pkg);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        context.startActivity(launch);
    }
}
