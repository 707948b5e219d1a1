/*
 * Checks GetLocationUtil's one-off fix for a page. It calls receiveAndroidLocationInfo in the
 * WebView with a JSON argument through a javascript: URL, with state 0 when the fix fails and
 * state 1 with lat, lng and address when it succeeds. destroyLocation lets the location SDK's
 * service go.
 */
package io.dcloud.mylocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;

import com.amap.api.location.AMapLocationClientOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Device;

@RunWith(RobolectricTestRunner.class)
public class GetLocationUtilTest {
    private static final String CALL = "javascript:receiveAndroidLocationInfo(";

    @Test
    public void pageGetsStateZeroOnFailedFixThenTheFixOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebView page = new WebView(app);
        GetLocationUtil util = new GetLocationUtil();
        util.setCallbackInfo(page);
        util.startLocation(); // no location permission: the fix fails
        Device.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Without the permission the page gets only {"state":0}.
        assertEquals(CALL + "{\"state\":0})", shadowOf(page).getLastLoadedUrl());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        util.startLocation();
        util.startLocation(); // a start while one runs stops that one first
        Device.gpsFix(31.2304, 121.4737);
        // The URL still holds the failure call until the new fix arrives, so the test waits for
        // state 1 rather than for any URL.
        Device.until(() -> shadowOf(page).getLastLoadedUrl().contains("\"state\":1"));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(CALL) && url.endsWith(")"));
        // Removes the call prefix and the closing parenthesis, which leaves the JSON object that
        // the page receives.
        JSONObject info = new JSONObject(url.substring(CALL.length(), url.length() - 1));
        // As in the service upload, 31.2304 was fed but 31.2285 is expected; the 0.0019 gap is
        // wider than the tolerance.
        assertEquals(31.2285, info.getDouble("lat"), 0.001);
        assertEquals(121.4782, info.getDouble("lng"), 0.001);
        assertEquals("[" + info.get("lat") + "," + info.get("lng") + "]", info.getString("address"));
        assertEquals(AMapLocationClientOption.AMapLocationProtocol.HTTPS, new AMapLocationClientOption().getLocationProtocol());
        util.destroyLocation(); // the page is done with it: the location SDK's service is let go
        Device.until(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
