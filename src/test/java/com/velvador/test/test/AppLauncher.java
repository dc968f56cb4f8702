/*
 * Runs the app headless under Robolectric as a scripted launcher rather than a check: it builds
 * MainActivity, calls the activity methods named in the unity system property, sends the
 * notification broadcasts named in the notification property, then runs the report job once and
 * waits for it to end. Log output is sent to stdout, so the stub SDK and Unity lines show what the
 * game did.
 */
package com.velvador.test.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import net.calravex.unitynotification.NotificationEventHandler;
import net.calravex.unitynotification.NotificationReportJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start (see README): mvn -q test -Dtest=AppLauncher [-Dunity=...] [-Dnotification=...]
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Robolectric keeps log lines in memory by default; streaming them to stdout makes the run
        // visible.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls are split by ';' and fields by ','; e.g. "unityShowAd,Shop,AdManager,OnAdResult"
        // looks up unityShowAd(String, String, String) and passes the three strings. Only the
        // method name is trimmed, and arguments cannot contain commas.
        for (String call : System.getProperty("unity", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            String[] parts = call.split(",");
            // Every parameter is taken as String, so only public all-String methods can be called
            // this way.
            Class<?>[] types = new Class<?>[parts.length - 1];
            Arrays.fill(types, String.class);
            activity.getClass().getMethod(parts[0].trim(), types)
                    .invoke(activity, (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
        }
        String notifications = System.getProperty("notification", "");
        // With no notifications the job is not run at all.
        if (notifications.isBlank()) {
            return;
        }
        // Each entry is action suffix, pushName, country, e.g. "CLICK,daily,us" sends action
        // net.calravex.unitynotification.ACTION_CLICK; fewer than three fields throws.
        for (String notification : notifications.split(";")) {
            String[] parts = notification.split(",");
            activity.sendBroadcast(new Intent("net.calravex.unitynotification.ACTION_" + parts[0].trim())
                    .setClass(activity, NotificationEventHandler.class).putExtra("pushName", parts[1])
                    .putExtra("country", parts[2]).putExtra("bundle", activity.getPackageName()));
        }
        // Delivers the queued broadcasts so their events are stored before the job reads them.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationReportJobService job = Robolectric.setupService(NotificationReportJobService.class);
        // The job gets null parameters; the loop then waits, with no limit, until the service
        // calls jobFinished.
        job.onStartJob(null);
        while (!shadowOf(job).getIsJobFinished()) {
            Thread.sleep(10);
        }
    }
}
