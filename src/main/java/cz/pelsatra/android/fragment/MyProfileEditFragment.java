/*
 * A screen for editing the signed-in user's own profile: nickname, sex, age, status, locality,
 * motto and profile photo, plus saving it and deleting the account. The Configuration arrives from
 * a backend resource that is connected in onResume and disconnected in onPause, and only its first
 * arrival fills the editors from the stored profile. Age, status and locality are picked in
 * separate activities started through the owner interface, and the picks come back through
 * onActivityResult into setters that keep the field, the button tag and the button text in step.
 * Saving, photo upload and account deletion each run in a loader under its own id, and each
 * callback destroys its loader when the result arrives. The selections survive view destruction
 * and recreation through a nested bundle.
 */
package cz.pelsatra.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.pelsatra.android.activity.AgeChoiceActivity;
import cz.pelsatra.android.activity.LocalityChoiceActivity;
import cz.pelsatra.android.activity.StatusChoiceActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.backend.request.EditMyProfileRequest;
import cz.pelsatra.android.backend.request.UploadPhotoRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Age;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Locality;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.fragment.dialog.ConfirmDialogFragment;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.loader.UploadPhotoLoader;
import cz.pelsatra.android.loader.UserDeleteLoader;
import cz.pelsatra.android.ui.FilterButton;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.File;
import java.io.Serializable;

/**
 * Implements the confirm-dialog listener so that the delete confirmation, shown in the child
 * fragment manager, reports back through onConfirm.
 */
public class MyProfileEditFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogFragmentListener {

	/**
	 * Each loader id is distinct, so restarting one operation never replaces another, and onResume
	 * hands each its callback again.
	 */
	private static final int LOADER_SAVE_PROFILE = 100;
	private static final int LOADER_UPLOAD_PHOTO = 101;
	private static final int LOADER_USER_DELETE = 102;

	/**
	 * Passed to ConfirmDialogFragment and checked again in onConfirm to tell which dialog was
	 * confirmed.
	 */
	private static final int DIALOG_DELETE = 1;

	/**
	 * Request codes given to fragmentInterface.startActivityForResult and matched in
	 * onActivityResult.
	 */
	private static final int REQ_CHOOSE_AGE = 2011;
	private static final int REQ_CHANGE_PROFILE_PHOTO = 2012;
	private static final int REQ_CHOOSE_LOCALITY = 2013;
	private static final int REQ_CHOOSE_STATUS = 2014;

	/**
	 * The locality, age and status keys are stored inside the nested saved-view-state bundle, not
	 * directly in outState.
	 */
	private static final String STATE_SAVED_VIEW_STATE = "savedViewState";
	private static final String STATE_CONFIGURATION = "configuration";
	private static final String STATE_LOCALITY_ID = "localityId";
	private static final String STATE_AGE_ID = "ageId";
	private static final String STATE_STATUS_ID = "statusId";
	private static final String STATE_CAMERA_URI = "cameraUri";
	private static final String STATE_NEW_PROFILE_PHOTO_URI = "newProfilePhotoUri";

	/**
	 * SET_PHOTO resumes handling of a finished camera shot, and CHANGE_PHOTO resumes opening the
	 * photo chooser, once the permission is granted.
	 */
	private final int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_PHOTO = 0;
	private final int PERMISSION_WRITE_EXTERNAL_STORAGE_CHANGE_PHOTO = 1;

	private ViewGroup sexEditor;
	private EditText mottoEditor;
	private EditText nickNameEditor;
	private Button localityEditor;
	private Button ageEditor;
	private Button statusEditor;

	/**
	 * The current selections, where null means nothing is chosen; the setters below are the only
	 * writers besides restore.
	 */
	private String localityId;
	private Integer ageId;
	private Long statusId;

	/**
	 * cameraFile is the target handed to the chooser for a camera shot, and its path is kept in
	 * instance state; newProfilePhotoUri is a picked photo not yet confirmed uploaded, and it is
	 * cleared after a successful upload or save.
	 */
	private File cameraFile;
	private Uri newProfilePhotoUri;

