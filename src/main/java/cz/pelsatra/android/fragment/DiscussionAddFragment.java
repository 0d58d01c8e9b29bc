/*
 * Lets the user pick a discussion category, enter a name and a description, and submit a new
 * discussion through a loader that runs an RPC request. On every resume it connects to the
 * configuration resource behind a loading overlay. Updated configuration fills the category
 * spinner with a placeholder entry at the front and preselects the category id passed in the
 * arguments. The options-menu action checks the three inputs and then restarts the loader, whose
 * callback reads the current inputs when the loader is created. On success it posts a hand-off to
 * the owning DiscussionController, which shows the new discussion's contributions. Backend
 * connections are dropped on pause, on load error and before each reconnect.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AddDiscussionRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.DiscussionCategories;
import cz.pelsatra.android.domain.DiscussionCategory;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.ui.DialogManager;
import cz.pelsatra.android.ui.DiscussionCategoriesAdapter;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

/**
 * Pridani diskuze.
 */
public class DiscussionAddFragment extends BaseFragment {

    /**
     * Duration of the warning toast shown when no category is selected.
     */
    public static final int DURATION = Toast.LENGTH_LONG;
    /**
     * Opaque red in ARGB form, applied to the hint text of each required field left empty.
     */
    public static final int RED = 0xffff0000;
    /**
     * AppCompat aktivita rodice
     */
    private AppCompatActivity mActivity;
    private Spinner mSpnCategories;
    private DiscussionCategoriesAdapter mAdpCategories;

    private TextView mTxtName;
    private TextView mTxtDescription;
    /**
     * Read from the arguments in onCreate and used only to choose the spinner position once the
     * categories arrive.
     */
    private long mCategoryId;
    /**
     * Receives the new discussion id in discussionAdded; it is resolved when the fragment is
     * attached.
     */
    private DiscussionController mDiscussionController;
    /**
     * Last configuration delivered by the resource listener; onConfigurationLoaded reads the
     * category list from it.
     */
    private Configuration configuration;

    /**
     * Loader id; addDiscussion destroys any loader under this id before initLoader, so each submit
     * builds a new request from the current inputs.
     */
    public static final int LOADER = 1020;

