/*
 * Tests the push-notification plugin end to end under Robolectric: the broadcast handler records
 * click, delete and overtime outcomes, UnityNotificationManager queues them, and the job service
 * or the pre-Lollipop report service posts them to a local HttpServer. The server records each
 * request's host and body, and can fail one chosen post with 500 to check that reporting stops
 * there. Tests seed state through addEventToReportService or broadcasts, then read the queue back
 * with stored and the server side with hosts and posts.
 */
package net.calravex.unitynotification;

import static net.calravex.unitynotification.NotificationEventHandler.ACTION_CLICK;
import static net.calravex.unitynotification.NotificationEventHandler.ACTION_DELETE;
import static net.calravex.unitynotification.NotificationEventHandler.ACTION_OVERTIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvador.test.test.MainActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// Reports go to a server of the test's own on localhost, through the JVM's proxy settings.
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's thread and read on the test thread, hence copy-on-write lists.
     */
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * 1-based number of the post that gets status 500; 0 fails none, because posts.size() is at
     * least 1 when it is compared.
     */
    private volatile int failingPost;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/puzzlebox/pushevent", exchange -> {
            hosts.add(exchange.getRequestURI().getHost());
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The size is taken after the add, so the first post counts as 1; length -1 sends no
            // body.
            exchange.sendResponseHeaders(posts.size() == failingPost ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        // HttpURLConnection reads these JVM-wide properties, so plain-HTTP report requests to any
        // host reach this server, and as proxy requests they carry the absolute URI whose host is
        // recorded.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * id 7 matches the request code of the alarm set in the first test, so the overtime cancel can
     * find it.
     */
    private Intent intent(String action) {
        return new Intent(action).setClass(app, NotificationEventHandler.class)
                .putExtra("country", "us").putExtra("pushName", "daily").putExtra("id", 7);
    }

    private List<String> stored() {
        List<String> events = new ArrayList<>();
        for (NotificationEvent e : UnityNotificationManager.getEvents(app)) {
            events.add(e.eventName + " " + e.pushName + " " + e.country + " " + e.result);
        }
        return events;
    }

    /**
     * The body's properties field is itself a JSON string, so it is parsed twice.
     */
    private List<String> postedPushNames() throws Exception {
        List<String> pushNames = new ArrayList<>();
        for (String post : posts) {
            pushNames.add(new JSONObject(new JSONObject(post).getString("properties")).getString("pushName"));
        }
        return pushNames;
    }

    /**
     * Polls every 10 ms and fails after 1000 tries, about ten seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
    }

    /**
     * onStartJob returning true means the work goes on in the background; the shadow flags when
     * jobFinished is called.
     */
    private void runJob() throws Exception {
        NotificationReportJobService service = Robolectric.setupService(NotificationReportJobService.class);
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
    }

    @Test
    public void clickDeleteAndOvertimeRecordTheirResults() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent overtime = new Intent(app, NotificationEventHandler.class).setAction(ACTION_OVERTIME);
        // Request code 7 with an intent equal in action and target to the one cancelOvertimeAlarm
        // builds, so a cancel for id 7 removes it.
        alarms.set(AlarmManager.RTC, 60_000, PendingIntent.getBroadcast(app, 7, overtime, 0));
        app.sendBroadcast(intent(ACTION_CLICK).putExtra("bundle", app.getPackageName()));
        app.sendBroadcast(intent(ACTION_DELETE));
        app.sendBroadcast(intent(ACTION_OVERTIME));
        // sendBroadcast only queues; idling the main looper delivers the three in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Click records click, delete records clean and overtime records noop, in delivery order.
        assertEquals(List.of("push_result daily us click", "push_result daily us clean", "push_result daily us noop"),
                stored());
    }

    @Test
    public void intentWithoutActionCountryOrPushNameRecordsNothing() {
        // Calling onReceive directly runs it synchronously, without the looper.
        NotificationEventHandler handler = new NotificationEventHandler();
        handler.onReceive(app, intent(null));
        // The String cast picks the String overload, replacing the country with null.
        handler.onReceive(app, intent(ACTION_DELETE).putExtra("country", (String) null));
        handler.onReceive(app, intent(ACTION_DELETE).putExtra("pushName", (String) null));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void jobRunPostsStoredEventsInOrderAndEmptiesTheList() throws Exception {
        UnityNotificationManager.addEventToReportService(app, "daily", "us", NotificationEvent.RESULT_CLICK);
        UnityNotificationManager.addEventToReportService(app, "weekly", "de", NotificationEvent.RESULT_CLEAN);
        assertEquals(List.of("push_result daily us click", "push_result weekly de clean"), stored());
        // The job is scheduled under job id 1.
        assertEquals(NotificationReportJobService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
        runJob();
        assertEquals(List.of("daily", "weekly"), postedPushNames());
        // Each posted event is removed from the queue.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void jobRunStopsAtFirstFailedPostAndKeepsTheRest() throws Exception {
        // With post 2 failing: a is posted and removed, b is posted but answered 500 so it stays
        // and the run ends, and c is never sent.
        failingPost = 2;
        for (String pushName : List.of("a", "b", "c")) {
            UnityNotificationManager.addEventToReportService(app, pushName, "us", NotificationEvent.RESULT_NOOP);
        }
        runJob();
        assertEquals(List.of("a", "b"), postedPushNames());
        assertEquals(List.of("push_result b us noop", "push_result c us noop"), stored());
    }

    @Test
    public void belowLollipopTheReportServicePostsTheEvent() throws Exception {
        // Forces the pre-Lollipop branch; the finally block restores a later level even if the
        // call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            UnityNotificationManager.addEventToReportService(app, "daily", "us", NotificationEvent.RESULT_NOOP);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertTrue(stored().isEmpty());
        // The event went only to the service, which must be built from the intent it was started
        // with.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationReportService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1 mimic the system starting the
        // service; the post happens off the test thread, hence the await.
        Robolectric.buildService(NotificationReportService.class, started).create().startCommand(0, 1);
        await(() -> posts.size() == 1);
        assertEquals(List.of("daily"), postedPushNames());
    }

    @Test
    public void postSendsTheEventJsonToProductionOrWhenDebuggableToTest() throws Exception {
        NotificationEvent event = new NotificationEvent("push_result", "daily", "us", NotificationEvent.RESULT_CLICK);
        // Returns true on a 200 answer; this first post goes to the production host.
        assertTrue(NotificationReportService.postEventToServer(app, event));
        // Changing the shared ApplicationInfo makes getDebugMode report true for the next post.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(NotificationReportService.postEventToServer(app, event));
        assertEquals(List.of("www.pushreport.example", "test.pushreport.example"), hosts);
        // Exact body: JSON with one-space indent and keys in this order, with properties holding
        // pushName and result as an escaped JSON string.
        assertEquals("{\n \"platform\": 1,\n \"eventName\": \"push_result\",\n \"properties\": \"{\\n \\\"pushName\\\": "
                + "\\\"daily\\\",\\n \\\"result\\\": \\\"click\\\"\\n}\",\n \"country\": \"us\"\n}", posts.get(0));
        // A non-ASCII push name and country and a null result still post, and the push name
        // survives the UTF-8 round trip as the third post.
        assertTrue(NotificationReportService.postEventToServer(app, new NotificationEvent("push_result", "每日", "中国", null)));
        assertEquals("每日", postedPushNames().get(2));
    }
}
