package io.dcloud.mylocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dcloud.AppUtils2;

public class AlarmReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // The start action starts GetLocationService, the end action stops it, and any other
        // action is ignored. A null action throws here.
        if(intent.getAction().equals("my_alarm_start_dingwei")){
            AppUtils2.printLog_d("AlarmReceiver", "my_alarm_start_dingwei");
            Intent i = new Intent(context, GetLocationService.class);
            context.startService(i);
        }
        else if(intent.getAction().equals("my_alarm_end_dingwei")){
            AppUtils2.printLog_d("AlarmReceiver", "my_alarm_end_dingwei");
            Intent i = new Intent(context, GetLocationService.class);
            context.stopService(i);
        }

    }
}
