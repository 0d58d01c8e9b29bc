/*
 * Shows the license terms and sends the user's choice to the backend. On start, a private loader
 * fetches the license text and it is rendered in a WebView. Each button click shows a progress
 * dialog and restarts the accept-terms loader with a boolean argument. If that request fails, the
 * progress dialog is hidden and an error is shown. If it succeeds, the cached configuration is
 * invalidated and the whole app restarts. The activity opts out of the terms check that
 * BaseActivity runs in onResume, because this is the screen that check opens.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.request.GetLicenseRequest;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.License;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.loader.AcceptTermsLoader;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

/**
 * Accept license terms activity.
 */
public class AcceptTermActivity extends BaseActivity {

    /**
     * Loader IDs are scoped to this activity's loader manager, so this ID and LOADER_LICENSE must
     * differ or one request would replace the other.
     */
    private static final int LOADER_ACCEPT_TERMS = 1;

    private SimpleLoaderCallback<Boolean> acceptTermsLoaderCallback = new SimpleLoaderCallback<Boolean>() {
        @Override
        public Loader<Result<Boolean>> onCreateLoader(int id, Bundle args) {
            return new AcceptTermsLoader(AcceptTermActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Result<Boolean>> loader, Result<Boolean> data) {
            // Destroying the finished loader keeps its result from being delivered again when the
            // activity restarts, so one click leads to exactly one outcome.
            getSupportLoaderManager().destroyLoader(loader.getId());

            if (data.getStatus() == Result.Status.ERROR) {
                hideProgressDialog();
                showErrorDialog(data.getException());
            } else {
                // The cached configuration still asks for the terms; the restart loads it anew.
                Backend.configurationResource().invalidate();
                App.get().restart();
            }
        }
    };

    private static final int LOADER_LICENSE = 2;

    private SimpleLoaderCallback<License> licenseLoaderCallback = new SimpleLoaderCallback<License>() {
        @Override
        public Loader<Result<License>> onCreateLoader(int id, Bundle args) {
            return new LicenseLoader(AcceptTermActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Result<License>> loader, Result<License> data) {
            if (data.getStatus() == Result.Status.ERROR) {
                // Only a failed license loader is destroyed, so the next onStart runs the request
                // again. A successful loader stays and hands back its cached license without a new
                // call.
                getSupportLoaderManager().destroyLoader(loader.getId());
                showErrorDialog(data.getException());
            } else {
                showLicense(data.getData());
            }
        }
    };

    /**
     * Static, so it holds no reference to the activity; loaders can outlive an activity instance
     * across configuration changes.
     */
    private static class LicenseLoader extends AsyncLoader<License> {

        LicenseLoader(Context context) {
            super(context);
        }

        @Override
        public Result<License> loadInBackground() {
            try {
                return Result.ok(Rpc.call(new GetLicenseRequest()));
            } catch (Exception e) {
                return Result.error(e, "license request failed");
            }
        }

        @Override
        public Bundle getArgs() {
            return null;
        }
    }

    @Override
    protected boolean requireAcceptedTerms() {
        // Returning true here would make BaseActivity.onResume start this activity again and
        // finish the current instance while the terms are still pending.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accept_terms);

        // Reject passes false and accept passes true; both go through the same loader and only the
        // argument differs.
        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms(false);
            }
        });

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoaderManager loaderManager = getSupportLoaderManager();
        // Called on every start with the same ID and callback that acceptTerms uses, before any
        // click can restart that loader.
        Utils.initStartedLoaderCallback(loaderManager, LOADER_ACCEPT_TERMS, acceptTermsLoaderCallback);

        Configuration configuration = Backend.configurationResource().getData();
        // The configuration must already be loaded when this screen starts.
        Preconditions.checkNotNull(configuration, "configuration is not loaded yet");
        // The text comes from license.get; it shows when the loader finishes.
        loaderManager.initLoader(LOADER_LICENSE, null, licenseLoaderCallback);
    }

    private void showLicense(License license) {
        WebView termsView = (WebView) findViewById(R.id.terms_view);
        String licenseText = "<html>" +
                "<head>" +
                "<style type=\"text/css\">" +
                    "html, body {margin:0; padding:0} " +
                    "ol, ul {margin: 0 0 0 1.6em; padding: 0} " +
                    "li {margin: 0.6em 0; padding: 0}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<p><b>" + license.getHead() + "</b></p>" +
                license.getBody() +
                "</body>" +
                "</html>";
        // The body is inserted as raw HTML after the bold head; the charset is given in the MIME
        // type, so the encoding argument is null.
        termsView.loadData(licenseText, "text/html; charset=utf-8", null);
        // Set after loading, so the page area uses the app's background colour instead of the
        // WebView default.
        termsView.setBackgroundColor(getResources().getColor(R.color.background));
    }

    private void acceptTerms(boolean acceptDataCollection) {
        ProgressDialogFragment.showProgress(getSupportFragmentManager(), getString(R.string.msg_waiting));
        // Uses restartLoader rather than initLoader, so a second click starts a fresh request with
        // its own argument even while a loader with this ID still exists.
        getSupportLoaderManager().restartLoader(LOADER_ACCEPT_TERMS,
                AcceptTermsLoader.createArgs(acceptDataCollection),
                acceptTermsLoaderCallback);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AcceptTermActivity.class);
    }
}
