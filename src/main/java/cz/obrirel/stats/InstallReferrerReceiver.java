package cz.obrirel.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receiver used for receiving "INSTALL_REFERRER" broadcast to obtain referral attribution
 * Install referral string is stored in SharedPreferences
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
  private static final String TAG = "InstallReferrerReceiver";

  @Override
  public void onReceive(Context context, Intent data) {
    try {
      if (data.hasExtra("referrer")) {
        String string = data.getStringExtra("referrer");
        saveInstallReferrer(context, string);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception parsing referrer.", e);
    }
  }

  /**
   * Saves install referrer to application's shared preferences
   */
  public static void saveInstallReferrer(Context context, String referrer) {
    SharedPreferences prefs = SznStats.getSharedPreferences(context);
    // commit() writes synchronously, so the value is on disk before onReceive returns. A null
    // referrer removes the key.
    prefs.edit().putString("install_referrer", referrer).commit();
  }

}
