/*
 * Common base for the app's activities: it ties each activity's lifecycle to the web-socket
 * manager, the stats library and a Google Play services check. On resume it first sends the user
 * to the terms screen when the loaded configuration asks for it, and only otherwise checks Play
 * services. Back presses go first to visible fragments that intercept them; at the task root a
 * confirmation dialog guards exit. The error and progress helpers post their UI work to a handler,
 * so they can be called from loader callbacks.
 */
package cz.pelsatra.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.fragment.BackPressInterceptor;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.ui.DialogManager;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.webanalytics.WAConfig;
import cz.obrirel.stats.webanalytics.WAStats;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String LOG_TAG = App.LOG_TAG_PREFIX + getClass().getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static, so the recoverable-error dialog is shown at most once per process, across all
     * activities.
     */
    private static boolean googlePlayServicesErrorShown = false;

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on that
     * thread.
     */
    protected Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        WebSocketManager.instance.onSomeActivityResumed();

        if (requireAcceptedTerms()) {
            Configuration configuration = Backend.configurationResource().getData();
            // The configuration and its user may both still be null; in either case no redirect
            // happens.
            if (configuration != null && configuration.getUser() != null
                    && configuration.getUser().shouldShowTermAcceptation()) {
                startActivity(AcceptTermActivity.createIntent(this));
                finish();
                // Returning here skips the Play services check for an activity that is already
                // finishing.
                return;
            }
        }

        checkPlayServices();
    }

    /**
     * Returns whether or not the device is supported. If a correctable error occurs, the
     * error is displayed.
     *
     * @return true if the device is supported, false otherwise
     */
    protected boolean checkPlayServices() {
        boolean isSupported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable result shows the Play services dialog once and returns false. An
        // unrecoverable result finishes this activity and also returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!googlePlayServicesErrorShown) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    googlePlayServicesErrorShown = true;
                }
            } else {
                LogExt.i(LOG_TAG, "This device is not supported.");
                finish();
            }
            isSupported = false;
        }
        return isSupported;
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebSocketManager.instance.onSomeActivityPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();

        SznStats.onStart(this, "YOUR_SZNSTATS_APP_KEY", createWebAnalyticsConfig(true, "lide"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        SznStats.onStop(this);
    }

    /**
     * Subclasses that must stay reachable before the terms are accepted override this to return
     * false.
     */
    protected boolean requireAcceptedTerms() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager() != null) {
            if (getSupportFragmentManager().getFragments() != null) {
                // Only visible fragments that implement BackPressInterceptor are asked, and the
                // first one that returns true consumes the press.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.isVisible() && fragment instanceof BackPressInterceptor) {
                        if (((BackPressInterceptor) fragment).onBackPressed()) {
                            return;
                        }
                    }
                }
            }
        }

        // At the task root a plain back press would close the app, so the user confirms first;
        // deeper activities go back normally.
        if (isTaskRoot()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_app_exit_confirm)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    protected void showErrorDialog(final Exception ex) {
        Utils.logError(null, ex);
        // Posting defers the dialog until the current callback, such as onLoadFinished, has
        // returned, while the error itself is logged immediately.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.instance().showError(BaseActivity.this, ex);
            }
        });
    }

    protected void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment.hideProgress(getSupportFragmentManager());
            }
        });
    }

    private static WAConfig createWebAnalyticsConfig(boolean logConnectivity, String projectName) {
        // Production host, real sending rather than fake, and the device's HTTP user agent taken
        // from the http.agent system property.
        final WAConfig config = new WAConfig(WAStats.Host.Prod, projectName);
        config.setFake(false);
        config.setLogConnectivity(logConnectivity);
        config.setUserAgent(System.getProperty("http.agent"));
        return config;
    }
}
