/*
 * Stand-in for the Gemius SDK's MobilePlugin service (an analytics service that no registry serves):
 * the extras' names that the project uses, and a service that takes each hit and sends nothing.
 */
package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MobilePlugin extends Service {
    public static final String IDENTIFIER = "identifier";
    public static final String SERVERPREFIX = "serverprefix";
    public static final String EXTRAPARAMS = "extraparams";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
