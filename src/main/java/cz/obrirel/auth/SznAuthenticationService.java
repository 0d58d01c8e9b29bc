package cz.obrirel.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service through which the account framework binds SznAccountAuthenticator. Its manifest
 * meta-data "android.accounts.AccountAuthenticator" names the XML that SznAuthorizationInfo reads.
 */
public class SznAuthenticationService extends Service {

    private SznAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, on the main thread, because the authenticator makes its Handler when built.
        mAuthenticator = new SznAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
