/*
 * Shows a search filter form built from the backend configuration and hands the resulting filter
 * to the parent fragment. Each resume reconnects to the configuration resource behind a loading
 * overlay. The first delivery for the current view creates the SearchFilterView, and a failed load
 * shows an error overlay whose retry repeats the load. Locality and age pickers run as separate
 * activities. Their results are posted to the main looper and either applied to the view or parked
 * in pendingRequestCode and pendingData until the view exists. The hosting fragment must implement
 * Parent.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.activity.AgeChoiceActivity;
import cz.pelsatra.android.activity.LocalityChoiceActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.SearchFilterView;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

public class FilterFragment extends BaseFragment implements SearchFilterView.UserSearchListener {

	/**
	 * Request codes come from Utils.generateId and are set once when the class loads;
	 * onActivityResultDelayed uses them to tell locality results from age results.
	 */
	private static final int REQ_CHOOSE_LOCALITY = Utils.generateId();
	private static final int REQ_CHOOSE_AGE = Utils.generateId();

	private Configuration configuration;
	private Parent parent;
	private SearchFilterView searchFilterView;
	/**
	 * Hold at most one chooser result that arrived before the filter view was built. A later early
	 * result overwrites it, and a non-null pendingData marks that one is waiting.
	 */
	private int pendingRequestCode;
	private Intent pendingData;

	public static FilterFragment newInstance() {
		return new FilterFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Searches go to the parent fragment, not the activity; the reference is cleared again in
		// onDetach, after which onUserSearch has no receiver.
		parent = (Parent) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filter, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());
		// Each connection is registered under this fragment, which is what the disconnect calls in
		// refresh, onLoadError and onPause refer to.
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration configuration, boolean loading) {
				// The loading flag is ignored; every delivery reaches onConfigurationLoaded, which
				// builds the view only once.
				onConfigurationLoaded(configuration);
			}

			@Override
			public void onError(DataManagerException exception) {
				onLoadError();
			}
		}, this, getActivity());
	}

	private void onConfigurationLoaded(Configuration configuration) {
		UiUtils.showNoOverlay(getView());
		// Only the first configuration for each view builds the filter view. Later deliveries just
		// clear the overlay, which keeps the user's current filter choices in the existing view.
		if (searchFilterView == null) {
			this.configuration = configuration;
			searchFilterView = new SearchFilterView(getActivity(), this, configuration);
			Find.viewGroup(getView(), R.id.content).addView(searchFilterView);
			if (pendingData != null) {
				// pendingData is cleared before replaying, so the replay finds searchFilterView
				// set and applies the result instead of parking it again.
				final Intent pending = pendingData;
				pendingData = null;
				onActivityResultDelayed(pendingRequestCode, Activity.RESULT_OK, pending);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the reference lets the next configuration delivery build a new SearchFilterView
		// inside the recreated view.
		searchFilterView = null;
	}

	private void onLoadError() {
		Backend.disconnect(this);
		// The retry runnable repeats the whole load, loading overlay included.
		UiUtils.showErrorOverlay(getView(), new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops configuration deliveries while paused; onResume reconnects through refresh.
		Backend.disconnect(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		parent = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// handle the result later on the main looper
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onActivityResultDelayed(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * searchFilterView exists only after the configuration has loaded; chooser results arriving
	 * earlier are kept and applied once it is built. Results for other request codes, or without
	 * RESULT_OK, go to the base handler.
	 */
	public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQ_CHOOSE_LOCALITY || requestCode == REQ_CHOOSE_AGE)
				&& resultCode == Activity.RESULT_OK && searchFilterView == null) {
			pendingRequestCode = requestCode;
			pendingData = data;
			return;
		}
		if (requestCode == REQ_CHOOSE_LOCALITY && resultCode == Activity.RESULT_OK) {
			searchFilterView.setLocality(data.getStringExtra("localityId"));
		} else if (requestCode == REQ_CHOOSE_AGE && resultCode == Activity.RESULT_OK) {
			// A result without an ageId extra reaches setAge as -1.
			searchFilterView.setAge(data.getIntExtra("ageId", -1));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onUserSearch(UserFilter userFilter) {
		parent.searchProfiles(userFilter);
	}

	@Override
	public void showLocalityChooser(String localityId) {
		final Intent intent = LocalityChoiceActivity.createIntent(getActivity(), localityId, false, true, true);
		Utils.startActivityForResultFromFragment(this, intent, REQ_CHOOSE_LOCALITY);
	}

	@Override
	public void showAgeChooser(Integer age) {
		final Intent intent = AgeChoiceActivity.createIntent(getActivity(), age, true);
		Utils.startActivityForResultFromFragment(this, intent, REQ_CHOOSE_AGE);
	}

	public interface Parent {
		void searchProfiles(UserFilter userFilter);
	}

}
