/*
 * Drives the app end to end as its web pages would, and prints one numbered line for each stage.
 * In order: push registration binds a client id on the server, a one-off location fix reaches a
 * WebView, the start alarm launches tracking that uploads a fix and shows a notification, and the
 * end alarm stops tracking. Robolectric records the services the app starts but does not run them.
 * So each stage builds the started service itself from the intent that Device.nextStarted finds,
 * and Device.until waits until the server or page shows the result.
 */
package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;

import appserver.AppServer;
import io.dcloud.getuipush.DemoIntentService;
import io.dcloud.getuipush.GetuiPushUtils;
import io.dcloud.mylocation.AppUtils;
import io.dcloud.mylocation.GetLocationService;
import io.dcloud.mylocation.GetLocationUtil;

/**
 * The app started as its web pages would drive it, with Robolectric as Android and the server stand-in
 * from stubs/. Run by the README's example command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer("token-1");
        // This has to be set before any service is created. The server takes a free loopback port,
        // so the URL changes from run to run.
        AppUtils2.baseUrl = server.url();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("1. server stand-in at " + server.url() + "; the page logs in with token-1");
        new AppUtils().saveSharedPreferencesInfo("token", "token-1");
        // endTime is 8 hours ahead (8 * 3600 * 1000 = 28,800,000 ms), far more than the nine
        // minutes with which the service test sees tracking stop at once.
        app.getSharedPreferences("android_user", Context.MODE_MULTI_PROCESS).edit()
                .putLong("endTime", System.currentTimeMillis() + 8 * 3600 * 1000).commit();

        GetuiPushUtils push = new GetuiPushUtils();
        push.initPush();
        // Runs the push service on the client id that initPush delivered; with the token saved
        // above, the app can then post the binding.
        Robolectric.buildService(DemoIntentService.class, Device.nextStarted(DemoIntentService.class)).create().startCommand(0, 1);
        Device.until(() -> !server.bindings.isEmpty());
        System.out.println("2. push client id " + push.getClientId() + "; server binding " + server.bindings.get(0));

        WebView page = new WebView(app);
        GetLocationUtil location = new GetLocationUtil();
        location.setCallbackInfo(page);
        location.startLocation();
        // The fix is sent only once the location SDK has registered a GPS listener, so it is not
        // lost before the request exists.
        Device.gpsFix(31.2304, 121.4737);
        Device.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        System.out.println("3. the page is called: " + shadowOf(page).getLastLoadedUrl());

        app.sendBroadcast(new Intent("my_alarm_start_dingwei"));
        // Idling the main looper lets the alarm receiver run, and the receiver asks for
        // GetLocationService to be started.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<GetLocationService> tracking = Robolectric.buildService(GetLocationService.class,
                Device.nextStarted(GetLocationService.class)).create().startCommand(0, 1);
        Device.gpsFix(31.2304, 121.4737);
        // The server keeps an upload only when its PHPSESSID cookie and token field both hold
        // token-1, so a non-empty list shows that the upload carried the saved token.
        Device.until(() -> !server.locations.isEmpty());
        Notification shown = shadowOf(tracking.get()).getLastForegroundNotification();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("4. tracking: server location " + server.locations.get(0) + "; notification \""
                + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"; next alarm at "
                + new Date(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime));

        app.sendBroadcast(new Intent("my_alarm_end_dingwei"));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the stop request, so the service is destroyed here to run its
        // teardown and drop its foreground notification.
        if (shadowOf(app).getNextStoppedService() != null) {
            tracking.destroy();
        }
        System.out.println("5. tracking stopped; foreground notification removed: "
                + shadowOf(tracking.get()).isForegroundStopped());
        // Frees the loopback port; later runs start their own server.
        server.stop();
    }
}
