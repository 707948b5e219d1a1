/*
 * Wraps the push SDK's PushManager, bound to the application context. initPush starts the SDK and
 * sends its messages to DemoIntentService, getClientId reads the current id, and stopPush stops
 * the push service.
 */
package io.dcloud.getuipush;

import android.content.Context;

import com.igexin.sdk.PushManager;

import io.dcloud.AppUtils2;
import io.dcloud.common.util.ReflectUtils;

public class GetuiPushUtils {
	private Context context = null;
	public GetuiPushUtils(){
		context = ReflectUtils.getApplicationContext();
		AppUtils2.printLog_d("GetuiPushUtils", "GetuiPushUtils OnCreate");
	}
	/**
	 * 初始化push
	 */
	public void initPush(){
		AppUtils2.printLog_d("GetuiPushUtils", "GetuiPushUtils initPush");
		// 完整初始化
		PushManager.getInstance().initialize(context,null);
		// 注册透传消息接收服务
		PushManager.getInstance().registerPushIntentService(context,DemoIntentService.class);
	}
	public String getClientId(){
		return PushManager.getInstance().getClientid(context);
	}
	public void stopPush(){
		PushManager.getInstance().stopService(context);
	}
}
