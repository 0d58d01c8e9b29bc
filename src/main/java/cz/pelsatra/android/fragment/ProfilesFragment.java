/*
 * Shows the search results for one UserFilter as a list in which each row holds three profile
 * photos, with an extra loading row while the backend reports more results. Each resume reconnects
 * to the backend: the configuration loads first, and only its first update connects the user list
 * resource for the filter. Each profile delivery replaces the list and redraws the adapter.
 * Scrolling to the bottom asks that resource for more. The selected profile is a flat index kept
 * across saved state; clicks and moveToNextUser change it and report to the enclosing fragment
 * through Parent.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.ListResource;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Profiles;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.UiUtils;
import cz.obrirel.lide.R;

/**
 * Fragment s přehledem profilů.
 */
public class ProfilesFragment extends BaseFragment
{
	private static final String ARG_FILTER = "filter";
	private static final String STATE_SELECTED_PROFILE = "selectedProfile";
	/**
	 * Used for the row count, for mapping rows to flat indexes and for the scroll row;
	 * getNormalView always binds exactly three slots, so this must match the row layout.
	 */
	private static final int PROFILES_PER_ROW = 3;
	/**
	 * Gap in pixels kept above the selected row when scrolling to it.
	 */
	private static final int SELECTED_PROFILE_OFFSET = UiUtils.dpToPx(16);

	private static final int ITEM_TYPE_NORMAL = 0;
	private static final int ITEM_TYPE_LOADING = 1;

	private UserFilter filter;
	private Profiles profiles;
	private ListView listView;
	private ProfilesAdapter adapter;
	private Configuration configuration;
	/**
	 * Flat index into profiles, not a row number; -1 means no selection. Kept in saved state.
	 */
	private int selectedProfile = -1;
	private Parent parent;
	/**
	 * Set when the list resource is connected and cleared by its first delivery, so only later
	 * deliveries count as more profiles loaded.
	 */
	private boolean awaitingFirstProfiles;

