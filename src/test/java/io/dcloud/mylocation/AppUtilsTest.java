/*
 * Checks that AppUtils writes the token to the "android_user" preferences that the services read.
 */
package io.dcloud.mylocation;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void savedTokenIsWhatTheServicesReadAndDeleteRemovesIt() {
        // the services read it as GetLocationService and DemoIntentService do
        SharedPreferences services = RuntimeEnvironment.getApplication()
                .getSharedPreferences("android_user", Context.MODE_MULTI_PROCESS);
        new AppUtils().saveSharedPreferencesInfo("token", "token-1");
        assertEquals("token-1", services.getString("token", ""));
        new AppUtils().deleteSharedPreferencesInfo("token");
        // After the delete, the read falls back to "", the same value a token that was never saved
        // gives.
        assertEquals("", services.getString("token", ""));
    }
}