	/**
	 * Stays null until the first backend delivery or a restore, and onConfigurationLoaded uses
	 * that null to detect the first load.
	 */
	private Configuration configuration;

	private MyProfileEditFragmentInterface fragmentInterface;

	/**
	 * Holds the selections while no editor views exist, between onDestroyView and the next
	 * onViewStateRestored, and is null while the view is alive.
	 */
	private Bundle savedViewState;

	public MyProfileEditFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The choice activities and the photo chooser are all started through this owner rather
		// than through the fragment itself.
		fragmentInterface = Utils.findFragmentOwner(MyProfileEditFragmentInterface.class, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Restoring the configuration lets onViewStateRestored resolve the restored ids to button
		// texts before any backend reply arrives.
		if (savedInstanceState != null) {
			configuration = (Configuration) savedInstanceState.getSerializable(STATE_CONFIGURATION);
			newProfilePhotoUri = (Uri) savedInstanceState.getParcelable(STATE_NEW_PROFILE_PHOTO_URI);
			savedViewState = savedInstanceState.getBundle(STATE_SAVED_VIEW_STATE);

			// The camera file travels in state as an absolute path string and is rebuilt as a File
			// here.
			String cameraUri = savedInstanceState.getString(STATE_CAMERA_URI);
			if (cameraUri != null) {
				cameraFile = new File(cameraUri);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_profile_editable, container, false);

		sexEditor = (ViewGroup) view.findViewById(R.id.sex);

		mottoEditor = (EditText) view.findViewById(R.id.motto);
		nickNameEditor = (EditText) view.findViewById(R.id.nick_name);
		nickNameEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error set by validateProfile or by a duplicate-nickname response as
				// soon as the user edits the field.
				nickNameEditor.setError(null);
			}
		});

		ageEditor = (Button) view.findViewById(R.id.age);
		ageEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button tag holds the current age id, so the chooser receives the present
				// selection, or null when none is set.
				fragmentInterface.startActivityForResult(
						AgeChoiceActivity.createIntent(getActivity(), (Integer) v.getTag(), true), REQ_CHOOSE_AGE);
			}
		});

		statusEditor = (Button) view.findViewById(R.id.status);
		statusEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.startActivityForResult(
						StatusChoiceActivity.createIntent(getActivity(), (Long) v.getTag()), REQ_CHOOSE_STATUS);
			}
		});

		localityEditor = (Button) view.findViewById(R.id.locality);
		localityEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locality is passed as required only when the stored profile has no locality yet.
				boolean required = configuration.getUser().getLocality() == null;
				Intent intent = LocalityChoiceActivity.createIntent(getActivity(), (String) v.getTag(), required, true,
						false);
				fragmentInterface.startActivityForResult(intent, REQ_CHOOSE_LOCALITY);
			}
		});

		view.findViewById(R.id.photo_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					// Without the storage permission, the request is raised and the flow continues
					// in onRequestPermissionsResult under CHANGE_PHOTO.
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
							PackageManager.PERMISSION_DENIED) {
						requestPermissions(new String[]{Manifest.permission
								.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_CHANGE_PHOTO);
					} else {
						changeProfilePhoto();
					}
				}
			}
		});

		view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A confirmation reaches onConfirm with DIALOG_DELETE, and only then is the delete
				// loader started.
				ConfirmDialogFragment dlgFragment = ConfirmDialogFragment.instantiate(DIALOG_DELETE, null,
						getString(R.string.msg_confirm_profile_delete), null);
				dlgFragment.show(getChildFragmentManager());
			}
		});

		view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Both are needed because the setters look ids up in configuration; an absent age or
		// status key restores as null rather than 0.
		if (savedViewState != null && configuration != null) {
			setLocalityId(savedViewState.getString(STATE_LOCALITY_ID));
			setAgeId(savedViewState.containsKey(STATE_AGE_ID) ? savedViewState.getInt(STATE_AGE_ID) : null);
			setStatusId(savedViewState.containsKey(STATE_STATUS_ID) ? savedViewState.getLong(STATE_STATUS_ID) : null);
		}
		// Cleared so that a later onSaveInstanceState reads the live fields instead of this stale
		// copy.
		savedViewState = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The views are gone after this, so the current ids are captured, for example locality
		// "x", ageId 3 and no status, giving a bundle without a status key.
		savedViewState = saveViewState();
	}

	@Override
	public void onResume() {
		super.onResume();

		refresh();

		LoaderManager loaderManager = getLoaderManager();
		// The callback objects are fields of this instance, so they are passed to the loader
		// manager again on every resume under the three loader ids.
		Utils.initStartedLoaderCallback(loaderManager, LOADER_UPLOAD_PHOTO, uploadProfilePhotoLoaderCallback);
		Utils.initStartedLoaderCallback(loaderManager, LOADER_SAVE_PROFILE, saveProfileLoaderCallback);
		Utils.initStartedLoaderCallback(loaderManager, LOADER_USER_DELETE, userDeleteLoaderCallback);
	}

	private void refresh() {
		// Registers with this fragment as the owner key, which is what Backend.disconnect(this) in
		// onPause and onLoadError removes.
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration data, boolean fromBackground) {
				onConfigurationLoaded(data, fromBackground);
			}
			@Override
			public void onError(DataManagerException e) {
                onLoadError(e);
            }
						
		}, this, getActivity());
	}
	
	private void onLoadError(Exception e) {
        // Disconnects before showing the overlay, because the retry action calls refresh, which
        // connects again.
        Backend.disconnect(this);
        
        UiUtils.showErrorOverlay(getView(), e, new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
	}

	@Override
	public void onPause() {
		super.onPause();

		Backend.disconnect(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(STATE_CONFIGURATION, configuration);
		outState.putParcelable(STATE_NEW_PROFILE_PHOTO_URI, newProfilePhotoUri);
		outState.putString(STATE_CAMERA_URI, cameraFile == null ? null : cameraFile.getAbsolutePath());
		// When the view is already destroyed, the held bundle is the only copy of the selections;
		// otherwise the live fields are captured.
		outState.putBundle(STATE_SAVED_VIEW_STATE, savedViewState == null ? saveViewState() : savedViewState);
	}

	/**
	 * Age and status are put only when non-null, so containsKey on restore separates "none" from a
	 * real value; the locality string may be stored as null.
	 */
	private Bundle saveViewState() {
		Bundle result = new Bundle();
		result.putString(STATE_LOCALITY_ID, localityId);
		if (ageId != null) {
			result.putInt(STATE_AGE_ID, ageId);
		}
		if (statusId != null) {
			result.putLong(STATE_STATUS_ID, statusId);
		}
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_profile_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// Saves and then still falls through to the superclass result.
			saveProfile();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK results are handled, so a cancelled chooser leaves every selection
		// unchanged.
		if (requestCode == REQ_CHANGE_PROFILE_PHOTO && resultCode == Activity.RESULT_OK) {
			processChosenPhoto(intent);
		} else if (requestCode == REQ_CHOOSE_AGE && resultCode == Activity.RESULT_OK) {
			// A result without the extra clears the age to null; the -1 default is never used,
			// because the extra is known to be present.
			setAgeId(intent.hasExtra("ageId") ? intent.getIntExtra(
					"ageId", -1) : null);
		} else if (requestCode == REQ_CHOOSE_STATUS && resultCode == Activity.RESULT_OK) {
			setStatusId(intent.hasExtra("statusId") ? intent.getLongExtra(
					"statusId", -1L) : null);
		} else if (requestCode == REQ_CHOOSE_LOCALITY && resultCode == Activity.RESULT_OK) {
			// getStringExtra yields null when the extra is absent, which clears the locality.
			setLocalityId(intent.getStringExtra("localityId"));
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onConfirm(int dialogId, Serializable payload) {
		if (dialogId == DIALOG_DELETE) {
			deleteProfile();
		}
	}

	public void onConfigurationLoaded(Configuration configuration, boolean fromBackground) {
        UiUtils.showNoOverlay(getView());
		// Later deliveries, such as after invalidate or on each resume, skip prefill so they do
		// not overwrite the user's unsaved edits; after recreation the configuration is restored,
		// so the saved view state wins instead.
		boolean firstLoad = this.configuration == null;
		this.configuration = configuration;

		if (firstLoad) {
			prefillFromProfile();
		}

		UserProfile userProfile = configuration.getUser();
		Find.profilePhotoView(getView(), R.id.photo_profile).setProfilePhoto(userProfile, configuration);

		TextView textStatus = (TextView) Find.view(getView(), R.id.photo_approval_status);
        UiUtils.updatePhotoApprovalStatus(textStatus, userProfile);

		// A limit of 0 or less leaves the motto unfiltered; a limit of 140, for instance, stops
		// input past 140 characters.
		if (configuration.getMaxMottoLength() > 0) {
			mottoEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(configuration.getMaxMottoLength()) });
		}
	}

	private void deleteProfile() {
		// The progress dialog is hidden only on the error path, while success logs the user out.
		ProgressDialogFragment.showProgress(getChildFragmentManager(), getString(R.string.msg_waiting));
		getLoaderManager().restartLoader(LOADER_USER_DELETE, UserDeleteLoader.createArgs(true), userDeleteLoaderCallback);
	}

	private void processChosenPhoto(Intent intent) {
		// Camera is assumed unless the intent carries a data URI whose action is not image
		// capture; a gallery content URI, for example, sets camera to false.
		boolean camera = true;
		if (intent != null && intent.getData() != null) {
			// check if photo came from gallery
			if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				camera = false;
			}
		}

		if (!camera) {
			// check if photo was taken by camera
			if (cameraFile != null && Uri.fromFile(cameraFile).equals(intent.getData())) {
				camera = true;
			}
		}

		if (camera) {
			// The file must exist, which it does only after a fresh shot, because
			// changeProfilePhoto deletes it before opening the chooser.
			if (cameraFile != null && cameraFile.exists()) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
							PackageManager.PERMISSION_DENIED) {
						requestPermissions(new String[]{Manifest.permission
								.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_SET_PHOTO);
					} else {
						setProfilePhoto();
						uploadNewProfilePhoto();
					}
				}
			}
		} else {
			// A gallery URI is uploaded as is, without being copied to a local file.
			newProfilePhotoUri = intent.getData();
			uploadNewProfilePhoto();
		}
	}

	private void uploadNewProfilePhoto() {
		// Swaps the photo panel for the progress indicator until the upload callback swaps them
		// back.
		showLoading(R.id.profile_photo_panel, R.id.upload_profile_photo_indicator);
		getLoaderManager().restartLoader(LOADER_UPLOAD_PHOTO,
				UploadPhotoLoader.createArgs(UploadPhotoRequest.PhotoType.PROFILE, newProfilePhotoUri, null), uploadProfilePhotoLoaderCallback);
	}

	private void saveProfile() {
		if (!validateProfile()) {
			return;
		}

		// The content views stay disabled on success and are re-enabled only in the error branch
		// of the save callback.
		Utils.disableViews((ViewGroup) getView().findViewById(R.id.content));

		String nickName = ValueUtils.getStringOrNull(nickNameEditor);
		Sex sex = configuration.getSex(getSexId());
		Locality locality = configuration.findLocality(localityId);

		String motto = ValueUtils.getString(mottoEditor);
		if (motto != null) {
			motto = motto.trim();
		}

		// The pending photo URI is passed along, so a photo whose upload did not succeed is
		// uploaded again before the profile edit.
		Bundle args = ProfileSaveLoader.createArgs(configuration, nickName, sex, ageId, statusId, locality, motto,
				newProfilePhotoUri);
		getLoaderManager().restartLoader(LOADER_SAVE_PROFILE, args, saveProfileLoaderCallback);
	}

	/**
	 * Only the nickname is checked; an empty or missing value sets an inline error and blocks
	 * saving.
	 */
	private boolean validateProfile() {
		boolean valid = true;
		if (ValueUtils.getStringOrNull(nickNameEditor) == null) {
			nickNameEditor.setError(getString(R.string.err_empty));
			valid = false;
		}
		return valid;
	}

	private void prefillFromProfile() {
		UserProfile profile = configuration.getUser();
		if (profile.getSex() != null) {
			setSexId(profile.getSex().getId());
		}
		nickNameEditor.setText(profile.getNickName() == null ? "" : profile.getNickName());
		setLocalityId(profile.getLocality() == null ? null : profile.getLocality().getUrlId());
		setAgeId(profile.getAge() == null ? null : profile.getAge().getId());
		setStatusId(profile.getStatus() != null ? profile.getStatus().getId() : null);
		// The stored motto uses "<br />" for line breaks, and these are turned into newlines for
		// editing.
		mottoEditor.setText(profile.getMotto() == null ? "" : profile.getMotto().replace("<br />", "\n"));
	}

	private void setSexId(Sex.Id sexId) {
		// Sex buttons are tagged with the enum constant's name, and a missing button is ignored.
		FilterButton sexButton = (FilterButton) sexEditor.findViewWithTag(sexId.toString());
		if (sexButton != null) {
			sexButton.setChecked(true);
		}
	}

	/**
	 * Returns the first checked button in enum order, or null when none is checked or the view is
	 * gone.
	 */
	private Sex.Id getSexId() {
		if (sexEditor != null) {
			for (Sex.Id value : Sex.Id.values()) {
				View btn = sexEditor.findViewWithTag(value.toString());
				if (btn instanceof FilterButton && ((FilterButton) btn).isChecked()) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * The tag set here is what the click listener hands to the chooser; an unknown id shows empty
	 * text but is still kept in the field.
	 */
	private void setLocalityId(String localityId) {
		this.localityId = localityId;
		localityEditor.setTag(localityId);
		Locality locality = configuration.findLocality(localityId);
		localityEditor.setText(locality == null ? "" : locality.getName());
	}

	private void setAgeId(Integer id) {
		this.ageId = id;
		ageEditor.setTag(id);
		Age age = configuration.findAgeById(id);
		ageEditor.setText(age == null ? "" : age.getTitle());
	}

	private void setStatusId(Long id) {
		this.statusId = id;
		statusEditor.setTag(id);
		cz.pelsatra.android.domain.Status status = configuration.findStatusById(id);
		statusEditor.setText(status == null ? "" : status.getName());
	}

	/**
	 * Each view is looked up separately, and a missing view is skipped rather than failing.
	 */
	protected void hideLoading(int contentId, int loadingId) {
		View view = getView().findViewById(loadingId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = getView().findViewById(contentId);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	protected void showLoading(int contentId, int loadingId) {
		View view = getView().findViewById(loadingId);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}

		view = getView().findViewById(contentId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	private SimpleLoaderCallback<UserProfile> saveProfileLoaderCallback = 
	        new SimpleLoaderCallback<UserProfile>() {

		@Override
		public Loader<Result<UserProfile>> onCreateLoader(int id, Bundle args) {
			return new ProfileSaveLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Result<UserProfile>> loader, Result<UserProfile> result) {
			// Destroying the loader keeps the same result from being delivered again when the
			// callback is handed over on the next resume.
			getLoaderManager().destroyLoader(loader.getId());
			if (result.getStatus() == Result.Status.ERROR) {
				Utils.enableViews((ViewGroup) getView().findViewById(R.id.content));

				Exception exception = result.getException();

				// process exceptions that should be visible in UI
				if (exception instanceof WrongStatusException) {
					WrongStatusException statusException = (WrongStatusException) exception;
					// A 403 response with the "bad-nickname" message is shown inline on the
					// nickname field and returns before any error dialog.
					if (statusException.getStatusCode() == 403
							&& "bad-nickname".equals(statusException.getStatusMessage())) {
						nickNameEditor.setError(getString(R.string.err_duplicate_nickname));
						return;
					}
				}

				// A NullPointerException from the save is shown as a communication error with its
				// own message.
				if (exception instanceof NullPointerException) {
					UiUtils.showErrorDialog(getActivity(), exception,
							getString(R.string.err_communication));
				} else {
					UiUtils.showErrorDialog(getActivity(), exception);
				}
			} else {
				// Success clears the pending photo, invalidates the cached configuration so the
				// next load fetches fresh data, and passes the saved profile to the owner.
				newProfilePhotoUri = null;
				Backend.configurationResource().invalidate();
				fragmentInterface.onMyProfileSaved(result.getData());
			}
		}
	};

	private SimpleLoaderCallback<Photo> uploadProfilePhotoLoaderCallback = new SimpleLoaderCallback<Photo>() {

		@Override
		public Loader<Result<Photo>> onCreateLoader(int id, Bundle args) {
			return new UploadPhotoLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Result<Photo>> loader, Result<Photo> result) {
			getLoaderManager().destroyLoader(loader.getId());

			UploadPhotoLoader photoLoader = (UploadPhotoLoader) loader;

			// The indicator is hidden whatever the outcome, but the URI is cleared only on
			// success, so a failed upload is retried by the next save.
			hideLoading(R.id.profile_photo_panel, R.id.upload_profile_photo_indicator);
			if (result.getStatus() != Result.Status.ERROR) {
				Backend.configurationResource().invalidate();
				newProfilePhotoUri = null;
			}
		}
	};

	/**
	 * A static nested class, so the background work holds no reference to the fragment, only to
	 * the context and its args.
	 */
	private static class ProfileSaveLoader extends AsyncLoader<UserProfile> {

		private static final String ARG_CONFIGURATION = "configuration";
		private static final String ARG_NICK_NAME = "nickName";
		private static final String ARG_SEX = "sex";
		private static final String ARG_AGE_ID = "ageId";
		private static final String ARG_MOTTO = "motto";
		private static final String ARG_LOCALITY = "locality";
		private static final String ARG_STATUS_ID = "statusId";
		private static final String ARG_PROFILE_PHOTO_URI = "profilePhotoUri";

		private Bundle args;

		public ProfileSaveLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		@Override
		public Bundle getArgs() {
			return args;
		}

		/**
		 * Null values are left out of the bundle, and the getters below turn a missing key back
		 * into null.
		 */
		public static Bundle createArgs(Configuration configuration, String nickName, Sex sex, Integer ageId,
				Long statusId, Locality locality, String motto, Uri profilePhotoUri) {
			Bundle b = new Bundle();

			b.putSerializable(ARG_CONFIGURATION, configuration);
			if (nickName != null) {
				b.putString(ARG_NICK_NAME, nickName);
			}
			if (sex != null) {
				b.putSerializable(ARG_SEX, sex);
			}
			if (ageId != null) {
				b.putInt(ARG_AGE_ID, ageId);
			}
			if (statusId != null) {
				b.putLong(ARG_STATUS_ID, statusId);
			}
			if (locality != null) {
				b.putSerializable(ARG_LOCALITY, locality);
			}
			if (motto != null) {
				b.putString(ARG_MOTTO, motto);
			}
			if (profilePhotoUri != null) {
				b.putParcelable(ARG_PROFILE_PHOTO_URI, profilePhotoUri);
			}

			return b;
		}

		@Override
		public Result<UserProfile> loadInBackground() {
			Result<UserProfile> result = null;
			try {
				String nickName = getNickName();
				Sex sex = getSex();
				Integer ageId = getAgeId();
				Long statusId = getStatusId();
				Locality locality = getLocality();
				String motto = getMotto();

				Configuration configuration = (Configuration) args.getSerializable(ARG_CONFIGURATION);

				Uri photoUri = null;
				if (args.containsKey(ARG_PROFILE_PHOTO_URI)) {
					photoUri = (Uri) args.getParcelable(ARG_PROFILE_PHOTO_URI);
				}

				if (photoUri != null) {
					Rpc.call(new UploadPhotoRequest(getContext(), UploadPhotoRequest.PhotoType.PROFILE, photoUri, null));
				}

				UserProfile userProfile = Rpc.call(new EditMyProfileRequest(configuration, nickName, sex, locality, ageId,
						statusId, motto));
				result = Result.ok(userProfile);
			} catch (Exception e) {
				result = Result.error(e, "profile saving failed");
			}
			return result;
		}

		private String getNickName() {
			return args.containsKey(ARG_NICK_NAME) ? args.getString(ARG_NICK_NAME) : null;
		}

		private String getMotto() {
			return args.containsKey(ARG_MOTTO) ? args.getString(ARG_MOTTO) : null;
		}

		private Locality getLocality() {
			return args.containsKey(ARG_LOCALITY) ? (Locality) args.getSerializable(ARG_LOCALITY) : null;
		}

		private Integer getAgeId() {
			return args.containsKey(ARG_AGE_ID) ? args.getInt(ARG_AGE_ID) : null;
		}

		private Long getStatusId() {
			return args.containsKey(ARG_STATUS_ID) ? args.getLong(ARG_STATUS_ID) : null;
		}

		private Sex getSex() {
			return args.containsKey(ARG_SEX) ? (Sex) args.getSerializable(ARG_SEX) : null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		// A denied or cancelled request does nothing, so the user has to tap the photo again.
		switch (requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_PHOTO: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setProfilePhoto();
					uploadNewProfilePhoto();
				}
			}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_CHANGE_PHOTO: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					changeProfilePhoto();
				}
			}
				break;
		}
	}

	private void setProfilePhoto() {
		// move the camera shot to the new photo file, falling back to the camera file
		File newFile = Utils.getMyProfileNewPhotoFile(getActivity());
		// renameTo returns false when the move cannot be done, and in that case the camera file
		// itself is uploaded.
		if (cameraFile.renameTo(newFile)) {
			newProfilePhotoUri = Uri.fromFile(newFile);
		} else {
			newProfilePhotoUri = Uri.fromFile(cameraFile);
		}
	}

	private void changeProfilePhoto() {
		// A null file makes an error dialog about missing external storage appear instead of the
		// chooser.
		cameraFile = Utils.getMyProfileCameraFile(getActivity());
		if (cameraFile == null) {
			UiUtils.showErrorDialog(getActivity(), null, getString(R.string.error_photo_no_sd_card));
		} else {
			// Removes any earlier shot, so the existence check in processChosenPhoto reflects only
			// a new capture.
			cameraFile.delete();
			fragmentInterface.startActivityForResult(Utils.getCameraOrGalleryImageChooserIntent(getActivity(),
					getString(R.string.title_choose_profile_photo), cameraFile), REQ_CHANGE_PROFILE_PHOTO);
		}
	}

	private SimpleLoaderCallback<Boolean> userDeleteLoaderCallback = new SimpleLoaderCallback<Boolean>() {

		@Override
		public Loader<Result<Boolean>> onCreateLoader(int id, Bundle args) {
			return new UserDeleteLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Result<Boolean>> loader, Result<Boolean> result) {
			getLoaderManager().destroyLoader(loader.getId());

			// Errors hide the progress dialog and report the exception; success records an event
			// and logs the user out.
			if (result.getStatus() == Result.Status.ERROR) {
                UiUtils.hideProgressDialog(MyProfileEditFragment.this);
				UiUtils.showErrorDialog(getActivity(), result.getException());
			} else {
				Utils.logEvent("odhlaseni");
				AuthUtils.logout();
			}
		}
	};

	/**
	 * Implemented by the owner found in onAttach, which starts the choice activities and receives
	 * the saved profile.
	 */
	public interface MyProfileEditFragmentInterface {

		void startActivityForResult(Intent intent, int requestCode);

		void onMyProfileSaved(UserProfile userProfile);
	}
}
