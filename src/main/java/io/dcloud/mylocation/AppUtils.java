/*
 * Writes or removes one string in the android_user preferences, the file from which the push and
 * location services read the token. Both methods commit synchronously, so the change is on disk
 * before they return.
 */
package io.dcloud.mylocation;

import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.common.util.ReflectUtils;

public class AppUtils {

    public void saveSharedPreferencesInfo(String key,String value) {
        Context context = ReflectUtils.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("android_user", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public void deleteSharedPreferencesInfo(String key) {
        Context context = ReflectUtils.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("android_user", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }
}
