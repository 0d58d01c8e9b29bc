/*
 * Shows the user held in the backend configuration as a profile with a logout button and an edit
 * button. Each resume reconnects to the configuration resource behind a loading overlay. On data
 * the profile view is filled and its buttons are wired. On error an overlay offers a retry that
 * repeats the load. Logout first shows a confirmation dialog as a child fragment, and only a
 * confirmation carrying DIALOG_LOGOUT calls AuthUtils.logout. Editing is delegated to the owner
 * implementing Parent.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.fragment.dialog.ConfirmDialogFragment;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.ProfileView;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.io.Serializable;

public class MyProfileFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogFragmentListener {

	/**
	 * Dialog id passed to the confirmation dialog and checked in onConfirm to recognise the logout
	 * answer.
	 */
	public static final int DIALOG_LOGOUT = 1;
	public static final String TAG_LOGOUT = "logout";

	private Configuration configuration;
	private Parent parent;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parent = Utils.findFragmentOwner(Parent.class, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_profile, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration configuration, boolean loading) {
				// Stored before onConfigurationLoaded, which reads the field rather than taking a
				// parameter.
				MyProfileFragment.this.configuration = configuration;
				onConfigurationLoaded();
			}

			@Override
			public void onError(DataManagerException exception) {
				onLoadError(exception);
			}
		}, this, getActivity());
	}

	private void onConfigurationLoaded() {
		UiUtils.showNoOverlay(getView());
		// Without a user in the configuration, the overlay is cleared but the profile view and its
		// buttons stay unset.
		if (configuration.getUser() != null) {
			ProfileView profileView = (ProfileView) Find.view(getView(), R.id.profile);
			profileView.setProfile(configuration.getUser(), configuration);
			profileView.setLeftButton(R.drawable.btn_logout, R.string.btn_logout, true);
			profileView.setLeftButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout();
				}
			});
			profileView.setRightButton(R.drawable.btn_edit_profile, R.string.btn_edit, true);
			profileView.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.showMyProfileEdit();
				}
			});

		}
	}

	private void onLoadError(Exception exception) {
		// Drops the failed connection; the retry runnable calls refresh, which connects again
		// behind a loading overlay.
		Backend.disconnect(this);
		UiUtils.showErrorOverlay(getView(), exception, new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops configuration deliveries while paused; onResume reloads.
		Backend.disconnect(this);
	}

	@Override
	public void onConfirm(int dialogId, Serializable data) {
		if (dialogId == DIALOG_LOGOUT) {
			AuthUtils.logout();
		}
	}

	private void logout() {
		// The dialog carries DIALOG_LOGOUT and is added to the child fragment manager under
		// TAG_LOGOUT. Nothing is logged out until onConfirm sees that id.
		ConfirmDialogFragment.instantiate(DIALOG_LOGOUT, null, getString(R.string.msg_logout_confirm), Integer.valueOf(0)).show(getChildFragmentManager(), TAG_LOGOUT);
	}

	public interface Parent {
		void showMyProfileEdit();
	}
}
