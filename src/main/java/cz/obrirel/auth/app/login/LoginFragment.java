/*
 * Shows the login form. It sends the typed email and password to the injected presenter when the
 * button is pressed or the keyboard's done action fires. Its ILoginView methods set the title,
 * prefill and lock the username, show inline errors, a blocked-account dialog, a no-connection
 * toast and a progress dialog. createInstance stores the username and service in the fragment's
 * arguments. onCreate must run before setTitle or showProgress, which use the activity it stores,
 * and onCreateView must run before any method that touches the form views.
 */
package cz.obrirel.auth.app.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.obrirel.auth.R;
import cz.obrirel.auth.app.BaseFragment;
import cz.obrirel.auth.app.IPresenter;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.app.login.presenter.ILoginPresenter;
import cz.obrirel.auth.app.login.view.ILoginView;
import cz.obrirel.auth.dimodule.ActivityComponent;

import javax.inject.Inject;

/**
 * Fragment with form for login to Seznam.
 */
public class LoginFragment extends BaseFragment implements ILoginView {

    /**
     * Bundle keys under which createInstance stores the service and the username.
     */
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_USERNAME = "username";

    @Inject
    ILoginPresenter mPresenter;

    private ProgressDialog mProgressDialog;
    private TextView mError;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private Button mLoginButton;
    private SznAccountActivity mAccountActivity;
    /**
     * Layout resource that onCreateView inflates; the instance initializer below sets it before
     * any constructor body runs.
     */
    private int mLayoutResource;

    {
        mLayoutResource = R.layout.fragment_login;
    }

