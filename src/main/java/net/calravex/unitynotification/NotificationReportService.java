/*
 * Started service that posts NotificationEvents from a static in-memory queue to a report
 * endpoint, using one background thread. Events come in through addEvent. The thread blocks on the
 * queue, puts any event whose post fails back into the queue, and quits once connectivity is
 * reported lost. A connectivity receiver starts a new thread when a network returns.
 * postEventToServer is static and is also used by the job service.
 */
package net.calravex.unitynotification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class NotificationReportService extends Service {

    /**
     * Written by the connectivity receiver and read by the post thread; volatile so the thread
     * sees the change. It starts true so the first thread runs before any broadcast arrives.
     */
    private volatile boolean hasNetWork = true;
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            // Once a network is available the post thread is restarted. startPostThread returns
            // early while a thread is still recorded.
            if (networkInfo != null && networkInfo.isAvailable()) {
                LogUtils.getInstance(context).d(LOG_TAG, "network ok");
                hasNetWork = true;
                startPostThread();
            } else {
                hasNetWork = false;
                LogUtils.getInstance(context).d(LOG_TAG, "no network");
            }
        }
    }



    /**
     * The test endpoint is used when UnityNotificationManager.getDebugMode returns true.
     */
    private static String SERVER_PRODUCTION = "http://www.pushreport.example/api/puzzlebox/pushevent";
    private static String SERVER_TEST = "http://test.pushreport.example/api/puzzlebox/pushevent";

    /**
     * Static, so the queue is shared with addEvent callers that hold no service instance. It is
     * unbounded, so put and offer never wait for space.
     */
    public static LinkedBlockingQueue<NotificationEvent> events = new LinkedBlockingQueue<>();
    /**
     * Non-null while a post thread is recorded. It is reset to null only when the thread leaves
     * its loop because the network flag became false.
     */
    private volatile Thread postThread;

    private static String LOG_TAG = "lily";

    private IntentFilter intentFilter;

    private NetworkChangeReceiver networkChangeReceiver;



    public NotificationReportService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.getInstance(this).d(LOG_TAG, "NotificationReportService start");

        startPostThread();

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the thread if it is blocked in take() and ends it through the catch
        // path.
        unregisterReceiver(networkChangeReceiver);
        Thread thread = postThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.getInstance(this).d(LOG_TAG, "onStartCommand");

        // Each start command only makes sure a post thread is running.
        startPostThread();



        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing when a thread is already recorded, so repeated start commands and network
     * broadcasts share a single poster.
     */
    private void startPostThread() {
        if (postThread != null) {
            LogUtils.getInstance(this).d(LOG_TAG, "postThread is not null");
            return;
        }

        postThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The network flag is checked only before take(). A thread already blocked
                        // there notices the loss only after the next event arrives.
                        if(!hasNetWork){
                            break;
                        }
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG, "service get event");
                        NotificationEvent event = events.take();
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG, "service got event" + event.eventName + " count " + events.size());
                        Boolean result = postEventToServer(NotificationReportService.this, event);
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG, "service result:" + result);
                        // A failed event is offered back at the tail, so it is retried after any
                        // events queued in the meantime.
                        if (!result) {
                            events.offer(event);
                        }
                    }
                    // Reached only through the lost-network break. Clearing the field lets the
                    // receiver start a fresh thread later.
                    postThread = null;
                } catch (InterruptedException e) {
                    // After an interrupt postThread stays non-null, so this instance never starts
                    // another thread.
                    LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG, "service exception:" + (e == null ? "" : e.getMessage()));
                    e.printStackTrace();
                }

            }
        });

        postThread.start();
    }


    /**
     * put on the unbounded queue does not wait for space. If put is interrupted, the interruption
     * is only logged and the event is not queued.
     */
    public static void addEvent(Context context, NotificationEvent event) {
        try {
            events.put(event);
        } catch (InterruptedException e) {
            LogUtils.getInstance(context).d(LOG_TAG, "service exception:" + (e == null ? "" : e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for status 200. Any other status, or any exception from the URL,
     * connection, JSON or I/O, returns false. The connection is always disconnected in finally.
     */
    public static Boolean postEventToServer(Context context, NotificationEvent event) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(UnityNotificationManager.getDebugMode(context) ? SERVER_TEST : SERVER_PRODUCTION);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept","application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            JSONObject json = new JSONObject();
            // The body holds platform 1, eventName, country and properties. toString(1) indents
            // with one space per level.
            json.put("platform", 1);
            json.put("eventName", event.eventName);
            JSONObject properties = new JSONObject();
            properties.put("pushName", event.pushName);
            if (!TextUtils.isEmpty(event.result)) {
                properties.put("result", event.result);
            }

            // properties is stored as a JSON text string inside the outer object rather than as a
            // nested object. It holds pushName, plus result only when that is non-empty.
            json.put("properties", properties.toString(1));
            json.put("country", event.country);
            String jsonString = json.toString(1);
            LogUtils.getInstance(context).d(LOG_TAG, "post ::" + jsonString);
            wr.write(jsonString.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // getResponseCode sends the request and waits for the status; it runs after the body
            // stream has been closed.
            int responseCode = connection.getResponseCode();
            LogUtils.getInstance(context).d(LOG_TAG, "statusCode ::" + responseCode);
            if (responseCode == 200) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.getInstance(context).d(LOG_TAG, "service  exception:" + (e == null ? "" : e.getMessage()));
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
