package io.dcloud.mylocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocationClientOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import appserver.AppServer;
import io.dcloud.AppUtils2;
import io.dcloud.Device;

@RunWith(RobolectricTestRunner.class)
public class GetLocationServiceTest {
    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000.
     */
    private static final long HOUR = 3600 * 1000;
    private Application app;
    private AlarmManager alarms;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        server = new AppServer("token-1");
        AppUtils2.baseUrl = server.url();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<GetLocationService> startTracking(String token, long endTime) {
        // Writes to the same "android_user" file that AppUtils writes and the services read.
        app.getSharedPreferences("android_user", Context.MODE_PRIVATE).edit()
                .putString("token", token).putLong("endTime", endTime).commit();
        app.sendBroadcast(new Intent("my_alarm_start_dingwei"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast receiver only asks for the start; Robolectric does not run the service, so
        // it is built and started here from that request.
        return Robolectric.buildService(GetLocationService.class, Device.nextStarted(GetLocationService.class))
                .create().startCommand(0, 1);
    }

    private static String notificationText(GetLocationService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // null when no foreground notification has been shown yet.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startAlarmTakesFixUploadsItAndArmsNextAlarm() throws Exception {
        long before = System.currentTimeMillis();
        GetLocationService service = startTracking("token-1", before + 3 * HOUR).get();
        assertEquals("群英云考勤", notificationText(service));
        assertEquals(AMapLocationClientOption.AMapLocationProtocol.HTTPS, new AMapLocationClientOption().getLocationProtocol());
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The next alarm falls 600000 ms (10 minutes) after the start. The window runs from just
        // before the start to just after it, so the slack is only the test's own running time.
        assertTrue(at >= before + 600000 && at <= System.currentTimeMillis() + 600000);

        Device.gpsFix(31.2304, 121.4737);
        Device.until(() -> !server.locations.isEmpty());
        Map<String, String> upload = server.locations.get(0);
        assertEquals("token-1", upload.get("token"));
        double lat = Double.parseDouble(upload.get("latitude"));
        double lng = Double.parseDouble(upload.get("longitude"));
        // The upload is not the raw fix. 31.2304 was fed and 31.2285 is expected, a gap of 0.0019,
        // wider than the 0.001 tolerance.
        assertEquals(31.2285, lat, 0.001);
        assertEquals(121.4782, lng, 0.001);
        // The address field is the uploaded latitude and longitude in brackets, as the strings the
        // server received.
        assertEquals("[" + upload.get("latitude") + "," + upload.get("longitude") + "]", upload.get("address"));
        assertEquals(1, server.locations.size());
    }

    @Test
    public void serverAskingForLoginShowsReloginNotification() throws Exception {
        // token-unknown is not among the server's tokens, so the upload is answered {"status":99}.
        // The service then shows the relogin text, and nothing is kept.
        GetLocationService service = startTracking("token-unknown", System.currentTimeMillis() + 3 * HOUR).get();
        Device.gpsFix(31.2304, 121.4737);
        Device.until(() -> "请重新登陆".equals(notificationText(service)));
        assertTrue(server.locations.isEmpty());
    }

    @Test
    public void withoutTokenOrTimeLeftServiceStopsAndArmsNothing() {
        // An empty token makes the service stop itself at once.
        GetLocationService noToken = startTracking("", System.currentTimeMillis() + 3 * HOUR).get();
        assertTrue(shadowOf(noToken).isStoppedBySelf());
        // 9 minutes (540,000 ms) left is less than the 600000 ms step to the next alarm, and the
        // service stops itself.
        GetLocationService nearEnd = startTracking("token-1", System.currentTimeMillis() + 9 * 60 * 1000).get();
        assertTrue(shadowOf(nearEnd).isStoppedBySelf());
        // Neither of the two starts armed an alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void endAlarmStopsServiceAndReleasesLocationClient() throws Exception {
        ServiceController<GetLocationService> controller = startTracking("token-1", System.currentTimeMillis() + 3 * HOUR);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The test waits for the SDK's GPS listener, so the later check that the listener is gone
        // means something.
        Device.until(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());

        app.sendBroadcast(new Intent("my_alarm_end_dingwei"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GetLocationService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric only records the stop, so destroying the service runs its teardown: the
        // foreground notification is stopped and removed, and the location client is released.
        controller.destroy();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
        // the released client unbinds the location SDK's service and stops listening to GPS
        Device.until(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        // The GPS listener list is empty again once the client is released.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