    /**
     * Makes discussionAdded navigate at most once per fragment instance, even if onLoadFinished
     * runs more than once.
     */
    private boolean mAdded = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        mActivity = (AppCompatActivity) activity;
        mDiscussionController = Utils.findFragmentOwner(DiscussionController.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Bundle.getLong returns 0 when the "category_id" key is absent; the arguments bundle
        // itself must not be null.
        mCategoryId = getArguments().getLong("category_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.discussion_add, container, false);
        assert v != null;
        mTxtName = (TextView) v.findViewById(R.id.txt_discussion_name);
        mTxtDescription = (TextView) v.findViewById(R.id.txt_discussion_desc);
        mSpnCategories = (Spinner) v.findViewById(R.id.spn_category);
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar ab = mActivity.getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.action_discussion_add);

        // Uses whatever configuration is already cached, which may be null on first open; the name
        // field is limited only when a positive maximum is known, so a maximum of 0 or less leaves
        // it unlimited.
        Configuration configuration = Backend.configurationResource().getData();
        if (configuration != null) {
            int maxLength = configuration.getMaxDiscussionNameLength();
            if (maxLength > 0) {
                // setFilters replaces every filter already on the field, including any filter
                // declared in the layout.
                mTxtName.setFilters(
                        new InputFilter[]{
                            new InputFilter.LengthFilter(maxLength)
                        }
                );
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discussion_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.mnu_discussion_add:
                addDiscussion();
                return true;
            // The up arrow hands over to the parent's back handling, so the parent fragment must
            // implement BackPressInterceptor.
            case android.R.id.home:
                ((BackPressInterceptor) getParentFragment()).onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and pairs with the disconnect in onPause, so the configuration
        // listener is only active while the fragment is resumed.
        refresh();
    }

    private void refresh() {
        // Drops this fragment's earlier backend connections before connecting again, because both
        // resume and the retry on the error overlay call refresh.
        Backend.disconnect(this);
        UiUtils.showLoadingOverlay(getView());

        Backend.configurationResource().connect(
                new SimpleBackendResource.Listener<Configuration>() {
                    @Override
                    public void onData(Configuration data, boolean wasUpdated) {
                        // Every delivery is stored, but the spinner is rebuilt and the overlay
                        // removed only when wasUpdated is true.
                        configuration = data;
                        if (wasUpdated) {
                            onConfigurationLoaded();
                        }
                    }

                    @Override
                    public void onError(DataManagerException exception) {
                        onLoadError(exception);
                    }
                },
                this,
                getActivity()
        );
    }

    /**
     * The error overlay's retry action calls refresh, which starts the connect cycle again.
     */
    private void onLoadError(Exception exception) {
        Backend.disconnect(this);
        UiUtils.showErrorOverlay(getView(), exception, new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Configurace uspesne aktualizova
     */
    public void onConfigurationLoaded() {

        UiUtils.showNoOverlay(getView());

        DiscussionCategories cats = configuration.getDiscussionCategories();
        // The placeholder has id -1, and addDiscussion treats -1 as "no category chosen".
        DiscussionCategory choose = new DiscussionCategory().setId(-1).setName(getString(R.string.lbl_choose_category));
        cats.add(0, choose);
        mAdpCategories = new DiscussionCategoriesAdapter(mActivity, cats);
        mSpnCategories.setAdapter(mAdpCategories);
        // The adapter maps the category id from the arguments to a spinner position.
        mSpnCategories.setSelection(mAdpCategories.getPosition(mCategoryId));
    }

    @Override
    public void onPause() {
        super.onPause();
        Backend.disconnect(this);
    }

    /**
     * Pokud je vse vyplneno, odesle se nova diskuze, jinak se zvyrazni chybejici polozky.
     */
    private void addDiscussion() {
        Object selected = mSpnCategories.getSelectedItem();
        // With no adapter yet, for example before the configuration has loaded, nothing is
        // selected and the id falls back to -1.
        long catId = selected != null ? ((DiscussionCategory) selected).getId() : -1;
        String name = mTxtName.getText().toString();
        String desc = mTxtDescription.getText().toString();

        // Only exactly empty strings are rejected, so a name made of a single space passes this
        // check.
        if (catId != -1 && !name.equals("") && !desc.equals("")) {

            Utils.hideKeyboard(mActivity);
            LoaderManager lm = getLoaderManager();

            // initLoader would hand back an existing loader and its old result, so that loader is
            // stopped and destroyed first, and onCreateLoader then runs again with the current
            // text.
            Loader<Object> loader = lm.getLoader(LOADER);
            if (loader != null) {
                loader.stopLoading();
                lm.destroyLoader(LOADER);
            }

            lm.initLoader(LOADER, null, addDiscussionLoaderCallback);
        } else {
            // Each missing input is flagged on its own, so a submit with all three missing shows
            // the toast and turns both hints red.
            if (catId == -1) {
                Toast toast = Toast.makeText(mActivity, R.string.select_category, DURATION);
                toast.show();
            }
            if (name.equals("")) {
                mTxtName.setHintTextColor(RED);
            }
            if (desc.equals("")) {
                mTxtDescription.setHintTextColor(RED);
            }
        }
    }

    private SimpleLoaderCallback<Integer> addDiscussionLoaderCallback =
            new SimpleLoaderCallback<Integer>() {
                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                    // Reads the inputs when the loader is created; addDiscussion starts the loader
                    // only after it has checked that a real category is selected.
                    long categoryId = ((DiscussionCategory) mSpnCategories.getSelectedItem()).getId();
                    String name = mTxtName.getText().toString();
                    String description = mTxtDescription.getText().toString();
                    return new AddDiscussionLoader(mActivity, args, categoryId, name, description);
                }

                @Override
                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                    if (data != null) {
                        // Any error status shows the same toast, whatever the exception inside the
                        // result.
                        if (data.getStatus() == Result.Status.ERROR) {
                            DialogManager.instance().showToast(R.string.error_add_discussion_profile_not_valid);
                        }else {
                            final Integer id = data.getData();
                            // Navigation commits fragment transactions, and FragmentManager
                            // rejects transactions made inside onLoadFinished, so the call is
                            // posted to run afterwards.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    discussionAdded(id);
                                }
                            });
                        }
                    }
                }
            };

    private void discussionAdded(long discussionId) {
        if (!mAdded) {
            mAdded = true;
            // Passing true makes the controller pop this add screen first, so the contributions
            // screen replaces it on the back stack.
            mDiscussionController.showDiscussionContribs(discussionId, true);
        }
    }

    /**
     * As a static nested class it keeps no implicit reference to the fragment; it copies the
     * inputs in its constructor.
     */
    private static class AddDiscussionLoader extends AsyncLoader<Integer> {

        private Bundle mArgs;
        private long mCategoryId;
        private String mName;
        private String mDescription;

        public AddDiscussionLoader(Context context, Bundle args, long catId, String name, String desc) {
            super(context);
            this.mCategoryId = catId;
            this.mName = name;
            this.mDescription = desc;
            this.mArgs = args;
        }

        @Override
        public Bundle getArgs() {
            // Returns the bundle given at creation; the initLoader call in addDiscussion passes
            // null.
            return mArgs;
        }

        @Override
        public Result<Integer> loadInBackground() {
            Result<Integer> result;
            // Any exception, runtime ones included, is wrapped with Result.error, so the callback
            // gets an error status instead of a crash on the background thread.
            try {
                result = Result.ok(getFromRPC(mCategoryId, mName, mDescription));
            } catch (Exception e) {
                result = Result.error(e, "loading failed");
            }
            return result;
        }

        protected Integer getFromRPC(long catId, String name, String desc) throws DataManagerException {
            AddDiscussionRequest request = new AddDiscussionRequest(catId, name, desc);
            // The RPC reply is the id of the new discussion, which the callback later passes to
            // discussionAdded.
            return Rpc.call(request);
        }
    }

}
