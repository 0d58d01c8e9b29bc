/*
 * Shown when the user's profile has been deleted; it offers to log out or to restore the profile.
 * onUserDeleted starts it in a fresh task unless a static flag says it is already up, and that
 * flag clears again in onDestroy. On create it shows the deletion time from the cached
 * configuration. The restore button runs the user-delete loader: success restarts the app, and
 * failure hides the progress and shows an error.
 */
package cz.pelsatra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.loader.UserDeleteLoader;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeletedUserActivity extends BaseActivity {

    private static final int LOADER_USER_UNDELETE = 1;

    /**
     * Static and shared by every call to onUserDeleted, so repeated deletion notices open only one
     * instance until that instance is destroyed.
     */
    private static boolean activityDisplayed = false;

    private SimpleLoaderCallback<Boolean> userDeleteLoaderCallback = new SimpleLoaderCallback<Boolean>() {
        @Override
        public Loader<Result<Boolean>> onCreateLoader(int id, Bundle args) {
            return new UserDeleteLoader(DeletedUserActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Result<Boolean>> loader, Result<Boolean> data) {
            // Destroyed before handling, so the finished result is not delivered again after the
            // activity restarts.
            getSupportLoaderManager().destroyLoader(loader.getId());

            if (data.getStatus() == Result.Status.ERROR) {
                hideProgressDialog();
                showErrorDialog(data.getException());
            } else {
                App.get().restart();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deleted_user);

        Configuration config = Backend.configurationResource().getData();
        // Without a configuration, a user or a deletion time, the delete_time view keeps the text
        // from the layout.
        if (config != null && config.getUser() != null) {
            Date deletedTime = config.getUser().getDeletedTime();
            if (deletedTime != null) {
                TextView info = (TextView) findViewById(R.id.delete_time);

                // Date and time are formatted separately, as day.month.four-digit year and 24-hour
                // hours:minutes in the device's default time zone. They are then passed as the two
                // format arguments of the message.
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                DateFormat tf = new SimpleDateFormat("HH:mm");

                info.setText(getString(R.string.err_profile_deleted_extended,
                        df.format(deletedTime), tf.format(deletedTime)));
            }
        }

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthUtils.logout();
            }
        });

        findViewById(R.id.btn_undelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undeleteUser();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the same loader ID and callback as undeleteUser.
        Utils.initStartedLoaderCallback(getSupportLoaderManager(), LOADER_USER_UNDELETE, userDeleteLoaderCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityDisplayed = false;
    }

    private void undeleteUser() {
        ProgressDialogFragment.showProgress(getSupportFragmentManager(), getString(R.string.msg_waiting));
        // Uses restartLoader, so each click sends a new request even if a loader with this ID
        // remains.
        getSupportLoaderManager().restartLoader(LOADER_USER_UNDELETE,
                UserDeleteLoader.createArgs(false),
                userDeleteLoaderCallback);
    }

    public static void onUserDeleted() {
        if (!activityDisplayed) {
            activityDisplayed = true;
            Intent intent = new Intent(App.get(), DeletedUserActivity.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK drops the activities already in that task, so back cannot return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            App.get().startActivity(intent);
        }
    }
}
