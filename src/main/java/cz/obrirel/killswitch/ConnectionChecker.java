package cz.obrirel.killswitch;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectionChecker {

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Waits for the network: the receiver runs {@link Killswitch#init} again once it is up.
     */
    static void registerReceiver(Context context, String appName) {
        context.getApplicationContext().registerReceiver(NetworkChangeReceiver.getInstance(appName),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
