/*
 * Shows a kill-switch reply as a dialog that stays until one of its action buttons is used.
 * onCreate reads the reply from the launching intent, fills the title, message and one button per
 * action, then registers for lifecycle callbacks of every activity in the application. When
 * another activity resumes, maybeBringToFront starts a fresh copy of this dialog on top with the
 * same reply and finishes the current one, so the app stays covered. The die and cancel buttons
 * resolve the result through Killswitch and unregister the callbacks. Link buttons open a URL and
 * leave the dialog in place.
 */
package cz.obrirel.killswitch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.obrirel.killswitch.model.AbstractResponse;
import cz.obrirel.killswitch.model.Action;

import java.util.List;

public final class KillswitchActivity extends AppCompatActivity implements Application.ActivityLifecycleCallbacks {

    static final String KEY_RESPONSE = "response";

    private AbstractResponse mResponse;

    /**
     * Class name of the last resumed activity in the app, null until the first resume; it tells a
     * switch away from this dialog apart from its own resume.
     */
    private String mCurrentActivityClassname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        // With this and the empty onBackPressed, only an action button closes the dialog.
        setFinishOnTouchOutside(false);
        mResponse = getIntent().getParcelableExtra(KEY_RESPONSE);
        fillUi();

        // Registered last, so the first callback is this activity's own resume, which only records
        // its class name.
        getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void fillUi() {
        final TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        alertTitle.setText(mResponse.getTitle());
        final TextView message = (TextView) findViewById(R.id.message);
        message.setText(mResponse.getMessage());
        createActions(mResponse.getActions());
    }

    private void createActions(List<Action> actions) {
        final ViewGroup actionContainer = (ViewGroup) findViewById(R.id.actionContainer);
        for (int i = 0; i < actions.size(); i++) {
            createAction(actions.get(i), actionContainer, i);
        }
    }

    private void createAction(final Action action, ViewGroup container, int index) {
        // Inflating with a non-null root attaches the template to the container and returns the
        // container itself, so the new button is found by its position index; this relies on each
        // template adding exactly one child.
        final ViewGroup actionView = (ViewGroup) getLayoutInflater().inflate(R.layout.action_template, container);
        final Button actionButton = (Button) actionView.getChildAt(index);
        actionButton.setText(action.getLabel());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click is reported to the listener first, whatever the type; unknown types
                // do nothing else.
                Killswitch.notifyActionClicked(action);
                switch (action.getType()) {
                    case "die":
                        // Unregistering before finishing keeps activities resumed during teardown
                        // from relaunching the dialog; the listener is notified before the process
                        // exits.
                        unregisterCallbacks();
                        Killswitch.notifyKillswitchResolved(Killswitch.Result.ACTION_DIE);
                        ActivityCompat.finishAffinity(KillswitchActivity.this);
                        System.exit(0);
                        break;

                    case "cancel":
                        unregisterCallbacks();
                        Killswitch.notifyKillswitchResolved(Killswitch.Result.INFO_CANCELLED);
                        finish();
                        break;

                    case "link":
                        String urlString = action.getLink();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        // The dialog stays open while the link is viewed.
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        });

    }

    private void unregisterCallbacks() {
        getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        // Ensures the application no longer holds this instance as a callback once it is
        // destroyed.
        unregisterCallbacks();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back press must not dismiss the dialog
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        maybeBringToFront(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * The first resume after registration only records the class, and a resume of any
     * KillswitchActivity never relaunches. Example: the dialog resumes and records its own class.
     * Some other app activity then resumes; its class differs while a class is recorded, so a new
     * dialog with the same reply is started, and this one unregisters and finishes.
     */
    private synchronized void maybeBringToFront(Activity activity) {
        final String newClassName = activity.getClass().getName();
        final boolean sameActivity = getClass().getName().equals(newClassName)
                && getClass().getName().equals(mCurrentActivityClassname);
        if (mCurrentActivityClassname != null && !getClass().getName().equals(newClassName)) {
            if (!sameActivity) {
                Intent intent = new Intent(activity, KillswitchActivity.class);
                intent.putExtra(KEY_RESPONSE, mResponse);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                unregisterCallbacks();
                finish();
            }
        }
        mCurrentActivityClassname = newClassName;
    }
}
