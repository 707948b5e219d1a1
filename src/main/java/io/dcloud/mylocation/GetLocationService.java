/*
 * A foreground service that takes one location fix per start and uploads it until a stored end
 * time is near. Each onStartCommand reads token and endTime from android_user, sets a wake-up
 * alarm ten minutes ahead that broadcasts the start action AlarmReceiver2 answers by restarting
 * this service, and requests a single fix. The listener updates the foreground notification and
 * posts the coordinates on a background thread. A reply status of 99 or 100 goes back through
 * myHandler to the main thread, which changes the notification text to a re-login prompt. A
 * missing token or a near end time stops the service.
 */
package io.dcloud.mylocation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.AppUtils2;
import io.dcloud.H55F1E47C.R;
import io.dcloud.PandoraEntry;
import io.dcloud.business.CustomerHttpClient1;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class GetLocationService extends Service {
    /**
     * Created once in onCreate, so onStartCommand can rely on it. It is set to null in onDestroy.
     */
    private AMapLocationClient locationClient = null;
    private CustomerHttpClient1 postHttpClient = null;

    /**
     * Refreshed on every start command and read by the upload thread.
     */
    private String token = "";
    private final String dingweiUrl = AppUtils2.baseUrl+"/Api/App/uploadlocation";

    /**
     * 600000 ms. This is both the alarm delay and the minimum time that must remain before endTime
     * for another round.
     */
    private final long jiangeTime = 10 * 60 * 1000; //定位时间间隔 单位为毫秒

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils2.printLog_d("GetLocationService", "GetLocationService onCreate");
        initLocation();
        // Goes foreground at once. Later calls replace this notification in place because every
        // call uses id 999.
        sendForeNotification("群英云考勤");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences("android_user", Context.MODE_MULTI_PROCESS);
        token = sp.getString("token", "");
        long endTime = sp.getLong("endTime", 0);

        AppUtils2.printLog_d("GetLocationService", "endTime："+endTime);
        // Example: with endTime 25 minutes ahead, the start at minute 0 and the alarm-driven start
        // at minute 10 each schedule the next alarm and locate. At minute 20 only 300000 ms
        // remain, which is not more than 600000, so the service stops without locating. An endTime
        // of 0 means none is stored, and it also stops the service.
        if(!token.equals("")&&endTime!=0&&(endTime-System.currentTimeMillis())>jiangeTime){
            Intent i = new Intent("my_alarm_start_dingwei");
            PendingIntent sender = PendingIntent.getBroadcast(this,
                    0, i, 0);
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // A one-shot alarm on wall-clock time that wakes the device. The chain continues only
            // because each start sets the next alarm.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + jiangeTime,
                    sender);
            //开始定位任务
            AppUtils2.printLog_d("GetLocationService", "startLocation");
            // With once-location enabled, this yields a single callback to locationListener.
            locationClient.startLocation();
        }
        else{
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(this);
        //设置定位参数
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络
        mOption.setGpsFirst(false);//可选，设置是否gps优先，只在高精度模式下有效
        mOption.setHttpTimeOut(20000);//可选，设置网络请求超时时间。在仅设备模式下无效
        mOption.setInterval(2000);//可选，设置定位间隔
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(true);//可选，设置是否单次定位
            mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新。如果设置为true,会自动变为单次定位，持续定位时不要使用
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);//可选， 设置网络请求的协议。可选HTTP或者HTTPS
        mOption.setSensorEnable(false);//可选，设置是否使用传感器
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描。如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位
        return mOption;
    }

    /**
     * Skips the upload when no token was read. The post runs on a new thread because doPost blocks
     * on the network.
     */
    private void uploadLocation(final double lat, final double lng, final String address) {
        if(token==null||token.length()==0){
            return;
        }
        if(postHttpClient==null){
            postHttpClient = CustomerHttpClient1.getInstance();
        }

        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                params.add(new BasicNameValuePair("latitude", "" + lat));
                params.add(new BasicNameValuePair("longitude", "" + lng));
                params.add(new BasicNameValuePair("address", address));

                //创建UrlEncodedFormEntity对象
                UrlEncodedFormEntity entity = null;
                try {
                    // UTF-8 form encoding escapes every value, for example
                    // latitude=31.2&longitude=121.5.
                    entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(entity!=null){
                    String result = postHttpClient.doPost(dingweiUrl,entity,token);
                    // Only a non-empty body without doPost's "error" prefix is parsed. A body that
                    // is not JSON is just printed.
                    if(result!=null&&!result.equals("")&&!result.startsWith("error")){
                        AppUtils2.printLog_d("GetLocationService", "result:"+result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            int state = obj.optInt("status");
                            // optInt gives 0 when status is absent. The notification change goes
                            // through myHandler because this code runs on the worker thread.
                            if(state==99||state==100){
                                myHandler.sendEmptyMessage(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there. Only what 1 is
     * handled.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                sendForeNotification("请重新登陆");
            }
        }
    };
    /**
     * Runs for each fix requested in onStartCommand. For any error code other than 0, only a log
     * is written and nothing is uploaded. The next alarm still starts a new attempt.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if(location!=null){
                if(location.getErrorCode()==0){
                    String address = location.getAddress();
                    if(address==null||address.length()==0){
                        // An empty address falls back to bracketed coordinates, for example
                        // [31.2,121.5], for the log and the upload. The notification below gets
                        // the provider's raw address instead.
                        address = "["+location.getLatitude()+","+location.getLongitude()+"]";
                    }
                    String result = address+"（"+location.getLongitude()+","+location.getLatitude()+")";
                    AppUtils2.printLog_d("GetLocationService", result);
                    sendForeNotification(location.getAddress());
                    uploadLocation(location.getLatitude(),location.getLongitude(),address);
                }
                else{
                    StringBuffer sb = new StringBuffer();
                    sb.append("get location fail"+"\n");
                    sb.append("code:"+location.getErrorCode()+"\n");
                    sb.append("info:"+location.getErrorInfo()+"\n");
                    sb.append("detail:"+location.getLocationDetail()+"\n");
                    String result = sb.toString();
                    AppUtils2.printLog_d("GetLocationService", result);
                }
            }
            else{
                AppUtils2.printLog_d("GetLocationService", "get location fail: location==null");
            }
        }
    };
    /**
     * Makes the built notification the foreground one under id 999, so calling again replaces the
     * shown text instead of adding another notification. The content info is the current time as
     * HH:mm, and tapping opens PandoraEntry.
     */
    public void sendForeNotification(String address) {
        int iconId = R.drawable.push;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            iconId = R.drawable.push2;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentInfo(formatter.format(curDate));
        builder.setContentText(address);
        builder.setContentTitle("群英云外勤定位");
        builder.setSmallIcon(iconId);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, PandoraEntry.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent); // build()在API level 16及以上可用
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {

            notification = builder.getNotification();
        }
        startForeground(999, notification);
    }

    private void destroyLocation() {
        AppUtils2.printLog_d("GetLocationService", "destroyLocation");
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要调用onDestroy函数
             * 其他情况也要调用
             */
            //销毁位置客户端，释放资源
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the location client, removes the foreground notification, and clears
        // pending handler messages so that no re-login notice is shown after destroy.
        destroyLocation();
        stopForeground(true);
        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
    }
}
