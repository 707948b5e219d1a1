// Stand-in for the push SDK's PushManager (no registry serves that SDK). It assigns this device a client id
// and hands it to the registered intent service; there is no push server behind it.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private String clientId = null;
    private Class<? extends GTIntentService> intentService = null;

    public static PushManager getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, Class<?> userPushService) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        deliverClientId(context);
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
        deliverClientId(context);
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }

    public synchronized void stopService(Context context) {
        if (intentService != null) {
            context.stopService(new Intent(context, intentService));
        }
    }

    private void deliverClientId(Context context) {
        if (clientId != null && intentService != null) {
            context.startService(new Intent(context, intentService).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }
}
