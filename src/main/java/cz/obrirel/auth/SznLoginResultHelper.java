package cz.obrirel.auth;

import android.app.Activity;
import android.content.Intent;

/**
 * Usefull to check result in an easy way.
 */
public class SznLoginResultHelper {

    /**
     * Method which does easy mapping from activity result to SznAccount. So if you have custom Activity, you can easily check the result with this method. Usefull when you're using
     * dispatchActivityResult.
     * 
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data from Intent
     * @param accountListener Listener to call back on account callback
     * @return true if the result was used, false otherwise
     */
    public static boolean handleResult(int requestCode, int resultCode, Intent data,
            SznAccountListener accountListener) {

        // requestCode is not checked, so any OK or cancelled result is handled.
        boolean result = true;
        if (resultCode == Activity.RESULT_OK) {
            // On RESULT_OK, data must be non-null. The user is null if EXTRA_SZN_ACCOUNT is
            // absent.
            SznUser sznUser = data.getExtras().getParcelable(SznAccountAuthenticator.EXTRA_SZN_ACCOUNT);
            accountListener.onAccountLoggedIn(sznUser);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            accountListener.onCancel();
        } else {
            // Other result codes leave the listener untouched and return false.
            result = false;
        }
        return result;
    }

}
