/*
 * Shows a paged, searchable list of discussions for one category, with a category chooser as the
 * list header. On each resume, refresh fetches the configuration. onConfigurationLoaded then fills
 * the chooser and either takes back a list saved in instance state or calls loadDiscussions.
 * Requests run through ListLoader under a single loader id, and discussionsLoaded appends each
 * page to mDiscussions, which the adapter reads directly. Pulling from the end calls loadMore,
 * while typing a search waits 600 ms before reloadDiscussions starts over with the phrase. The
 * category, phrase, list and scroll position are saved in the instance state and restored in
 * onCreate.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetDiscussionListRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.Discussions;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.ui.DiscussionCategoryChooserView;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.Serializable;

public class DiscussionListFragment extends BaseFragment implements DiscussionCategoryChooserView.OnCategoryChangedListener, SearchView.OnQueryTextListener {

	/**
	 * Loader id shared by every list request, so restartLoader or initLoader with it replaces any
	 * earlier list request.
	 */
	public static final int LOADER = 1000;
	private static final String DISCUSSION_STORAGE_KEY = "app_data_store_discussions_";

	/**
	 * Number of discussions asked for per request, passed to GetDiscussionListRequest in
	 * ListLoader.
	 */
	private static final int BATCH_SIZE = 15;

	private static final String ARGS_MORE = "more_list_data";

	private AppCompatActivity mActivity;
	private PullToRefreshListView mPtrList;
	/**
	 * Set false before each request and true by discussionsLoaded, which ignores any result
	 * arriving while it is already true, so a delivered result is not appended twice.
	 */
	private boolean mDiscussionsLoaded = false;
	/**
	 * -1L means no category, and the search hint then names all categories; the chooser may
	 * replace the value in onConfigurationLoaded.
	 */
	private long mCategoryId = -1L;
	private String mCategoryName = null;

	/**
	 * True once a load for mCategoryId has started or a restored list was taken over;
	 * loadDiscussions then does not reload the same category.
	 */
	private boolean mInitialized = false;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	private DiscussionController mDiscussionController;
	
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener;
	
	private DiscussionListAdapter mAdpDiscussion;
	private DiscussionCategoryChooserView discussionCategoryChooserView;
	/**
	 * Backing list read directly by the adapter; each change must be followed by
	 * notifyDataSetChanged.
	 */
	private Discussions mDiscussions;
	private SearchView mSearchView;
	/**
	 * Trimmed user text sent to the server as "search"; the empty string means no search, and
	 * mNormalizedSearchPhrase is only used to highlight matches in names.
	 */
	private String mSearchPhrase = "";
	private String mNormalizedSearchPhrase = "";
	private MenuItem searchMenuItem;
	/**
	 * Debounced search waiting on handler; removed whenever a newer query, a submit or
	 * cancelSearch comes first.
	 */
	private Runnable searchTask = null;

	/**
	 * Null until the configuration resource delivers; the add action treats a null configuration
	 * or user as not logged in.
	 */
	private Configuration configuration;

	private View emptyView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (AppCompatActivity) activity;
		// The owner found here receives the add and open requests from this list.
		mDiscussionController = Utils.findFragmentOwner(DiscussionController.class, this);

		// Created here so the list and adapter exist before onCreateView attaches them.
		mDiscussions = new Discussions();
		mAdpDiscussion = new DiscussionListAdapter(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// On first creation the category comes from the arguments; on recreation the saved list is
		// held in restoredDiscussions until configuration arrives.
		if (savedInstanceState == null) {
			final Bundle args = getArguments();
			mCategoryId = args.getLong("category_id");
			mCategoryName = args.getString("category_name");
		} else {
			mCategoryId = savedInstanceState.getLong("category_id");
			mCategoryName = savedInstanceState.getString("category_name");
			mSearchPhrase = savedInstanceState.getString("search_phrase");
			// The normalized form is not saved, so it is recomputed from the restored phrase.
			mNormalizedSearchPhrase = ValueUtils.normalizeSearch(mSearchPhrase);
			DiscussionsState discussionsState = (DiscussionsState) savedInstanceState.get("discussions");
			restoredDiscussions = discussionsState.discussions;
			savedListPosition = discussionsState.position;
			savedListPositionOffset = discussionsState.offset;
		}
	}

	/**
	 * Records the first visible row and the pixel top of its view, e.g. row 7 scrolled 30 px up
	 * gives position 7 and offset -30, so setSelectionFromTop can return exactly there.
	 */
	private void saveListPosition() {
		if (mPtrList != null) {
			savedListPosition = mPtrList.getRefreshableView().getFirstVisiblePosition();
			savedListPositionOffset = 0;
			if (savedListPosition >= 0) {
				final View childAt = mPtrList.getRefreshableView().getChildAt(0);
				savedListPositionOffset = childAt == null ? 0 : childAt.getTop();
			}
		}
	}

	private Discussions restoredDiscussions;
	private int savedListPosition;
	private int savedListPositionOffset;

	/**
	 * Applies the saved position once, then sets it to -1, so later calls after each loaded page
	 * do not jump the list back.
	 */
	private void restoreListPosition() {
		if (savedListPosition >= 0) {
			mPtrList.getRefreshableView().setSelectionFromTop(savedListPosition, savedListPositionOffset);
			savedListPosition = -1;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures the current scroll first so DiscussionsState stores it together with the list.
		saveListPosition();

		outState.putLong("category_id", mCategoryId);
		outState.putString("category_name", mCategoryName);
		outState.putString("search_phrase", mSearchPhrase);
		outState.putSerializable("discussions", new DiscussionsState(mDiscussions, savedListPosition, savedListPositionOffset));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discussion_list, container, false);

		assert view != null;
		mPtrList = (PullToRefreshListView) view.findViewById(R.id.lst_discussions);
		Utils.populatePullToRefreshLoadingLayout(mActivity, mPtrList.getLoadingLayoutProxy(),
				R.string.msg_more_discussions);
		mPtrList.getRefreshableView().setSelector(getResources().getDrawable(R.drawable.transparent));

		discussionCategoryChooserView = new DiscussionCategoryChooserView(getActivity());
		((ListView) mPtrList.getRefreshableView()).addHeaderView(discussionCategoryChooserView);

		emptyView = view.findViewById(R.id.empty_view);
		final TextView tv = (TextView) emptyView.findViewById(R.id.no_data_text);
		tv.setText(R.string.no_data_discussion);
		mPtrList.setEmptyView(emptyView);

		mOnItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// id comes from getItemId of the wrapped adapter, which returns the index into
				// mDiscussions.
				DiscussionListAdapter adapter = (DiscussionListAdapter) ((HeaderViewListAdapter) ((ListView) mPtrList.getRefreshableView()).getAdapter()).getWrappedAdapter();
				Discussion discussion = adapter.getItem((int) id);
				if (discussion != null) {
					setHasOptionsMenu(false);

					// Stop possible running query
					if (getLoaderManager().hasRunningLoaders()) {
						Loader<Object> loader = getLoaderManager().getLoader(LOADER);
						if (loader != null) {
							loader.stopLoading();
							getLoaderManager().destroyLoader(LOADER);
						}
					}
					showContribs(discussion);
				}
			}
		};

        refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling from the end asks for the next page.
				loadMore();
			}
		};

		mPtrList.setAdapter(mAdpDiscussion);
		mPtrList.setOnItemClickListener(mOnItemClickListener);
		mPtrList.setOnRefreshListener(refreshListener);
		mPtrList.onRefreshComplete();
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ActionBar ab = mActivity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(false);
		ab.setTitle(cz.telsavan.core.R.string.app_name);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.discussion_list, menu);
		super.onCreateOptionsMenu(menu, inflater);


		searchMenuItem = menu.findItem(R.id.mnu_discussion_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		// Starts collapsed; it is expanded again below when a phrase survived recreation.
		searchMenuItem.collapseActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening the search box refills it with the current phrase and a hint naming
				// either the category or all categories.
				mSearchView.setQuery(mSearchPhrase, false);
				mSearchView.setQueryHint(mCategoryId == -1L ? getString(R.string.hint_search_all_categories) : getString(R.string.hint_search_category, mCategoryName));
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;  // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search clears it and reloads the unfiltered list, then rebuilds
				// the menu.
				cancelSearch();
				final Activity activity = getActivity();
				if (activity != null) {
					activity.invalidateOptionsMenu();
				}
				return true;  // Return true to collapse action view
			}
		});
		if (!"".equals(mSearchPhrase)) {
			searchMenuItem.expandActionView();  // restore search state after recreate
		}
	}

	/**
	 * Drops any pending debounced search, clears both phrases and reloads the first page of the
	 * current category.
	 */
	private void cancelSearch() {
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
			searchTask = null;
		}
		mNormalizedSearchPhrase = "";
		mSearchPhrase = "";
		reloadDiscussions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		switch (item.getItemId()) {
		case R.id.mnu_discussion_add:
			// Adding needs a logged-in user in the loaded configuration; otherwise the login flow
			// is offered.
			if (configuration == null || configuration.getUser() == null) {
				AuthUtils.showLoginIfNeeded(getActivity());
			} else {
				mDiscussionController.addDiscussion(mCategoryId);
			}
			consumed = true;
			break;
		case R.id.mnu_discussions_reload:
			reloadDiscussions();
			//No break by intent
		default:
			// After a reload the item also reaches super, whose answer becomes the return value.
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onResume() {
		super.onResume();
		// for analytics
		Utils.logEvent("zmenaScreeny", new String[]{"name", "Diskzue"});

		// Every resume fetches the configuration again, which then leads to a restore or a load.
		refresh();
	}

	private void refresh() {
		// Listeners registered earlier under this fragment are dropped before a new one connects.
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());

		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
			@Override
			public void onData(Configuration configuration, boolean fresh) {
				DiscussionListFragment.this.configuration = configuration;

				onConfigurationLoaded();
			}

			@Override
			public void onError(DataManagerException ex) {
				onLoadError(ex);
			}
		}, this, getActivity());
	}

	/**
	 * The error overlay's retry runs refresh again; the list is requested again only if
	 * mInitialized was reset.
	 */
	private void onLoadError(Exception ex) {
		Backend.disconnect(this);
		UiUtils.showErrorOverlay(getView(), ex, new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void onConfigurationLoaded() {
		UiUtils.showNoOverlay(getView());
		// The listener is detached while categories and selection are set and attached after, so
		// change events raised by these calls reach no listener.
		discussionCategoryChooserView.setOnCategoryChangedListener(null);
		discussionCategoryChooserView.setCategories(configuration);
		// The chooser returns the id it actually selected, and that becomes the current category.
		mCategoryId = discussionCategoryChooserView.setSelectedCategory(mCategoryId);
		discussionCategoryChooserView.setOnCategoryChangedListener(this);

		// Restored items are used once and then dropped. mInitialized is set here, so the next
		// loadDiscussions call for the same category keeps the restored list.
		if (restoredDiscussions != null) {
			mInitialized = true;
			mDiscussions = restoredDiscussions;
			restoredDiscussions = null;
			mAdpDiscussion.notifyDataSetChanged();
			restoreListPosition();
		} else {
			loadDiscussions(mCategoryId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The position is saved on pause so a restore after resume lands on the same row; backend
		// listeners are then dropped.
		saveListPosition();

		Backend.disconnect(this);
	}

	@Override
	public void onCategoryChanged(long id, String name) {
		// A new category clears the search and collapses the search view before loading.
		mCategoryName = name;
		mNormalizedSearchPhrase = "";
		mSearchPhrase = "";
		MenuItemCompat.collapseActionView(searchMenuItem);
		loadDiscussions(id);
	}

	@Override
	public void onCategoryReselected() {
		reloadDiscussions();
	}

	/**
	 * For the category already initialized it only restores the scroll and hides the overlay.
	 * Otherwise it clears the list, drops any old loader and starts the first page without a
	 * search.
	 */
	public void loadDiscussions(final long catid) {
		if (mInitialized && mCategoryId == catid) {
			if (getView() != null) {
				restoreListPosition();
				UiUtils.showNoOverlay(getView());
			}
		} else {
			mInitialized = true;
			Utils.logEvent("vyberKategorieDiskuze", new String[]{"id", "" + catid});
			mDiscussionsLoaded = false;
			mCategoryId = catid;
			mActivity.getSupportActionBar().setTitle(cz.telsavan.core.R.string.app_name);

			// Cleared before building args, so omit_ids is empty and size is 0 for the first page.
			mDiscussions.clear();
			mAdpDiscussion.notifyDataSetChanged();
			emptyView.setVisibility(View.GONE);

			final LoaderManager loaderManager = getLoaderManager();

			Loader<Object> loader = loaderManager.getLoader(LOADER);
			if (loader != null) {
				loader.stopLoading();
				loaderManager.destroyLoader(LOADER);
			}
			UiUtils.showLoadingOverlay(getView());

			Bundle args = new Bundle();
			args.putLong("category_id", mCategoryId);
			args.putLongArray("omit_ids", getItemsIDs());
			args.putInt("size", mDiscussions.size());
			// The old loader was destroyed above, so initLoader creates a new one with these args
			// instead of reusing the old one.
			loaderManager.initLoader(LOADER, args, discussionListLoaderCallback);
		}
	}

	/**
	 * Next page: omit_ids holds every loaded id and size the count, e.g. after 15 items size is 15
	 * with 15 ids omitted; the search is sent when set.
	 */
	private void loadMore() {
		mDiscussionsLoaded = false;

		Bundle args = new Bundle();
		args.putLong("category_id", mCategoryId);
		args.putLongArray("omit_ids", getItemsIDs());
		args.putInt("size", mDiscussions.size());
		if (!"".equals(mSearchPhrase)) {
			args.putString("search", mSearchPhrase);
		}
		getLoaderManager().restartLoader(LOADER, args, discussionListLoaderCallback);
	}

	/**
	 * Pull from the end stays enabled only while the result reports that more exist; otherwise
	 * pulling is disabled.
	 */
	public void discussionsLoaded(Discussions result) {
		if (!mDiscussionsLoaded) {
			mDiscussionsLoaded = true;
			mDiscussions.addAll(result);
			mAdpDiscussion.notifyDataSetChanged();

			mPtrList.setMode(mDiscussions.existsMore() ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
			mPtrList.onRefreshComplete();
			UiUtils.showNoOverlay(getView());
		}
	}

	/**
	 * Same request as loadMore but made after clearing, so it asks for the first page (no omitted
	 * ids, size 0) while keeping the current search.
	 */
	private void reloadDiscussions() {
		mDiscussionsLoaded = false;
		UiUtils.showLoadingOverlay(getView());
		mDiscussions.clear();
		mAdpDiscussion.notifyDataSetChanged();

		Bundle args = new Bundle();
		args.putLong("category_id", mCategoryId);
		args.putLongArray("omit_ids", getItemsIDs());
		args.putInt("size", mDiscussions.size());
		if (!"".equals(mSearchPhrase)) {
			args.putString("search", mSearchPhrase);
		}
		getLoaderManager().restartLoader(LOADER, args, discussionListLoaderCallback);
	}

	/**
	 * Loads one batch from its args; any exception becomes an error Result instead of propagating
	 * to the callback.
	 */
	private static class ListLoader extends AsyncLoader<Discussions> {

		Bundle mArgs;

		public ListLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		@Override
		public Result<Discussions> loadInBackground() {
			Result<Discussions> result;
			try {

				long categoryId = mArgs.getLong("category_id");
				long[] omitIds = mArgs.getLongArray("omit_ids");
				int size = mArgs.getInt("size");
				// The search is passed as null when no phrase was put into the args.
				Discussions res = Rpc.call(new GetDiscussionListRequest(BATCH_SIZE, categoryId, omitIds, size, mArgs.containsKey("search") ? mArgs.getString("search") : null));
				result = Result.ok(res);

			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private SimpleLoaderCallback<Discussions> discussionListLoaderCallback = new SimpleLoaderCallback<Discussions>() {

		@Override
		public Loader<Result<Discussions>> onCreateLoader(int id, Bundle args) {
			return (new ListLoader(mActivity, args));
		}

		@Override
		public void onLoadFinished(Loader<Result<Discussions>> loader, Result<Discussions> result) {
			// A null result is ignored, leaving the list and overlay as they are.
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					// Only a failed first load of the category is sent again by the retry.
					if (mDiscussions.isEmpty() && "".equals(mSearchPhrase)) {
						mInitialized = false;
					}
					onLoadError(result.getException());
				} else {
					final Discussions data = result.getData();
					// A successful result without data starts the whole list over from the first
					// page.
					if (null == data) {
						reloadDiscussions();
					} else {
						discussionsLoaded(data);
						restoreListPosition();
					}
				}

			}
		}
	};

	/**
	 * Reads the fragment's mDiscussions directly, so its count always matches the current list.
	 */
	private class DiscussionListAdapter extends BaseAdapter {

		protected class ViewHolder {
			private TextView name;
			private TextView description;
			private ProfilePhotoView photo;
		}

		private final int titleMatchColor;
		private LayoutInflater mLayoutInflater;

		public DiscussionListAdapter(Activity activity) {
			mLayoutInflater = activity.getLayoutInflater();
			titleMatchColor = activity.getResources().getColor(R.color.search_match);
		}

		@Override
		public int getCount() {
			return mDiscussions.size();
		}

		@Override
		public Discussion getItem(int i) {
			return mDiscussions.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position is used as id, which lets the click handler turn id back into a list
			// index.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Discussion discussion = getItem(position);

			if (discussion == null) {
				return null;
			}
			
			View convert;
			ViewHolder viewHolder;
			
			// A new row gets its views looked up once and kept in a ViewHolder tag; recycled rows
			// reuse it.
			if (convertView == null) {
				convert = mLayoutInflater.inflate(R.layout.discussion_list_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.photo = (ProfilePhotoView) convert.findViewById(R.id.img_discussion_photo);
				viewHolder.name = (TextView) convert.findViewById(R.id.lbl_discussion_name);
				viewHolder.description = (TextView) convert.findViewById(R.id.lbl_discussion_description);
				
				convert.setTag(viewHolder);
			} else {
				convert = convertView;
				viewHolder = (ViewHolder) convert.getTag();
			}

			
			// The online marker shows only when the discussion has a profile that is online.
			View imgDiscussionOnline = convert.findViewById(R.id.img_discussion_online_status);
			imgDiscussionOnline.setVisibility((discussion.getUserProfile() == null || !discussion.getUserProfile().isOnline()) ? View.GONE : View.VISIBLE);

			final String name = discussion.getName();
			// The normalized phrase is searched in the normalized name, and that index colors the
			// displayed name, e.g. a match at 3 with a two-character phrase colors characters 3 to
			// 5.
			final int patternPos = "".equals(mNormalizedSearchPhrase) ? -1 : ValueUtils.normalizeSearch(name).indexOf(mNormalizedSearchPhrase);
			if (patternPos < 0) {
				viewHolder.name.setText(name);
			} else {
				final SpannableStringBuilder ssb = new SpannableStringBuilder(name);
				ssb.setSpan(new ForegroundColorSpan(titleMatchColor), patternPos, patternPos + mNormalizedSearchPhrase.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				viewHolder.name.setText(ssb);
			}
			final String description = discussion.getDescription();
			viewHolder.description.setText(description);
			
			// Discussion photos
			viewHolder.photo.setVisibility(View.VISIBLE);
			// Visibility and content are set on every bind because rows are recycled.
			viewHolder.photo.setProfilePhoto(discussion.getUserProfile(), configuration);
			viewHolder.name.setVisibility(View.VISIBLE);
			viewHolder.description.setVisibility(View.VISIBLE);

			
			return convert;
		}
	}

	/**
	 * Serializable pair of the list and its scroll position, written in onSaveInstanceState and
	 * read in onCreate.
	 */
	private static class DiscussionsState implements Serializable {
		private DiscussionsState() { }

		private DiscussionsState(Discussions discussions, int position, int offset) {
			this.discussions = discussions;
			this.position = position;
			this.offset = offset;
		}

		private Discussions discussions;
		private int position;
		private int offset;
	}

	private boolean isListExpired() {
		return false;
	}

	/**
	 * Moves the first discussion with this id to the front and returns right away, so the loop
	 * does not go on over the changed list; the list is unchanged if the id is absent and the
	 * adapter is not notified here.
	 */
	public void reorderDiscussionList(long discussionId) {
		for (Discussion d : mDiscussions) {
			if (d.getId() == discussionId) {
				mDiscussions.remove(d);
				mDiscussions.add(0, d);
				return;
			}
		}
	}

	private void showContribs(Discussion discussion) {
		mDiscussionController.showDiscussionContribs(discussion.getId());
	}

	/**
	 * Ids in list order; an empty array when there is no list.
	 */
	public long[] getItemsIDs() {
		if (mDiscussions == null) {
			return new long[0];
		}
		int size = mDiscussions.size();
		long[] ids = new long[size];
		for (int i = 0; i < size; ++i) {
			ids[i] = mDiscussions.get(i).getId();
		}
		return ids;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return doSearch(query, true);
	}

	/**
	 * Cancels any pending search and, if asked, hides the keyboard. It returns early when the
	 * trimmed phrase is empty while the search view is not shown, or equals the current phrase,
	 * e.g. "cat " after "cat". Otherwise it stores the phrase and reloads; it always returns true.
	 */
	private boolean doSearch(String query, boolean hideKeyboard) {
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
			searchTask = null;
		}
		if (hideKeyboard) {
			Utils.hideKeyboard(getActivity());
		}
		final String phrase = query != null ? query.trim() : "";
		if (("".equals(phrase) && !mSearchView.isShown()) || phrase.equals(mSearchPhrase)) {
			return true;
		}
		mSearchPhrase = phrase;
		mNormalizedSearchPhrase = ValueUtils.normalizeSearch(mSearchPhrase);
		reloadDiscussions();

		return true;
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// Each change replaces the pending task, so the search runs only 600 ms after the last
		// change and leaves the keyboard open.
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
		}
		searchTask = new Runnable() {
			@Override
			public void run() {
				doSearch(query, false);
			}
		};
		handler.postDelayed(searchTask, 600);
		return true;
	}

	public void scrollToTop() {
		if (mPtrList != null) {
			// Position 0 is the category chooser header, so this shows the very top of the list.
			mPtrList.getRefreshableView().setSelection(0);
		}
	}

}
