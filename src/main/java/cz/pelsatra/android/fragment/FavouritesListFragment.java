/*
 * Shows the user's favourite people or favourite discussions in a pull-to-refresh list, and a pair
 * of buttons switches between the two. On resume it connects to the configuration resource. When
 * new configuration arrives, it either reuses the loader for the current mode or restarts it, if a
 * Messenger message asked for a refresh or the cached list is older than five minutes. Each loader
 * fetches one batch from the backend. Pulling from the list end restarts the loader with the
 * current list in its arguments, so the next batch is merged with the items already shown. One
 * adapter holds either people or discussions, and the scroll position saved in onStop is restored
 * after a load.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.activity.PhotoGalleryActivity;
import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetFavouritesDiscussionRequest;
import cz.pelsatra.android.backend.request.GetFavouritesRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.Discussions;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserProfileList;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.ui.PhotoView;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.Messenger;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavouritesListFragment extends BaseFragment implements Messenger.MessageListener{

	/**
	 * Loader ids, one per mode. Each mode's callback and loader class are paired with its id in
	 * onConfigurationLoaded, update and loadMore.
	 */
	private static final int LOADER_FAVOURITES = 1;
	private static final int LOADER_FAVOURITE_DISCUSSIONS = 2;
	/**
	 * Five minutes in milliseconds (1000 * 60 * 5 = 300000), the age after which isExpired forces
	 * a full reload.
	 */
	private static final long TTL_MS = 1000 * 60 * 5;
	
	/**
	 * The ordinal doubles as the adapter's view type, so PEOPLE is 0 and DISCUSSIONS is 1,
	 * matching getViewTypeCount returning 2.
	 */
	private enum Mode {
		PEOPLE, DISCUSSIONS
	}
	
	private PullToRefreshListView listView;
	private FavouritesAdapter adapter;
	private Configuration configuration;
	private View btnPeople;
	private View btnDiscussions;
	private TextView msgEmptyView;
	private Button btnEmptyView;
	private DiscussionController mDiscussionController;
	private AppCompatActivity mActivity;

	/**
	 * A value of 0 or more is a list position to restore, -1 means nothing to restore, and -2
	 * marks a mode switch. It starts at 0, so the first load scrolls to the top.
	 */
	private int savedListPosition;
	private int savedListPositionOffset;
	/**
	 * Set by onMessage and cleared in update, so a change reported while the list is shown is
	 * applied on the next configuration load.
	 */
	private boolean refreshPeopleRequested = false;
	private boolean refreshDiscussionRequested = false;

	/**
	 * Builds the people loader from the args bundle. A finished load shows either the error
	 * overlay or the profiles.
	 */
	private LoaderManager.LoaderCallbacks<Result<UserProfileList>> favouritesLoaderCallback = new SimpleLoaderCallback<UserProfileList>() {
		@Override
        public Loader<Result<UserProfileList>> onCreateLoader(int id, Bundle args) {
            return new FavouritesPeopleLoader(getActivity(), args);
        }

        public void onLoadFinished(Loader<Result<UserProfileList>> loader, Result<UserProfileList> data) {
            if(data.getStatus() == Result.Status.ERROR) {
            	onLoadError(data.getException());
            } else {
            	showFavourites(data.getData());
            }
        }
    };
    
    /**
     * Discussion counterpart of favouritesLoaderCallback, with the same error-or-show handling.
     */
    private LoaderManager.LoaderCallbacks<Result<Discussions>> favouriteDiscussionsLoaderCallback = new SimpleLoaderCallback<Discussions>() {
		@Override
        public Loader<Result<Discussions>> onCreateLoader(int id, Bundle args) {
            return new FavouritesDiscussionLoader(getActivity(), args);
        }

        public void onLoadFinished(Loader<Result<Discussions>> loader, Result<Discussions> data) {
            if(data.getStatus() == Result.Status.ERROR) {
            	onLoadError(data.getException());
            } else {
            	showFavourites(data.getData());
            }
        }
    };

    /**
     * Current fragment mode (showing favourite people or favourite discussions)
     */
	private Mode mode = Mode.PEOPLE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_list, container, false);
		assert view != null;
		
		listView = (PullToRefreshListView) view.findViewById(R.id.content);
		listView.getRefreshableView().setDividerHeight(0);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling fetches the next batch instead of reloading from scratch. showFavourites
				// enables pulling from the end only while the server reports more data.
				loadMore();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only discussion rows react here; getItemId gives them the discussion id. People
				// rows handle taps through their own photo listeners.
				if (mode == Mode.DISCUSSIONS) {
					mDiscussionController.showDiscussionContribs(id);
				}
			}
		});

		btnPeople = view.findViewById(R.id.btn_people);
		btnPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(Mode.PEOPLE);
			}
		});
		btnDiscussions = view.findViewById(R.id.btn_discussions);
		btnDiscussions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(Mode.DISCUSSIONS);
			}
		});

		View emptyView = view.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);
		msgEmptyView = (TextView) emptyView.findViewById(R.id.no_data_text);
		btnEmptyView = (Button) emptyView.findViewById(R.id.btn_no_data);

		// Called only after all button and empty-view fields are assigned, because it writes to
		// each of them.
		updateModeButtonsState();
		
		return view;
	}

	void setMode(Mode mode) {
		// Mode switches are ignored until configuration has been received, since loading needs it.
		if (configuration != null) {
			Mode newMode = Preconditions.checkNotNull(mode, "mode can't be null");
			if (newMode != this.mode) {
				this.mode = newMode;
				this.savedListPosition = -2; // to be able to distinguish between "onStop" and subsequent UI reset
				updateModeButtonsState();
				// Restarts the new mode's loader with fresh arguments, so the first batch is
				// fetched again.
				update(); // reload data
			}
		}
	}

	private void updateModeButtonsState() {
		// The views exist only after onCreateView, so earlier calls just keep the mode.
		if (btnPeople != null) {
			btnPeople.setEnabled(mode != Mode.PEOPLE);
			btnDiscussions.setEnabled(mode != Mode.DISCUSSIONS);

			if (mode == Mode.PEOPLE) {
				msgEmptyView.setText(R.string.no_data_favourites_people);
				btnEmptyView.setVisibility(View.GONE);
			} else {
				msgEmptyView.setText(R.string.no_data_favourites_discussion);
				btnEmptyView.setVisibility(View.VISIBLE);
				btnEmptyView.setText(R.string.btn_no_data_favourites_discussion);
				// Switching to discussions shows a button that opens the discussions screen; this
				// casts the host activity to MainActivity.
				btnEmptyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).showDiscussions();
					}
				});
			}
		}
	}

	/**
	 * Expired when nothing has loaded yet, when the adapter holds the other mode's data, or when
	 * the data is older than TTL_MS.
	 */
	private boolean isListExpired() {
		return adapter == null || adapter.isExpired(mode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a stale list or a pending refresh flag is acted on when the
		// user returns.
		refresh();
	}

	private void refresh() {
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());
		
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration data, boolean updated) {
				configuration = data;
				// A callback with updated false only stores the configuration and starts no load.
				if (updated) {
					onConfigurationLoaded();
				}
			}
			@Override
			public void onError(DataManagerException error) {
				onLoadError(error);
			}
		}, this, getActivity());
	}

	/**
	 * The retry action on the error overlay runs the whole refresh, configuration included.
	 */
	private void onLoadError(final Exception exception) {
		Backend.disconnect(this);
		UiUtils.showErrorOverlay(getView(), exception, new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}
	
	/**
	 * Sets the action bar title, then loads the list for the current mode.
	 */
	public void onConfigurationLoaded() {
		ActionBar ab = mActivity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setTitle(cz.telsavan.core.R.string.app_name);
		
		LoaderManager loaderManager = getLoaderManager();
		if (mode == Mode.PEOPLE) {
			// The other mode's loader is destroyed so its results cannot reach the shared adapter.
			loaderManager.destroyLoader(LOADER_FAVOURITE_DISCUSSIONS);
			// For example, a list loaded six minutes ago is past TTL_MS, so update restarts the
			// loader. Otherwise initLoader reuses an existing loader and its last result, or
			// creates one with null args.
			if (refreshPeopleRequested || isListExpired()) {
				update();
			} else {
				loaderManager.initLoader(LOADER_FAVOURITES, FavouritesPeopleLoader.createNewListArgs(), favouritesLoaderCallback);
			}
		} else {
			loaderManager.destroyLoader(LOADER_FAVOURITES);
			if (refreshDiscussionRequested || isListExpired()) {
				update();
			} else {
				loaderManager.initLoader(LOADER_FAVOURITE_DISCUSSIONS, FavouritesDiscussionLoader.createNewListArgs(), favouriteDiscussionsLoaderCallback);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Backend.disconnect(this);
	}

	@Override
	public void onStop() {
		// Saves the first visible row and the pixel offset of its top edge, for
		// restoreListPosition after the next load.
		this.savedListPosition = listView.getRefreshableView().getFirstVisiblePosition();
		this.savedListPositionOffset = 0;
		if (this.savedListPosition >= 0) {
			View childAt = listView.getRefreshableView().getChildAt(0);
			this.savedListPositionOffset = (childAt == null) ? 0 : childAt.getTop();
		}
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Subscribes to both change messages; onDetach unsubscribes.
		Messenger.getInstance().addListener(this, "FAVORITES_CHANGED", "FAVORITE_DISCUSSIONS_CHANGED");
		mDiscussionController = Utils.findFragmentOwner(DiscussionController.class, this);
		mActivity = (AppCompatActivity) activity;
	}
	
	@Override
	public void onDetach() {
		Messenger.getInstance().removeListener(this);
		super.onDetach();
	}

	public void update() {
		// Restarts the current mode's loader with null args, so the list is rebuilt from the first
		// batch. It also clears that mode's refresh flag and shows the loading overlay.
		View loadingView = getView().findViewById(R.id.loading);
		// With the tabs laid out, the loading view is shifted below the tab bar before it is
		// shown, so it does not cover the tabs.
		if((configuration != null) && (loadingView != null) && (btnPeople != null)) {
			// prevent showing loading layer over ListFragment's tabs switch
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
			layoutParams.topMargin = ((View) btnPeople.getParent()).getBottom();
			loadingView.setLayoutParams(layoutParams);
		}
		UiUtils.showLoadingOverlay(getView());

		if(mode == Mode.DISCUSSIONS) {
			refreshDiscussionRequested = false;
			getLoaderManager().restartLoader(LOADER_FAVOURITE_DISCUSSIONS, FavouritesDiscussionLoader.createNewListArgs(), favouriteDiscussionsLoaderCallback);
		} else {
			refreshPeopleRequested = false;
			getLoaderManager().restartLoader(LOADER_FAVOURITES, FavouritesPeopleLoader.createNewListArgs(), favouritesLoaderCallback);
		}
	}

	/**
	 * Passes the adapter's current list as the loader args. The loader merges it with the next
	 * batch, so the whole list travels in the Bundle.
	 */
	public void loadMore() {
		if(mode == Mode.DISCUSSIONS) {
			getLoaderManager().restartLoader(LOADER_FAVOURITE_DISCUSSIONS, FavouritesDiscussionLoader.createLoadMoreArgs(adapter.getFavouriteDiscussions()), favouriteDiscussionsLoaderCallback);
		} else {
			getLoaderManager().restartLoader(LOADER_FAVOURITES, FavouritesPeopleLoader.createLoadMoreArgs(adapter.getFavouritePeople()), favouritesLoaderCallback);
		}
	}

	/**
	 * The first result creates the adapter; later results replace its data in place, which also
	 * switches its mode.
	 */
	private void showFavourites(final UserProfileList favourites) {
		if (adapter == null) {
			adapter = new FavouritesAdapter(getActivity(), favourites, null, configuration);
			listView.setAdapter(adapter);
		} else {
			adapter.refreshFavourites(favourites);
		}

		// Sets the adapter again if the inner ListView has none.
		if (listView.getRefreshableView().getAdapter() == null) {
			listView.setAdapter(adapter);
		}

		listView.onRefreshComplete();
		// Load-more pulling is enabled only when the server says more profiles exist.
		Utils.setPullToRefreshMode(getActivity(), listView, favourites.isMore() ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED, R.string.msg_more_favourites);
		// Runs after the data is set, so the saved position refers to rows that now exist.
		restoreListPosition();
		UiUtils.showNoOverlay(getView());
	}
	/**
	 * Discussion counterpart of the people version; here existsMore decides whether pulling from
	 * the end stays enabled.
	 */
	private void showFavourites(final Discussions discussions) {
		if (adapter == null) {
			adapter = new FavouritesAdapter(getActivity(), null, discussions, configuration);
			listView.setAdapter(adapter);
		} else {
			adapter.refreshFavourites(discussions);
		}

		if (listView.getRefreshableView().getAdapter() == null) {
			listView.setAdapter(adapter);
		}

		listView.onRefreshComplete();
		Utils.setPullToRefreshMode(getActivity(), listView, discussions.existsMore() ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED, R.string.msg_more_favourites);
		restoreListPosition();
		UiUtils.showNoOverlay(getView());
	}
	/**
	 * For example, onStop saved row 7 with offset -30, so the list scrolls back to row 7 with 30
	 * pixels hidden. A mode switch (-2) selects row 1 instead. Either way the value becomes -1, so
	 * a later load-more does not jump.
	 */
	private void restoreListPosition() {
		if (this.savedListPosition >= 0) {
			listView.getRefreshableView().setSelectionFromTop(savedListPosition, savedListPositionOffset);
			this.savedListPosition = -1;
		} else if (this.savedListPosition == -2) {
			listView.getRefreshableView().setSelection(1);
			this.savedListPosition = -1;
		}
	}

	/**
	 * Exactly one of favouritePeople and favouriteDiscussions is expected to be non-null. getMode,
	 * getCount, getItem and getView all decide by which one is null.
	 */
	private class FavouritesAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final DisplayImageOptions profileImageOptions;
		private UserProfileList favouritePeople;
		private Discussions favouriteDiscussions;
		private Configuration configuration;

		private FavouritesAdapter(Context context, UserProfileList favourites, Discussions discussions, Configuration configuration) {
			this.profileImageOptions = Utils.getDefaultDisplayImageOptionsBuilder().build();
			// Rejects being given both lists at once.
			Preconditions.checkState((favourites == null) || discussions == null);
			this.favouritePeople = favourites;
			this.favouriteDiscussions = discussions;
			this.configuration = configuration;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (favouritePeople == null) ? favouriteDiscussions.size() : favouritePeople.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns a Discussion or a UserProfile; callers cast to the type the mode implies.
			return (favouritePeople == null) ? favouriteDiscussions.get(position) : (Serializable) favouritePeople.getProfiles().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Discussion rows expose the discussion id for the click listener; people rows use
			// their position.
			return (favouriteDiscussions != null) ? favouriteDiscussions.get(position).getId() : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return (favouritePeople == null) ? getDiscussionView(position, convertView, parent) : getPeopleView(position, convertView, parent);
		}

		private View getDiscussionView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.favourite_item_discussion, parent, false);
			}

			final Discussion discussion = (Discussion) getItem(position);

			assert convertView != null;
			TextView title = (TextView) convertView.findViewById(cz.obrirel.auth.R.id.title);
			TextView description = (TextView) convertView.findViewById(R.id.description);
			ProfilePhotoView profilePhotoView = (ProfilePhotoView) convertView.findViewById(R.id.photo_profile);

			// Null texts become empty strings, so a recycled row never keeps a previous
			// discussion's text.
			title.setText(discussion.getName() == null ? "" : discussion.getName());
			description.setText(discussion.getDescription() == null ? "" : discussion.getDescription());
			profilePhotoView.setProfilePhoto(discussion.getUserProfile(), configuration);
			
			return convertView;
		}

		private View getPeopleView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.favourite_item, parent, false);
			}

			assert view != null;
			ProfilePhotoView profilePhotoView = (ProfilePhotoView) view.findViewById(R.id.photo_profile);
			PhotoView photoView = (PhotoView) view.findViewById(R.id.photo);

			final UserProfile userProfile = (UserProfile) getItem(position);
			final Photo lastPhoto = userProfile.getPhotoGallery() == null ? null : userProfile.getPhotoGallery().getPhotos().get(0); // latest photo is the first one
			
			profilePhotoView.setProfilePhoto(userProfile, configuration);
			profilePhotoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(ProfileActivity.createViewIntent(FavouritesListFragment.this.getActivity(), userProfile.getId()));
				}
			});

			// Clearing the listener keeps a recycled row from opening another user's photo.
			if (lastPhoto == null) {
				view.findViewById(R.id.photo_container).setVisibility(View.GONE);
				photoView.setOnPhotoClickListener(null);
			} else {
				final Photo photo = lastPhoto;
				photoView.setOnPhotoClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the gallery of that profile at this photo.
						startActivity(PhotoGalleryActivity.createIntent(FavouritesListFragment.this.getActivity(), userProfile.getId(), photo.getId(), photo));
					}
				});
				
				view.findViewById(R.id.photo_container).setVisibility(View.VISIBLE);

				photoView.setPhoto(lastPhoto, configuration, false);
				TextView comment = (TextView) view.findViewById(R.id.photo_comment);
				// Hides the caption when the photo has no comment, and shows it again on recycled
				// rows that had it hidden.
				if (ValueUtils.isEmpty(lastPhoto.getComment())) {
					comment.setVisibility(View.GONE);
				} else {
					comment.setText(lastPhoto.getComment());
					comment.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		/**
		 * Switching to people drops the discussion list; notifyDataSetChanged redraws the rows.
		 */
		public void refreshFavourites(UserProfileList favourites) {
			this.favouriteDiscussions = null;
			this.favouritePeople = favourites;
			notifyDataSetChanged();
		}

		public void refreshFavourites(Discussions discussions) {
			this.favouriteDiscussions = discussions;
			this.favouritePeople = null;
			notifyDataSetChanged();
		}

		public UserProfileList getFavouritePeople() {
			return favouritePeople;
		}

		public Discussions getFavouriteDiscussions() {
			return favouriteDiscussions;
		}

		public Mode getMode() {
			return (favouritePeople == null) ? Mode.DISCUSSIONS : Mode.PEOPLE;
		}

		public int getViewTypeCount(){
			return 2;
		}

		/**
		 * Every row has the type of the current mode, so ListView never hands a row of one layout
		 * to the other mode.
		 */
		public int getItemViewType(int position){
			return getMode().ordinal();
		}

		/**
		 * Example: data loaded at time T and checked at T + 301000 ms gives 301000 > 300000, so it
		 * is expired. The loaders keep the first load's time when merging, so load-more does not
		 * extend the lifetime.
		 */
		public boolean isExpired(Mode mode) {
			long loadedTime = (favouritePeople != null) ? favouritePeople.getLoadedTime() : favouriteDiscussions.getLoadedTime();
			return (mode != getMode()) || (System.currentTimeMillis() - loadedTime) > TTL_MS;
		}
	}

	/**
	 * Fetches favourite discussions in batches of 40, sending the ids already held so the server
	 * skips them.
	 */
	private static class FavouritesDiscussionLoader extends AsyncLoader<Discussions> {

		private static final int BATCH_SIZE = 40;
		public static final String ARG_FAVOURITES = "favourites";

		private Bundle args;

		public FavouritesDiscussionLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		public Bundle getArgs() {
			return this.args;
		}

		@Override
		public Result<Discussions> loadInBackground() {
			Result<Discussions> result;
			try {
				List<Long> exclude = new ArrayList<>();

				Discussions discussions = null;
				if((args != null) && args.containsKey(ARG_FAVOURITES)) {
					discussions = (Discussions) args.getSerializable(ARG_FAVOURITES);
					if(discussions != null){
						for(Discussion discussion : discussions) {
							exclude.add(discussion.getId());
						}
					}
				}

				// For example, with 40 discussions already shown, their 40 ids are excluded and up
				// to 40 more are requested.
				Discussions newDiscussions = Rpc.call(new GetFavouritesDiscussionRequest(BATCH_SIZE, exclude));
				if(discussions != null) {
					// Old items are inserted at index 0, so they stay ahead of the new batch.
					newDiscussions.addAll(0, discussions);
					newDiscussions.setLoadedTime(discussions.getLoadedTime());
				}
				result = Result.<Discussions>ok(newDiscussions);
			} catch (Exception e) {
				result = Result.<Discussions>error(e, "favourites loading failed");
			}
			return result;
		}

		/**
		 * Null args mean a fresh first batch with nothing excluded.
		 */
		public static Bundle createNewListArgs() {
			return null;
		}

		public static Bundle createLoadMoreArgs(Discussions favourites) {
			Bundle args = new Bundle();
			args.putSerializable(ARG_FAVOURITES, favourites);
			return args;
		}
	}

	/**
	 * Fetches favourite people in batches of 10, using a photo id from the loaded list as the
	 * paging cursor.
	 */
	private static class FavouritesPeopleLoader extends AsyncLoader<UserProfileList> {

		private static final int BATCH_SIZE = 10;
		public static final String ARG_FAVOURITES = "favourites";

		private Bundle args;

		public FavouritesPeopleLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		public Bundle getArgs() {
			return this.args;
		}

		@Override
		public Result<UserProfileList> loadInBackground() {
			Result<UserProfileList> result;
			try {
				Long lastPhotoId = null;
				UserProfileList favourites = null;
				if((args != null) && args.containsKey(ARG_FAVOURITES)) {
					favourites = (UserProfileList) args.getSerializable(ARG_FAVOURITES);
					if(favourites != null) {
						// The gallery of the last profile that has one gives the paging cursor.
						// Profiles without a gallery are skipped.
						for (int i = favourites.size() - 1; (i >= 0) && (lastPhotoId == null); i--) {
							UserProfile last =  favourites.getProfiles().get(i);
							if (last.getPhotoGallery() != null) {
								lastPhotoId = last.getPhotoGallery().getLastPhotoId();
							}
						}
					}
				}
				UserProfileList newFavourites = Rpc.call(new GetFavouritesRequest(BATCH_SIZE, lastPhotoId));
				if(favourites != null) {
					// Merges the profiles already shown into the new result and keeps the original
					// loaded time.
					newFavourites.addProfiles(favourites.getProfiles(), true);
					newFavourites.setLoadedTime(favourites.getLoadedTime());
				}
				result = Result.<UserProfileList>ok(newFavourites);
			} catch (Exception e) {
				result = Result.<UserProfileList>error(e, "favourites loading failed");
			}
			return result;
		}

		public static Bundle createNewListArgs() {
			return null;
		}

		public static Bundle createLoadMoreArgs(UserProfileList favourites) {
			Bundle args = new Bundle();
			args.putSerializable(ARG_FAVOURITES, favourites);
			return args;
		}
	}

	@Override
	public void onMessage(String message, Object... params) {
		if ("FAVORITES_CHANGED".equals(message)) {
			this.refreshPeopleRequested = true;
		} else if ("FAVORITE_DISCUSSIONS_CHANGED".equals(message)) {
			this.refreshDiscussionRequested = true;
		}
	}
}
