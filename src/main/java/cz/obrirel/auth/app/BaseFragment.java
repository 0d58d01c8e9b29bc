/*
 * Base fragment for the login screens. On creation it lets subclasses inject from the activity's
 * component and reads the header image, title and subtitle resource ids from the activity's
 * intent, with defaults. Lifecycle events go to an optional presenter supplied by getPresenter.
 * After the view is created, and on each configuration change, it applies those resources once the
 * next layout pass finishes. Subclasses must assign mMainLayout and mTopBack before onViewCreated
 * runs.
 */
package cz.obrirel.auth.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cz.obrirel.auth.R;
import cz.obrirel.auth.dimodule.ActivityComponent;

public class BaseFragment extends Fragment implements IView {
    /**
     * Root view searched for the loginTitle, loginSubtitle and loginTopBackground views.
     */
    protected ViewGroup mMainLayout;
    /**
     * View whose next layout pass triggers applying the resources.
     */
    protected ViewGroup mTopBack;
    protected int mImageRes;
    protected int mImageLandRes;
    protected int mTitleRes;
    protected int mSubtitleRes;

    private IPresenter mPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be SznAccountActivity, whose component already exists because it is built
        // before super.onCreate.
        SznAccountActivity activity = (SznAccountActivity)getActivity();
        inject(activity.getActivityComponent());

        Intent intent =activity.getIntent();

        // Each missing extra falls back to a default; for example, an intent without titleRes
        // shows sznauth_login_title.
        mImageRes = intent.getIntExtra(SznAccountActivity.EXTRA_SZN_IMAGE_RES, R.drawable.bg_login_top);
        mImageLandRes = intent.getIntExtra(SznAccountActivity.EXTRA_SZN_IMAGE_LANDSCAPE_RES, R.drawable.bg_login_top_land);
        mTitleRes = intent.getIntExtra(SznAccountActivity.EXTRA_SZN_TITLE_RES, R.string.sznauth_login_title);
        mSubtitleRes = intent.getIntExtra(SznAccountActivity.EXTRA_SZN_SUBTITLE_RES, R.string.sznauth_login_subtitle);

        // Called after inject, so a subclass may return a presenter that was injected there.
        mPresenter = getPresenter();
        if (mPresenter != null) {
            mPresenter.onCreate(getArguments(), savedInstanceState);
        }
    }

    /**
     * Subclasses override this; the default null turns off all presenter forwarding.
     */
    protected IPresenter getPresenter() {
        return null;
    }

    protected void applyCustomizableResources() {
        ViewTreeObserver vto = mTopBack.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mTopBack.getViewTreeObserver();
                // Removing itself first makes the listener run once per applyCustomizableResources
                // call, not on every later layout pass.
                obs.removeGlobalOnLayoutListener(this);

                applyCustomBackground();

                // A zero id keeps the text already in the layout.
                if (mTitleRes != 0) {
                    TextView title = (TextView)mMainLayout.findViewById(R.id.loginTitle);
                    title.setText(mTitleRes);
                }

                if (mSubtitleRes != 0) {
                    TextView subtitle = (TextView)mMainLayout.findViewById(R.id.loginSubtitle);
                    subtitle.setText(mSubtitleRes);
                }

            }
        });
    }

    protected void applyCustomBackground() {
        // Landscape selects mImageLandRes; any other orientation selects mImageRes.
        boolean useLandscapeResource = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        ImageView image = (ImageView) mMainLayout.findViewById(R.id.loginTopBackground);
        image.setImageResource(useLandscapeResource ? mImageLandRes : mImageRes);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The orientation may have changed, so the background image is chosen again.
        applyCustomizableResources();
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void inject(ActivityComponent component) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mPresenter != null) {
            // The presenter receives the view before the customizable resources are applied.
            mPresenter.onViewCreated(this);
        }

        applyCustomizableResources();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

}
