/*
 * Acts on two of the push SDK's callbacks. A pass-through message is parsed as JSON and shown as a
 * tappable system notification that opens PandoraEntry, with the message's payload field as the
 * pushExtra extra. When a client id arrives and a login token is stored in the android_user
 * preferences, a new thread posts the id to the bind endpoint through the shared
 * CustomerHttpClient1. The pid, online-state and command-result callbacks are empty.
 */
package io.dcloud.getuipush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import io.dcloud.AppUtils2;
import io.dcloud.H55F1E47C.R;
import io.dcloud.PandoraEntry;
import io.dcloud.business.CustomerHttpClient1;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来自个推的消息, 所有消息在线程中回调, 如果注册了该服务, 则务必要在 AndroidManifest中声明, 否则无法接受消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执<br>
 */
public class DemoIntentService extends GTIntentService {

    /**
     * 接收服务进程 pid
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }
    /**
     * 当收到来至个推的消息时，回调执行本方法。
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // 透传消息的处理，详看SDK demo
        // The payload is expected to be JSON such as {"title":…,"content":…,"payload":…}.
        byte[] payload = msg.getPayload();
        if(payload==null){
            AppUtils2.printLog_d("DemoIntentService", "receiver payload = null");
        }
        else {
            String data = new String(payload);
            AppUtils2.printLog_d("DemoIntentService", "receiver payload = " + data);
            //{"title":"推送标题","content":"推送内容","payload":"传递给应用的参数"}
            try {
                // Malformed JSON is only printed, and no notification is shown. optString gives an
                // empty string for a missing key, so a payload without title or content still
                // posts a notification with empty text.
                JSONObject jsonObj = new JSONObject(data);
                String title = jsonObj.optString("title");
                String message = jsonObj.optString("content");
                String pushExtra = jsonObj.optString("payload");
                if(title!=null&&message!=null){
                    if(pushExtra==null){
                        pushExtra = "";
                    }
                    sendMyNotification(title,message,pushExtra);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMyNotification(String notiTitle,String notiText,String pushExtra){
        // The id falls in 0..99 and is also the PendingIntent request code, so each notification
        // gets its own tap intent. Two messages that draw the same number share an id, and the
        // later one replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extra.
        int notificationID = new Random().nextInt(100);
        Context context = getApplicationContext();
        // 点击后的动作
        Intent intent = new Intent(context, PandoraEntry.class);
        intent.putExtra("pushExtra",pushExtra);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconId = R.drawable.push;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            iconId = R.drawable.push2;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // Auto-cancel removes the notification when it is tapped. DEFAULT_ALL adds the system
        // sound, vibration and lights.
        Notification notification = mBuilder
                .setContentTitle(notiTitle)
                .setContentText(notiText)
                .setContentIntent(contentIntent)
                .setTicker(notiTitle)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(iconId)
                .build();

        mNotificationManager.notify(notificationID, notification);
    }
    /**
     * Set while a bind post is running so that client-id callbacks arriving during the post are
     * skipped. It is cleared once doPost returns.
     */
    private boolean isBindingClientid = false;
    private final String bindUrl = AppUtils2.baseUrl+"/Api/app/bindorunbind";
    /**
     * 接收 cid
     */
    @Override
    public void onReceiveClientId(Context context, String clientid) {
    	AppUtils2.printLog_d("DemoIntentService", "onReceiveClientId -> " + "clientid = " + clientid);
    	if(isBindingClientid==false){
    		// MODE_MULTI_PROCESS makes the preference file reload when another process has changed
    		// it, so a token saved elsewhere in the app is seen here. With no stored token,
    		// nothing is sent.
    		SharedPreferences sp = getSharedPreferences("android_user",Context.MODE_MULTI_PROCESS);
    		final String token = sp.getString("token", "");
    		if(token.length()!=0){
    			new Thread(new Runnable() {
    				public void run() {
    					isBindingClientid = true;
    					
    					StringEntity reqEntity = null;
    					try {
    						// If building the entity fails, reqEntity stays null and is still
    						// passed to doPost. doPost also sends the token as the cookie.
    						reqEntity = new StringEntity("token="+token+"&clientid="+clientid+"&platform=1");
    						reqEntity.setContentType("application/x-www-form-urlencoded");
    					} catch (UnsupportedEncodingException e) {
    						e.printStackTrace();
    					}
    					CustomerHttpClient1 postHttpClient = CustomerHttpClient1.getInstance();
    					String result = postHttpClient.doPost(bindUrl,reqEntity,token);
    					// The result is only logged. A null result or an error string changes
    					// nothing, and the bind is not retried.
    					if(result!=null&&!result.equals("")){
    						AppUtils2.printLog_d("DemoIntentService", "绑定clientid result:"+result);
        				}
    					isBindingClientid = false;
    				}
    			}).start();
    		}
    	}
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

}
