package io.dcloud.getuipush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.igexin.sdk.GTIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import appserver.AppServer;
import io.dcloud.AppUtils2;
import io.dcloud.Device;
import io.dcloud.PandoraEntry;
import io.dcloud.mylocation.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The empty token is accepted as well, so that a binding sent without a stored token would
        // show up in bindings.
        server = new AppServer("token-1", ""); // keeps even a request with an empty token, were one sent
        AppUtils2.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Android's part: runs the push service that was started, until it stops itself. */
    private DemoIntentService run(Intent intent) throws InterruptedException {
        DemoIntentService service = Robolectric.buildService(DemoIntentService.class, intent).create().startCommand(0, 1).get();
        // An IntentService stops itself once its work queue is empty, so this waits until the
        // callbacks on the work thread have finished.
        Device.until(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private Intent message(String payload) {
        return new Intent(app, DemoIntentService.class)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initPushBindsClientIdOnlyWithStoredTokenAndStopPushStopsService() throws Exception {
        GetuiPushUtils push = new GetuiPushUtils();
        push.initPush();
        // With no token stored yet, the client id is delivered but no binding is expected; the
        // size check further down proves that.
        run(Device.nextStarted(DemoIntentService.class));

        new AppUtils().saveSharedPreferencesInfo("token", "token-1");
        // PushManager keeps the client id it drew first and delivers it again, so the binding and
        // getClientId agree.
        push.initPush();
        run(Device.nextStarted(DemoIntentService.class));
        Device.until(() -> !server.bindings.isEmpty());
        Map<String, String> binding = server.bindings.get(0);
        assertEquals("token-1", binding.get("token"));
        assertEquals(push.getClientId(), binding.get("clientid"));
        assertNotNull(push.getClientId());
        assertEquals("1", binding.get("platform"));
        // One binding means the first run, made without a token, posted nothing, although the
        // server would have kept a post with an empty token.
        assertEquals(1, server.bindings.size());

        push.stopPush();
        // Robolectric records the stop request that stopPush causes, and this reads it back.
        assertEquals(DemoIntentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void messagePostsNotificationThatOpensPandoraEntryAndNonJsonPostsNone() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        run(message("{\"title\":\"考勤提醒\",\"content\":\"请在九点前打卡\",\"payload\":\"page=sign\"}"));
        assertEquals(1, nm.getActiveNotifications().length);
        StatusBarNotification first = nm.getActiveNotifications()[0];
        Notification notification = first.getNotification();
        assertEquals("考勤提醒", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("请在九点前打卡", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the notification's tap would launch; the message's own
        // payload field travels in the pushExtra extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PandoraEntry.class.getName(), tap.getComponent().getClassName());
        assertEquals("page=sign", tap.getStringExtra("pushExtra"));

        run(message("not json"));
        // A payload that is not JSON adds no notification.
        assertEquals(1, nm.getActiveNotifications().length);

        run(message("{\"title\":\"second\",\"content\":\"text\",\"payload\":\"\"}"));
        StatusBarNotification[] shown = nm.getActiveNotifications();
        boolean secondShown = false;
        for (StatusBarNotification each : shown) {
            secondShown |= "second".equals(String.valueOf(each.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(secondShown);
        boolean sameId = shown.length == 1 && shown[0].getId() == first.getId(); // the two drew the same 0-99 id
        // A second notification replaces the first only when both drew the same id, so the test
        // accepts one or two.
        assertEquals(sameId ? 1 : 2, shown.length);
    }
}
