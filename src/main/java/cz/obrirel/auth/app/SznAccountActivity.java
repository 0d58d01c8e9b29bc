/*
 * Hosts the account screens. onCreate builds the activity's dependency component, injects the
 * presenter, and gives it the intent extras and saved state. It then sets the layout and hands
 * itself to the presenter as its view. Later lifecycle events are forwarded to the presenter, and
 * fragments get the component through getActivityComponent.
 */
package cz.obrirel.auth.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cz.obrirel.auth.R;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;
import cz.obrirel.auth.dimodule.ActivityComponent;
import cz.obrirel.auth.dimodule.ActivityModule;
import cz.obrirel.auth.dimodule.DaggerActivityComponent;

import javax.inject.Inject;

public class SznAccountActivity extends AppCompatActivity implements IView {

    /**
     * Intent extra keys that BaseFragment reads for the resource ids of the header image,
     * landscape image, title and subtitle.
     */
    public static final String EXTRA_SZN_IMAGE_RES = "imageRes";
    public static final String EXTRA_SZN_IMAGE_LANDSCAPE_RES = "imageLandRes";
    public static final String EXTRA_SZN_TITLE_RES = "titleRes";
    public static final String EXTRA_SZN_SUBTITLE_RES = "subtitleRes";
    public static final String EXTRA_SZN_SELECT_ACCOUNT = "sznSelectAccount";

    /**
     * Request for creating user account.
     */
    public static final int REQUEST_CREATE_ACCOUNT = 0;

    /**
     * Request for adding existing account.
     */
    public static final int REQUEST_LOGIN_ACCOUNT = 1;

    /**
     * Request for selecting user account.
     */
    public static final int REQUEST_SELECT_ACCOUNT = 2;

    @Inject
    IAccountAppPresenter mPresenter;
    private ActivityComponent mActivityComponent;

    public ActivityComponent getActivityComponent() {
        return mActivityComponent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built and injected before super.onCreate, so fragments restored during super.onCreate
        // already find the component.
        mActivityComponent = DaggerActivityComponent.builder()
                .activityModule(new ActivityModule(this))
                .build();

        mActivityComponent.inject(this);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        mPresenter.onCreate(extras, savedInstanceState);

        // Set after the presenter's onCreate and before onViewCreated, so the presenter receives a
        // view whose layout exists.
        setContentView(R.layout.activity_account);

        mPresenter.onViewCreated(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPresenter.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The presenter's view teardown is triggered from the activity's onDestroy.
        mPresenter.onDestroyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPresenter.onPause();
    }
}
