/*
 * Takes one location fix on request and hands the result to JavaScript in a WebView. The page
 * registers its WebView with setCallbackInfo and calls startLocation. The listener then calls
 * receiveAndroidLocationInfo in that page, with state 1 plus lat, lng and address, or with state 0
 * on failure, and stops the client. isDingweiZhong marks a request in flight so that a new start
 * stops the old one first.
 */
package io.dcloud.mylocation;

import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.AppUtils2;
import io.dcloud.common.util.ReflectUtils;

import org.json.JSONObject;

public class GetLocationUtil {
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * True from startLocation until the listener fires, and read only by startLocation.
     */
    private boolean isDingweiZhong = false;

    public GetLocationUtil(){
        AppUtils2.printLog_d("GetLocationUtil", "onCreate");
        initLocation();
    }
    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(ReflectUtils.getApplicationContext());
        locationOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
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
    private WebView callbackWebview = null;
    /**
     * A null argument is logged and ignored, so any WebView set before is kept. If none has been
     * set, results are logged but not delivered.
     */
    public void setCallbackInfo(WebView appWebview){
        AppUtils2.printLog_d("GetLocationUtil", "setCallbackInfo");
        if(appWebview==null){
            AppUtils2.printLog_d("GetLocationUtil", "callbackWebview==null");
        }
        else{
            this.callbackWebview = appWebview;
        }
    }
    public void startLocation(){
        AppUtils2.printLog_d("GetLocationUtil", "startLocation");
        // Stopping first drops a pending request so that only the new one reports back.
        if(isDingweiZhong){ //停止上一次定位
            AppUtils2.printLog_d("GetLocationUtil", "先停止定位");
            locationClient.stopLocation();
        }
        locationClient.startLocation();
        isDingweiZhong = true;
    }
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Cleared first so that every outcome, success or failure, ends the in-flight state.
            // The stopLocation call at the end runs on every path.
            isDingweiZhong = false;
            if(location!=null){
                if(location.getErrorCode()==0){
                    String address = location.getAddress();
                    if(address==null||address.length()==0){
                        // An empty address becomes bracketed coordinates, for example
                        // [31.2,121.5].
                        address = "["+location.getLatitude()+","+location.getLongitude()+"]";
                    }
                    String result = address+"（"+location.getLongitude()+","+location.getLatitude()+")";
                    AppUtils2.printLog_d("GetLocationUtil", result);
                    sendLocationInfo(location.getLatitude(),location.getLongitude(),address);
                }
                else{
                    StringBuffer sb = new StringBuffer();
                    sb.append("get location fail"+"\n");
                    sb.append("code:"+location.getErrorCode()+"\n");
                    sb.append("info:"+location.getErrorInfo()+"\n");
                    sb.append("detail:"+location.getLocationDetail()+"\n");
                    String result = sb.toString();
                    AppUtils2.printLog_d("GetLocationUtil", result);
                    noticeLocationFail();
                }
            }
            else{
                AppUtils2.printLog_d("GetLocationUtil", "get location fail: location==null");
                noticeLocationFail();
            }
            stopLocation();
        }
    };
    private void sendLocationInfo(final double lat, final double lng, final String address) {
        AppUtils2.printLog_d("GetLocationUtil", "sendLocationInfo");
        if(callbackWebview!=null){
            // 地址需转义后再拼入脚本
            String json = "{\"state\":1,\"lat\":"+lat+", \"lng\":"+lng+", \"address\":"+JSONObject.quote(address)+"}";
            // The javascript: URL runs the call in the current page, which must define
            // receiveAndroidLocationInfo.
            callbackWebview.loadUrl("javascript:receiveAndroidLocationInfo("+json+")");
        }
    }
    private void noticeLocationFail(){
        if(callbackWebview!=null){
            AppUtils2.printLog_d("GetLocationUtil", "noticeLocationFail");
            // Failure sends only state 0, with no reason. The error code stays in the log.
            String json = "{\"state\":0}";
            callbackWebview.loadUrl("javascript:receiveAndroidLocationInfo("+json+")");
        }
    }
    private void stopLocation(){
        AppUtils2.printLog_d("GetLocationUtil", "停止定位");
        locationClient.stopLocation();
    }
    /**
     * Called by the page when it is done with this object. Afterwards the client is null, so this
     * object cannot locate again.
     */
    public void destroyLocation() {
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要调用onDestroy函数
             * 其他情况也要调用
             */
            //销毁位置客户端，释放资源
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }
}