    /**
     * Either value may be null; the Bundle then holds null under that key.
     */
    public static LoginFragment createInstance(String username, String service) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SERVICE, service);
        bundle.putString(EXTRA_USERNAME, username);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hosting this fragment in any activity other than SznAccountActivity throws a
        // ClassCastException here.
        mAccountActivity = (SznAccountActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        OnLoginButtonClick clickListener = new OnLoginButtonClick();

        // Inflates without a parent, so the root's layout params are not resolved against the
        // container.
        mMainLayout = (ViewGroup)inflater.inflate(mLayoutResource, null);
        mTopBack = (ViewGroup) mMainLayout.findViewById(R.id.loginTopLayout);

        mError = (TextView) mMainLayout.findViewById(R.id.errorText);
        mEmailInput = (EditText) mMainLayout.findViewById(R.id.emailInput);
        mPasswordInput = (EditText) mMainLayout.findViewById(R.id.passwordInput);

        mLoginButton = (Button) mMainLayout.findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(clickListener);

        // The password field's editor action goes to the same listener, so the keyboard's done key
        // submits the form just like the button.
        mPasswordInput.setOnEditorActionListener(clickListener);

        return mMainLayout;
    }

    private void onLoginButtonClick()
    {
        // Focus is dropped from both fields first. The text is then read without trimming or
        // checking, so empty strings reach the presenter unchanged.
        mEmailInput.clearFocus();
        mPasswordInput.clearFocus();

        String email = mEmailInput.getText().toString();
        String password = mPasswordInput.getText().toString();

        mPresenter.requestLogin(email, password);
    }

    @Override
    public void setTitle(String title) {
        mAccountActivity.setTitle(title);
    }

    @Override
    public void setFooterLinks(String link) {
        TextView footer = (TextView)mMainLayout.findViewById(R.id.footer);
        // Html.fromHtml turns anchor tags in the string into URLSpans, and LinkMovementMethod
        // makes those spans respond to taps.
        footer.setText(Html.fromHtml(link));
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        // Runs after setMovementMethod, which makes the TextView keep its text as a Spannable; the
        // cast in removeUnderlineFromLinks depends on this order.
        removeUnderlineFromLinks(footer);
    }

    @Override
    public void preFillUsername(String username) {
        mEmailInput.setText(username);
        // Disabling the field locks the prefilled username, so only the password can be edited.
        mEmailInput.setEnabled(false);
    }

    @Override
    public void showNoConnection() {
        Toast toast = Toast.makeText(getActivity(),
                R.string.sznauth_notification_no_internet,
                Toast.LENGTH_LONG);

        // The offset is 20 density-independent pixels converted to pixels; for example, at density
        // 2.0 the toast sits 40 pixels below the top.
        toast.setGravity(Gravity.TOP, 0, (int) (20 * getResources().getDisplayMetrics().density));

        toast.show();
    }

    @Override
    public void showNoEmailAndPassword() {
        mEmailInput.requestFocus();
        showErrorMessage(getString(R.string.sznauth_error_no_email_and_password));
    }

    @Override
    public void showNoEmail() {
        mEmailInput.requestFocus();
        showErrorMessage(getString(R.string.sznauth_error_no_email));
    }

    @Override
    public void showNoPassword() {
        mPasswordInput.requestFocus();
        showErrorMessage(getString(R.string.sznauth_error_no_password));
    }

    @Override
    public void showBadEmail() {
        mEmailInput.requestFocus();
        showErrorMessage(getString(R.string.sznauth_error_bad_email));
    }

    @Override
    public void showWrongEmailOrPassword() {
        showErrorMessage(getString(R.string.sznauth_error_bad_email_or_password));
    }

    @Override
    public void showErrorMessageFromRes(int messageId) {
        showErrorMessage(getString(messageId));
    }

    @Override
    public void showErrorMessage(String message) {
        // Every error also switches the password field to the error background, whichever field
        // the message concerns; hideErrorMessage restores both.
        mError.setVisibility(View.VISIBLE);
        mPasswordInput.setBackgroundResource(R.drawable.bg_input_error);
        mError.setText(message);
    }

    @Override
    public void showAccountBlocked() {
        // One listener serves both buttons. Only the neutral help button opens the help URL
        // through an ACTION_VIEW intent, while the positive button just lets the dialog close.
        AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.sznauth_help_url)));
                    startActivity(intent);
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle("").setMessage(R.string.sznauth_error_user_blocked)
                .setPositiveButton(R.string.sznauth_ok, listener)
                .setNeutralButton(R.string.sznauth_help, listener)
                .show();
    }

    @Override
    public void hideErrorMessage() {
        // INVISIBLE rather than GONE keeps the error text's space in the layout, so the form does
        // not shift as errors appear and disappear.
        mError.setVisibility(View.INVISIBLE);
        mPasswordInput.setBackgroundResource(R.drawable.bg_input);
    }

    @Override
    public void showProgress() {
        // Uses the activity stored in onCreate as the dialog's context; each call creates a new
        // dialog, and the field keeps only the newest one.
        mProgressDialog = ProgressDialog.show(mAccountActivity,"", getString(R.string.sznauth_txt_loging_in));
    }

    @Override
    public void hideProgress() {
        // The null check covers hideProgress being called before any showProgress.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void inject(ActivityComponent component) {
        super.inject(component);
        component.inject(this);
    }

    @Override
    public IPresenter getPresenter() {
        return mPresenter;
    }

    private class OnLoginButtonClick implements View.OnClickListener, TextView.OnEditorActionListener {

        @Override
        public void onClick(View view) {
            // Checks the view id so that this listener acts only for the login button.
            if (view.getId() == R.id.loginButton) {
                onLoginButtonClick();
            }
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;

            // Only the done action submits; returning false for other actions leaves them to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginButtonClick();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Link span that keeps URLSpan's colour and click behaviour but draws no underline.
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Runs after super so that it cancels the underline URLSpan's drawing state turns on.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    /**
     * Swaps every URLSpan in the text for a URLSpanNoUnderline with the same URL over the same
     * start and end.
     */
    private void removeUnderlineFromLinks(TextView textView) {
        Spannable entrySpan = (Spannable) textView.getText();

        // getSpans returns a new array, so removing and adding spans inside the loop does not
        // disturb the iteration.
        URLSpan[] spans = entrySpan.getSpans(0, entrySpan.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = entrySpan.getSpanStart(span);
            int end = entrySpan.getSpanEnd(span);

            entrySpan.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            entrySpan.setSpan(span, start, end, 0);
        }
    }
}