	public static ProfilesFragment newInstance(UserFilter filter)
	{
		Bundle args = new Bundle();
		args.putSerializable(ARG_FILTER, filter);

		ProfilesFragment fragment = new ProfilesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The enclosing fragment must implement Parent, or this cast throws ClassCastException.
		parent = (Parent) getParentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Expects arguments set by newInstance; a fragment created any other way has none here.
		filter = (UserFilter) getArguments().getSerializable(ARG_FILTER);
		if (savedInstanceState != null)
		{
			selectedProfile = savedInstanceState.getInt(STATE_SELECTED_PROFILE, -1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_PROFILE, selectedProfile);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View view = inflater.inflate(R.layout.fragment_profiles, container, false);

		adapter = new ProfilesAdapter();
		listView = (ListView) Find.view(view, R.id.list);
		listView.setAdapter(adapter);

		// obsluha scrollování, abychom věděli kdy máme začít načítat další profily
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		// nastavení view pro případ, kdy nejsou dostupná žádná data
		View emptyView = Find.view(view, R.id.empty_view);
		Find.textView(emptyView, R.id.no_data_text).setText("Nikoho jsme nenašli. Zkuste hledat v sousedním městě nebo upravte věk.");
		listView.setEmptyView(emptyView);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onPause disconnects everything, so each resume starts loading again from the
		// configuration.
		refresh();
	}

	private void refresh()
	{
		// Drops connections from an earlier refresh before new listeners are registered with this
		// fragment.
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());

		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>()
		{
			@Override
			public void onData(Configuration data, boolean firstUpdate)
			{
				onConfigurationLoaded(data, firstUpdate);
			}

			@Override
			public void onError(DataManagerException exception)
			{
				onLoadError(exception);
			}
		}, this, getActivity());
	}

	private void onConfigurationLoaded(Configuration configuration, boolean firstUpdate)
	{
		// Later configuration updates are ignored, so the list resource is connected once per
		// refresh and the stored configuration is the one from that first update.
		if (firstUpdate)
		{
			this.configuration = configuration;
			awaitingFirstProfiles = true;
			Backend.userListResource(filter, getActivity()).connect(new ListResource.Listener<Profiles>()
			{
				@Override
				public void onData(Profiles data)
				{
					onProfilesLoaded(data);
				}

				@Override
				public void onLoadingMore()
				{
				}

				@Override
				public void onError(DataManagerException exception)
				{
					onLoadError(exception);
				}
			}, this);
		}
	}

	private void onProfilesLoaded(Profiles profiles)
	{
		UiUtils.showNoOverlay(getView());

		// The flag is read before it is cleared, so the first delivery after connecting gives true
		// and every later one gives false.
		boolean isFirstTime = awaitingFirstProfiles;
		awaitingFirstProfiles = false;
		this.profiles = profiles;
		adapter.notifyDataSetChanged();
		// Later deliveries follow loadMore, and the parent uses them to fill a missing
		// next-profile page.
		if (!isFirstTime)
		{
			parent.onMoreProfilesLoaded();
		}
	}

	private void onLoadError(Exception exception)
	{
		Backend.disconnect(this);
		UiUtils.showErrorOverlay(getView(), exception, new Runnable()
		{
			@Override
			public void run()
			{
				refresh();
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Backend.disconnect(this);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		parent = null;
	}

	public String getCurrentUserId()
	{
		// Returns null when nothing is selected, otherwise the id at the selected flat index.
		return selectedProfile == -1 ? null : profiles.get(selectedProfile).getId();
	}

	public String getNextUserId()
	{
		// Returns null with no selection or when the selected profile is the last one loaded; with
		// 6 profiles and selection 5, 6 < 6 fails and it returns null.
		return selectedProfile != -1 && selectedProfile + 1 < profiles.size() ? profiles.get(selectedProfile + 1)
				.getId() : null;
	}

	public void moveToNextUser()
	{
		// Does not check the size, so callers should advance only while getNextUserId is non-null;
		// the redraw moves the highlight mask.
		selectedProfile++;
		adapter.notifyDataSetChanged();
		scrollToSelectedProfile();
	}

	private void scrollToSelectedProfile()
	{
		// krásně posunout na správnou pozici
		int item = selectedProfile / PROFILES_PER_ROW;
		// Profile 7 gives row 7/3 = 2 in column 1, so that row is placed 16dp below the top.
		// Profile 8, in column 2, lowers the offset by half the height of the first visible child,
		// and the result can be negative, which places the row partly above the top edge.
		int offset = SELECTED_PROFILE_OFFSET;
		int delta = 0;
		if (selectedProfile % PROFILES_PER_ROW == 2)
		{
			delta += listView.getChildAt(0).getHeight() / 2;
		}
		offset -= delta;
		listView.setSelectionFromTop(item, offset);
	}

	private void onProfileClicked(int which)
	{
		// Stores the flat index, redraws so the masks follow the new selection, then tells the
		// parent.
		selectedProfile = which;
		adapter.notifyDataSetChanged();
		parent.onProfileSelected();
	}

	private void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// dorazili jsme úplně nadol - je čas načíst další
		if (firstVisibleItem + visibleItemCount == totalItemCount)
		{
			// Runs once the last row is visible: with 5 rows, first 3 and 2 visible gives 5. It
			// needs a first delivery and a backend report of more results.
			if (profiles != null && profiles.hasMore())
			{
				Backend.userListResource(filter, getActivity()).loadMore();
			}
		}
	}

	/**
	 * Implemented by the enclosing fragment: it opens profile pages on a click and fills a missing
	 * next page when more profiles arrive.
	 */
	public interface Parent
	{
		void onProfileSelected();

		void onMoreProfilesLoaded();
	}

	private class ProfilesAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;

		public ProfilesAdapter()
		{
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			// NOT USED
			return null;
		}

		@Override
		public int getCount()
		{
			if (profiles == null)
			{
				return 0;
			}
			else
			{
				// Ceiling division plus the loading row: 7 profiles with more available gives
				// (7+2)/3 = 3 rows plus 1 = 4.
				return ((profiles.size() + PROFILES_PER_ROW - 1) / PROFILES_PER_ROW) + (profiles.hasMore() ? 1 : 0);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			View view;
			if (type == ITEM_TYPE_NORMAL)
			{
				view = getNormalView(position, convertView, parent);
			}
			else if (type == ITEM_TYPE_LOADING)
			{
				view = getLoadingView(position, convertView, parent);
			}
			else
			{
				// getItemViewType only returns the two types above.
				throw new AssertionError();
			}
			return view;
		}

		private View getLoadingView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_profiles_loading, parent, false);
			}

			return convertView;
		}

		private View getNormalView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.user_list_item, parent, false);
			}

			// Row 2 covers flat indexes 6, 7 and 8.
			int idx = position * PROFILES_PER_ROW;
			setUpPhoto(convertView, R.id.profile1, R.id.profile1_status, idx);
			setUpPhoto(convertView, R.id.profile2, R.id.profile2_status, idx + 1);
			setUpPhoto(convertView, R.id.profile3, R.id.profile3_status, idx + 2);

			return convertView;
		}

		private void setUpPhoto(View view, int photoId, int statusId, final int index)
		{
			ProfilePhotoView photo = (ProfilePhotoView) view.findViewById(photoId);
			View status = view.findViewById(statusId);

			// Slots past the end of the last partial row are hidden; with 7 profiles, row 2 shows
			// index 6 and hides 7 and 8.
			if (index >= profiles.size())
			{
				photo.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
			}
			else
			{
				UserProfile userProfile = (UserProfile) profiles.get(index);
				status.setVisibility(userProfile.isOnline() ? View.VISIBLE : View.GONE);
				photo.setVisibility(View.VISIBLE);
				photo.setProfilePhoto(userProfile, configuration);
				photo.setTag(index);
				// A recycled row gets a fresh listener on each bind, so a click reports the index
				// the row shows now.
				photo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onProfileClicked(index);
					}
				});
				// A selection change redraws every row through notifyDataSetChanged, so only the
				// selected index keeps the active mask.
				if (index == selectedProfile)
				{
					photo.setMaskDrawable(R.drawable.profile_photo_active_mask);
				}
				else
				{
					photo.setMaskDrawable(R.drawable.profile_photo_mask);
				}
			}
		}

		@Override
		public int getViewTypeCount()
		{
			// Two types let the ListView pass getView a recycled view of the same type, so a
			// loading row is never reused as a photo row.
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// When more results exist, the last row is the loading row. getView runs only when the
			// count is above zero, so profiles is set here.
			return profiles.hasMore() && position == getCount() - 1 ? ITEM_TYPE_LOADING : ITEM_TYPE_NORMAL;
		}
	}
}
