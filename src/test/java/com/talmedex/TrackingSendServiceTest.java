/*
 * Runs TrackingSendService under Robolectric against a local TrackerStub process started once for
 * the whole class. The stub first prints its address, which is set as talmedex.server so that
 * connectToURL sends tracker URLs there. It then prints each request it gets, and a background
 * thread moves those lines into a queue that received reads. Each test starts with a fresh service
 * in the foreground and registers to get a sid. It then checks the tracker's log, the reply sent
 * to a Messenger, or the alarm left in AlarmManager.
 */
package com.talmedex;

import static com.talmedex.Constants.Actions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingSendServiceTest {

    private static Process tracker;
    /**
     * Static, so it spans all tests; lines left over from one test are skipped or consumed by
     * later received calls.
     */
    private static final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private TrackingSendService service;

    @BeforeClass
    public static void startTracker() throws Exception {
        // Port 0 lets the stub pick a free port; first and second become its deeplink parameters 1
        // and 2.
        tracker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerStub.java", "0", "first", "second").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(tracker.getInputStream()));
        // The first line the stub prints is its base URL, printed before any request can arrive.
        System.setProperty("talmedex.server", out.readLine());
        new Thread(() -> out.lines().forEach(requests::add)).start();
    }

    @AfterClass
    public static void stopTracker() {
        tracker.destroy();
    }

    @Before
    public void setUp() {
        service = Robolectric.setupService(TrackingSendService.class);
        // setProcesses replaces the whole list, so each call leaves exactly one process, this
        // package's.
        setForeground(true);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = service.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(service.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private Intent intent(Constants.Actions action) {
        return new Intent(service, TrackingSendService.class).putExtra(Constants.SEND_ACTION, action);
    }

    /** The next request to reach the tracker that starts with path. */
    private static String received(String path) throws InterruptedException {
        // Waits up to ten seconds for each line and returns null once none comes in that time.
        for (String line; (line = requests.poll(10, TimeUnit.SECONDS)) != null; )
            if (line.startsWith(path))
                return line;
        return null;
    }

    /** Runs the intent and answers what its Messenger got. */
    private Object reply(Intent intent) {
        // A one-element array lets the lambda store the result, and the sentinel tells a missing
        // message apart from a message whose obj is null.
        Object[] reply = {"no reply"};
        intent.putExtra("service_messenger", new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            reply[0] = msg.obj;
            return true;
        })));
        service.onHandleIntent(intent);
        // Runs the handler's queued message on the main looper, so reply[0] is set before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Registers this install through a DEFAULT send, and answers its sid. */
    private String register() {
        service.onHandleIntent(intent(DEFAULT));
        return TalmeDexHelper.getSID(service);
    }

    /** The action of the pending alarm, checked to be ten minutes on. */
    private Object scheduledAction() {
        var alarm = shadowOf(service.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 600000 ms is ten minutes, checked to within five seconds of now.
        assertEquals(System.currentTimeMillis() + 600000, alarm.getTriggerAtMs(), 5000.0);
        return shadowOf(alarm.operation).getSavedIntent().getSerializableExtra(Constants.SEND_ACTION);
    }

    @Test
    public void defaultSendStoresSidAndSchedulesTheNextSendInTheForegroundOnly() {
        setForeground(false);
        // In the background the DEFAULT send leaves the sid empty and schedules nothing.
        assertEquals("", register());
        assertNull(shadowOf(service.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        setForeground(true);
        String sid = register();
        assertTrue(sid.length() > 1);
        assertEquals(DEFAULT, scheduledAction());
        // The tracker answers "1" to a known sid, which is not stored.
        assertEquals(sid, register());
    }

    @Test
    public void customEventsReachTheTracker() throws Exception {
        String sid = register();
        service.onHandleIntent(intent(CUSTOM_EVENT).putExtra("custom_event_name", "level up"));
        // Expects the app's talmedex_app_key meta-data to read demo-app-key.
        String query = "app_key=demo-app-key&sid=" + sid + "&cename=";
        // The event name is percent-encoded, a space becoming %20.
        assertEquals("/cgi-bin/customeventnotify.pl?" + query + "level%20up", received("/cgi-bin/customeventnotify.pl"));

        service.onHandleIntent(intent(CUSTOM_EVENT_PARAMS).putExtra("custom_event_name", "buy").putExtra("custom_event_params", "&item=sword"));
        // The params are appended raw after the name, so their own & and = reach the tracker
        // unchanged.
        assertEquals("/cgi-bin/customeventnotify.pl?" + query + "buy&item=sword", received("/cgi-bin/customeventnotify.pl"));
    }

    @Test
    public void promoAnswersTheInviteUrlAndRetriesWhenOffline() {
        String sid = register();
        assertEquals(System.getProperty("talmedex.server") + "/invite?sid=" + sid, reply(intent(GET_PROMO)));

        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(reply(intent(GET_PROMO)));
        assertEquals(GET_PROMO, scheduledAction());
    }

    @Test
    public void invitedCountsTheOtherInstalls() {
        String sid = register();
        int before = Integer.parseInt((String) reply(intent(GET_INVITED).putExtra("invite_n", 1)));
        // Clearing the sid makes the next register create a second install with the same app key,
        // which raises by one the count seen from the restored first sid.
        TalmeDexHelper.saveSid(service, "");
        register();
        TalmeDexHelper.saveSid(service, sid);
        assertEquals(String.valueOf(before + 1), reply(intent(GET_INVITED).putExtra("invite_n", 1)));
    }

    @Test
    public void deeplinkAnswersTheParameterOfThatNumber() {
        register();
        // The stub's arguments are 0, first and second, so number 2 gives second, and 3 is past
        // the end and gives an empty string.
        assertEquals("second", reply(intent(GET_DEEPLINK_PARAM).putExtra("param_number", 2)));
        assertEquals("", reply(intent(GET_DEEPLINK_PARAM).putExtra("param_number", 3)));
    }
}
