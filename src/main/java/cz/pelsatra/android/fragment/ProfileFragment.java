/*
 * Shows one user's profile as a single scrolling list: a profile header row, one row per gallery
 * photo, and a closing row with load-more and report controls. On every resume it drops earlier
 * listeners and loads the configuration first. Only after the first configuration arrives does it
 * connect to the profile, the gallery, and the favourite, ask-partnership, accept-partnership and
 * report tasks for the same user id. Listener callbacks store data in fields and redraw each
 * button from the current profile and from whether the matching task is still running. Pausing, or
 * any load error, disconnects every listener registered with this fragment as owner.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.activity.AskPartnershipActivity;
import cz.pelsatra.android.activity.PhotoGalleryActivity;
import cz.pelsatra.android.activity.SimpleInputActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.backend.resources.ListResource;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.backend.resources.Task;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.PartnershipState;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.PhotoView;
import cz.pelsatra.android.ui.ProfileView;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

public class ProfileFragment extends BaseFragment {

	/**
	 * Bundle key under which newInstance stores the user id and onCreate reads it back.
	 */
	private static final String ARG_USER_ID = "userId";
	/**
	 * Row types returned by getItemViewType; they must stay in the range 0 to getViewTypeCount()
	 * minus one, here 0..2.
	 */
	private static final int ITEM_VIEW_TYPE_PROFILE = 0;
	private static final int ITEM_VIEW_TYPE_PHOTO = 1;
	private static final int ITEM_VIEW_TYPE_END = 2;

	/**
	 * Request codes come from Utils.generateId when the class loads; onActivityResultDelayed
	 * compares them to tell the report result from the partnership result.
	 */
	private static final int REQ_REPORT_PROFILE = Utils.generateId();
	private static final int REQ_ASK_PARTNERSHIP = Utils.generateId();

	/**
	 * The user id is passed through the fragment arguments rather than a field, and onCreate reads
	 * it back.
	 */
	public static ProfileFragment newInstance(String userId) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Set in onAttach and cleared in onDetach; openChatRoom relies on it being set.
	 */
	private Parent parent;
	private ProfileView profileView;
	private View endView;
	/**
	 * Set only when the profile load fails with the inactive-user status; ProfileAdapter then
	 * reports a single header row.
	 */
	private boolean inactiveProfile;
	private ProfileAdapter adapter;
	private Configuration configuration;
	/**
	 * Null until the first profile update arrives; updateChatButton returns early in that case.
	 */
	private UserProfile profile;
	private PhotoGallery photos;
	private String userId;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		this.userId = getArguments().getString(ARG_USER_ID);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Whatever Utils.getParentOfFragment returns must implement Parent, or this cast throws
		// ClassCastException.
		this.parent = (ProfileFragment.Parent) Utils.getParentOfFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The header and end rows are inflated once per view creation and returned as-is by the
		// adapter instead of being recycled, so button updates apply to these exact instances.
		this.profileView = (ProfileView) inflater.inflate(R.layout.item_profile, null);
		this.endView = inflater.inflate(R.layout.item_profile_photos_end, null);
		// Asks the gallery resource for its next page; progress and new photos come back through
		// the gallery listener's onLoadingMore and onData.
		endView.findViewById(R.id.load_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Backend.galleryResource(userId, getActivity()).loadMore();
			}
		});
		endView.findViewById(R.id.report_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReportProfileClicked();
			}
		});

		// Created after profileView and endView exist, because getView hands out those two views
		// directly.
		this.adapter = new ProfileAdapter();
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		Find.listView(view, R.id.list).setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause disconnects every listener, so each resume has to reconnect from scratch through
		// refresh.
		refresh();
	}

	/**
	 * The result is deferred to a posted Runnable, so onActivityResultDelayed runs on the main
	 * thread after this callback has returned.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// výsledek se zpracuje až v dalším průchodu hlavní smyčky
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onActivityResultDelayed(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * Acts only on RESULT_OK and only when the returned user id equals this fragment's userId, so
	 * a result meant for another profile is dropped; unknown request codes go to the superclass.
	 */
	private void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_REPORT_PROFILE) {
			if (resultCode == Activity.RESULT_OK) {
				// The userId passed to SimpleInputActivity.createIntent in onReportProfileClicked
				// is read back here from the "tag" extra.
				String userId = data.getStringExtra("tag");
				if (userId.equals(this.userId)) {
					String message = data.getStringExtra("text");
					// The task is started before the redraw so that updateReportProfileButton sees
					// it running and shows the in-progress state.
					Backend.reportProfileTask(userId).start(message);
					updateReportProfileButton();
				}
			}
		} else if (requestCode == REQ_ASK_PARTNERSHIP) {
			if (resultCode == Activity.RESULT_OK) {
				String userId = AskPartnershipActivity.ResultIntentTool.getUserId(data);
				if (userId.equals(this.userId)) {
					String message = AskPartnershipActivity.ResultIntentTool.getMessage(data);
					// Starting the task before updateChatButton lets the running check at the end
					// of that method swap in the progress drawable and disable the button.
					Backend.askPartnershipTask(userId).start(message);
					updateChatButton();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Disconnecting first keeps repeated calls, from resume or from the retry overlay, from
	 * stacking duplicate listeners; the loading overlay stays until profile data or an error
	 * arrives.
	 */
	private void refresh() {
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration config, boolean firstUpdate) {
				// Only the first configuration update starts the chain, so later configuration
				// pushes neither replace the field nor connect the other resources twice.
				if (firstUpdate) {
					configuration = config;
					onConfigurationLoaded();
				}
			}

			@Override
			public void onError(DataManagerException exception) {
				onLoadError(exception);
			}
		}, ProfileFragment.this, getActivity());
	}

	/**
	 * Runs after configuration is set, because profileView.setProfile, the photo rows and the
	 * report length limit all read it.
	 */
	private void onConfigurationLoaded() {
		Backend.profileResource(userId).connect(new SimpleBackendResource.Listener<UserProfile>() {
			@Override
			public void onData(UserProfile profile, boolean firstUpdate) {
				// Every profile update clears the overlay and redraws all four controls, so they
				// follow server-side relation changes.
				UiUtils.showNoOverlay(getView());
				ProfileFragment.this.profile = profile;
				profileView.setProfile(profile, configuration);
				updateFavouriteButton();
				updateChatButton();
				updateLoadMore();
				updateReportProfileButton();
			}

			@Override
			public void onError(DataManagerException exception) {
				if (exception instanceof WrongStatusException) {
					WrongStatusException wse = (WrongStatusException) exception;
					// Example: status 404 with message "user-not-active" switches to the inactive
					// view, and getCount drops to 1. Any other status, or any other exception
					// type, falls through to onLoadError.
					if (wse.getStatusCode() == 404 && wse.getStatusMessage().equals("user-not-active")) {
						inactiveProfile = true;
						UiUtils.showNoOverlay(getView());
						profileView.setInactiveProfile();
						adapter.notifyDataSetChanged();
						return;
					}
				}
				onLoadError(exception);
			}
		}, ProfileFragment.this, getActivity());
		Backend.galleryResource(userId, getActivity()).connect(new ListResource.Listener<PhotoGallery>() {
			@Override
			public void onData(PhotoGallery photos) {
				// The gallery object is replaced, and notifyDataSetChanged makes the list recount
				// its rows from its size.
				ProfileFragment.this.photos = photos;
				adapter.notifyDataSetChanged();
				updateLoadMore();
			}

			@Override
			public void onLoadingMore() {
				// Swaps the load-more button for the loading indicator while the next page is
				// fetched.
				updateLoadMore();
			}

			@Override
			public void onError(DataManagerException exception) {
				onLoadError(exception);
			}
		}, ProfileFragment.this);
		// Success does nothing here. On failure, a toast names the action from the request value,
		// and the button is redrawn so it leaves the progress state.
		Backend.setFavouriteTask(userId).connect(new Task.Listener<Boolean, Boolean>() {
			@Override
			public void onSuccess(Boolean result, Boolean request) {
			}

			@Override
			public void onError(DataManagerException exception, Boolean request) {
				String msg;
				// The request is the favourite value that was asked for, so false means a removal
				// failed.
				if (!request) {
					msg = "Nepovedlo se odebrat uživatele z oblíbených";
				} else {
					msg = "Nepovedlo se přidat uživatele do oblíbených";
				}
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				updateFavouriteButton();
			}
		}, ProfileFragment.this);
		Backend.askPartnershipTask(userId).connect(new Task.Listener<Boolean, String>() {
			@Override
			public void onSuccess(Boolean result, String request) {
			}

			@Override
			public void onError(DataManagerException exception, String request) {
				UiUtils.showErrorToast(getActivity(), "Nepovedlo se požádat o povídání", exception);
				updateChatButton();
			}
		}, ProfileFragment.this);
		Backend.acceptPartnershipTask(userId).connect(new Task.Listener<Boolean, Void>() {
			@Override
			public void onSuccess(Boolean result, Void request) {
			}

			@Override
			public void onError(DataManagerException exception, Void request) {
				Toast.makeText(getActivity(), "Nepovedlo se přijmout žádost o povídání", Toast.LENGTH_SHORT).show();
				updateChatButton();
			}
		}, ProfileFragment.this);
		// Both outcomes redraw the report button, so it leaves the reporting state whether or not
		// the report succeeded.
		Backend.reportProfileTask(userId).connect(new Task.Listener<Boolean, String>() {
			@Override
			public void onSuccess(Boolean result, String request) {
				updateReportProfileButton();
			}

			@Override
			public void onError(DataManagerException exception, String request) {
				Toast.makeText(getActivity(), "Nepovedlo se nahlásit profil", Toast.LENGTH_SHORT).show();
				updateReportProfileButton();
			}
		}, ProfileFragment.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Backend.disconnect(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.parent = null;
	}

	/**
	 * Drops all listeners, then shows an error overlay whose retry action calls refresh, which
	 * restarts from the configuration load.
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

	private void updateFavouriteButton() {
		// Favourite only when my relation exists and is marked favourite; a missing relation
		// counts as not favourite.
		boolean checked = profile.getMyRelation() != null && profile.getMyRelation().isFavourite();
		boolean inProgress = Backend.setFavouriteTask(userId).isRunning();
		// Progress wins over the checked state. Example: a running task with checked true shows
		// the progress drawable, the "on" text and a disabled button.
		int drawable = inProgress ? R.drawable.btn_favourite_progress
				: checked ? R.drawable.btn_favourite_on : R.drawable.btn_favourite_off;
		int text = checked ? R.string.btn_favourites_on : R.string.btn_favourites_off;
		profileView.setLeftButton(drawable, text, !inProgress);
		// Captured at draw time so a click requests the opposite value; the button is redrawn
		// after each change, so the captured value stays current.
		final boolean favourite = checked;
		profileView.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AuthUtils.isLoggedIn()) {
					AuthUtils.showLoginIfNeeded(getActivity());
				} else {
					Backend.setFavouriteTask(userId).start(!favourite);
					updateFavouriteButton();
				}
			}
		});
	}

	/**
	 * The branches are tested in order: a missing relation or state leads to a partnership
	 * request, then my trash, their trash, REQUESTED, INCOMING_REQUEST and PAIRED. Any other state
	 * leaves the button as it was.
	 */
	private void updateChatButton() {
		if (profile == null) {
			return;
		}

		UserRelation myRelation = profile.getMyRelation();
		UserRelation theirRelation = profile.getHisRelation();

		if (myRelation == null || myRelation.getPartnershipState() == null) {
			profileView.setRightButton(R.drawable.btn_chat_default, R.string.btn_chat, true);
			profileView.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestPartnership();
				}
			});
		} else if (myRelation.isTrashed()) {
			profileView.setRightButton(R.drawable.btn_chat_declined, R.string.btn_chat_no, false);
		} else if (theirRelation != null && theirRelation.isTrashed()) {
			profileView.setRightButton(R.drawable.btn_chat_declined, R.string.btn_chat_rejected, false);
		} else if (myRelation.getPartnershipState() == PartnershipState.REQUESTED) {
			profileView.setRightButton(R.drawable.btn_chat_waiting, R.string.btn_chat_waiting, false);
		} else if (myRelation.getPartnershipState() == PartnershipState.INCOMING_REQUEST) {
			profileView.setRightButton(R.drawable.btn_chat_connected, R.string.btn_chat, true);
			profileView.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmPartnership();
				}
			});
		} else if (myRelation.getPartnershipState() == PartnershipState.PAIRED) {
			profileView.setRightButton(R.drawable.btn_chat_connected, R.string.btn_chat, true);
			profileView.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChatRoom();
				}
			});
		}

		// Checked after the state chain so that a running ask or accept task overrides any
		// branch's drawable and disables the button, keeping the text already set.
		boolean askingInProgress = Backend.askPartnershipTask(userId).isRunning();
		boolean acceptingInProgress = Backend.acceptPartnershipTask(userId).isRunning();
		if (askingInProgress || acceptingInProgress) {
			profileView.setRightButtonDrawable(R.drawable.btn_chat_progress);
			profileView.setRightButtonEnabled(false);
		}
	}

	private void updateLoadMore() {
		// The container is hidden only once a loaded gallery has no more pages. Before the first
		// load, photos is null, so the button or the spinner shows, depending on the resource.
		if (photos != null && !photos.isHasMore()) {
			endView.findViewById(R.id.load_more_container).setVisibility(View.GONE);
		} else {
			boolean loadingMore = Backend.galleryResource(userId, getActivity()).isLoadingMore();
			endView.findViewById(R.id.load_more).setVisibility(loadingMore ? View.GONE : View.VISIBLE);
			endView.findViewById(R.id.loading_more).setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		}
	}

	private void updateReportProfileButton() {
		// Three states, in priority order: report task running, already reported by this user, and
		// default enabled. The first two disable the button and drop its background.
		Button button = Find.view(endView, R.id.report_profile);
		if (Backend.reportProfileTask(userId).isRunning()) {
			button.setEnabled(false);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setText(R.string.reporting_profile);
			button.setTextColor(0xFFCC0011);
		} else if (profile.getReportedByUser()) {
			button.setEnabled(false);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTextColor(0xFFCC0011);
			button.setText(R.string.msg_profile_reported);
		} else {
			button.setEnabled(true);
			button.setBackgroundResource(R.drawable.bg_button_light_gray);
			button.setTextColor(0xFF666666);
			button.setText(R.string.btn_profile_report);
		}
	}

	private void confirmPartnership() {
		// The accept task takes no request value, hence null. The redraw then shows progress
		// because the task is running.
		Backend.acceptPartnershipTask(userId).start(null);
		updateChatButton();
	}

	private void requestPartnership() {
		// Users who are not logged in are sent to login; otherwise the ask screen opens and its
		// result returns under REQ_ASK_PARTNERSHIP.
		if (!AuthUtils.isLoggedIn()) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			Intent intent = AskPartnershipActivity.IntentTool.create(userId);
			Utils.startActivityForResultFromFragment(this, intent, REQ_ASK_PARTNERSHIP);
		}
	}

	private void openChatRoom() {
		parent.openChatRoom(userId);
	}

	private void onPhotoClicked(int photoIndex) {
		// Passes the whole gallery plus the tapped index so the gallery screen can open at that
		// photo.
		startActivity(PhotoGalleryActivity.createIntent(getActivity(), userId, photos, photoIndex));
	}

	private void onReportProfileClicked() {
		if (!AuthUtils.isLoggedIn()) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			// The report text limit comes from the loaded configuration and is handed to the input
			// screen together with the user id.
			int maxTextLength = configuration.getMaxReportLength();
			String title = getString(R.string.title_report_profile_comment);
			Intent intent = SimpleInputActivity.createIntent(getActivity(), null, title, userId, maxTextLength);
			Utils.startActivityForResultFromFragment(this, intent, REQ_REPORT_PROFILE);
		}
	}

	/**
	 * Row layout: position 0 is the header, positions 1..n are photos, and the last position is
	 * the end view. Example: 3 photos give a count of 5, positions 1–3 map to photo indexes 0–2,
	 * and position 4 is the end row.
	 */
	private class ProfileAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public ProfileAdapter() {
			this.inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			// While inactive, only the header row is listed. Otherwise it is the header plus the
			// photo count, zero before the gallery loads, plus the end row.
			return inactiveProfile ? 1 : 1 + (photos == null ? 0 : photos.size()) + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from the fragment's fields, not from items, so nothing is returned
			// here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
				case ITEM_VIEW_TYPE_PROFILE:
					// The same header instance is returned every time, and convertView is ignored
					// for this type.
					return profileView;
				case ITEM_VIEW_TYPE_PHOTO:
					return getPhotoView(position, convertView, parent);
				case ITEM_VIEW_TYPE_END:
					return endView;
				default:
					throw new AssertionError();
			}
		}

		private View getPhotoView(final int position, View convertView, ViewGroup parent) {
			// Only photo rows are recycled. Separate view types keep ListView from passing a
			// header or end view in as convertView here.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photo, parent, false);
			}
			// Subtracting one skips the header row, so list position 1 maps to photo index 0.
			final Photo photo = photos.getPhotos().get(position - 1);
			PhotoView photoView = Find.view(convertView, R.id.photo);
			photoView.setPhoto(photo, configuration, false);
			photoView.setOnPhotoClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPhotoClicked(position - 1);
				}
			});
			TextView commentView = Find.view(convertView, R.id.comment);
			commentView.setText(Utils.html2text(photo.getComment()));
			// Hides the comment line when the photo has no comment.
			commentView.setVisibility(ValueUtils.isEmpty(photo.getComment()) ? View.GONE : View.VISIBLE);
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// The header is tested first, so with a count of 1 position 0 is always the header,
			// never the end row.
			if (position == 0) {
				return ITEM_VIEW_TYPE_PROFILE;
			} else if (position == getCount() - 1) {
				return ITEM_VIEW_TYPE_END;
			} else {
				return ITEM_VIEW_TYPE_PHOTO;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three row-type constants.
			return 3;
		}
	}

	/**
	 * Implemented by whatever Utils.getParentOfFragment returns; the fragment delegates opening a
	 * chat with a paired user to it.
	 */
	public interface Parent {

		void openChatRoom(String userId);
	}
}
