/*
 * Shows one discussion's contributions in a pull-to-refresh list, with a text box for posting new
 * messages or replies and menu actions to toggle the favourite flag and to show only the user's
 * own contributions. Backend work runs through five loaders with distinct IDs, and each callback
 * passes its result to a handler that updates shared state and notifies the single adapter. The
 * adapter always renders mDiscussionContribs, which points either at the top-level list or at one
 * contribution's replies. Nothing loads until refresh(), called from onResume, receives the
 * configuration. onConfigurationLoaded then either fetches the first batch or restores the state
 * serialized in onSaveInstanceState.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AddDiscussionContribRequest;
import cz.pelsatra.android.backend.request.AddDiscussionFavouriteRequest;
import cz.pelsatra.android.backend.request.DeleteDiscussionContribRequest;
import cz.pelsatra.android.backend.request.DeleteDiscussionFavouriteRequest;
import cz.pelsatra.android.backend.request.GetDiscussionContribsRequest;
import cz.pelsatra.android.backend.request.ReportDiscussionContribRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.DiscussionContrib;
import cz.pelsatra.android.domain.DiscussionContribs;
import cz.pelsatra.android.domain.DiscussionUsers;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.Messages;
import cz.pelsatra.android.util.Messenger;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.Serializable;
import java.util.Date;

public class DiscussionContribsFragment extends BaseFragment implements
		BackPressInterceptor {
	
	/**
	 * All the fragment state that must survive recreation, packed into one Serializable so it can
	 * go under a single Bundle key. Every domain object it holds must therefore be Serializable
	 * too.
	 */
	private static class DiscussionContribsContext implements Serializable {
		private DiscussionContribs discussionContribs;
		private int position;
		private int offset;
		private DiscussionContribs topDiscussionContribs;
		private int topDiscussionScrollPos;
		private int setScrollPos;
		private boolean showMyContribsOnly;
		private boolean showMyContribsSwitched;
		private boolean favouriteSwitched;
		private long discussionId;
		private Discussion discussion;
		private DiscussionUsers users;
		private long answerParentId;
		private String answerParentUserId;
		private int answerPosition;
	}

	/**
	 * Found among the fragment's owners in onAttach. Used to open discussion and user detail
	 * screens and to reorder the discussion list after a post.
	 */
	private DiscussionController mDiscussionController;

	/**
	 * Fetches one batch of contributions. "last_thread_id" is 0 for the first batch, or the thread
	 * id of the topmost loaded item to fetch older ones.
	 */
	private static class ContribsLoader extends AsyncLoader<DiscussionContribs> {
		private Bundle mArgs;

		public ContribsLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		/**
		 * True only when args exist, are non-empty and contain the ARGS_MORE key.
		 */
		public boolean isMore() {
			return mArgs == null || mArgs.isEmpty() ? false : mArgs
					.containsKey(ARGS_MORE);
		}

		public int getAction() {
			// Bundle.getInt returns 0 when "ACTION" is absent, so 0 also covers args without that
			// key.
			return mArgs == null || mArgs.isEmpty() ? 0 : mArgs.getInt("ACTION");
		}

		@Override
		public Result<DiscussionContribs> loadInBackground() {
			Result<DiscussionContribs> result;
			// Any failure, including an RPC error, is wrapped in an error Result, so the callback
			// on the main thread sees ERROR status instead of an exception.
			try {
				DiscussionContribs data = Rpc
						.call(new GetDiscussionContribsRequest(mArgs
								.getLong("discussion_id"), mArgs
								.getLong("last_thread_id"), mArgs
								.getString("my_user_id"),
								mArgs.getBoolean("my_contribs")));

				result = Result.ok(data);
			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private static class FavouriteLoader extends AsyncLoader<Boolean> {
		private Bundle mArgs;

		public FavouriteLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		@Override
		public Result<Boolean> loadInBackground() {
			Result<Boolean> result;
			try {
				Boolean data;

				// A missing "favourite" key counts as false, so such args remove the favourite
				// instead of adding it.
				if (mArgs.getBoolean("favourite", false)) {
					data = Rpc.call(new AddDiscussionFavouriteRequest(mArgs
							.getLong("discussion_id")));
				} else {
					data = Rpc.call(new DeleteDiscussionFavouriteRequest(mArgs
							.getLong("discussion_id")));
				}

				result = Result.ok(data);
			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private static class AddContribLoader extends
			AsyncLoader<DiscussionContribs> {
		private Bundle mArgs;

		public AddContribLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		@Override
		public Result<DiscussionContribs> loadInBackground() {
			Result<DiscussionContribs> result;
			try {
				// "parent_id" -1 with a null parent user id marks a top-level contribution.
				// "position" is the index of the answered top-level item, or -1. contribAdded
				// reads getInternalPosition() from the result to decide where to attach it.
				DiscussionContribs data = Rpc
						.call(new AddDiscussionContribRequest(
								mArgs.getLong("discussion_id"), mArgs
										.getString("message"), mArgs
										.getLong("parent_id"), mArgs
										.getString("parent_user_id"), mArgs
										.getString("my_user_id"), mArgs
										.getInt("position")));

				result = Result.ok(data);
			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private static class ReportContribLoader extends AsyncLoader<Boolean> {
		private Bundle mArgs;

		public ReportContribLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		@Override
		public Result<Boolean> loadInBackground() {
			Result<Boolean> result;
			try {
				Boolean data = Rpc
						.call(new ReportDiscussionContribRequest(mArgs
								.getLong("discussion_id"), mArgs
								.getLong("contrib_id")));

				result = Result.ok(data);
			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private static class DeleteContribLoader extends AsyncLoader<Bundle> {
		private Bundle mArgs;

		public DeleteContribLoader(Context context, Bundle args) {
			super(context);
			mArgs = args;
		}

		@Override
		public Bundle getArgs() {
			return mArgs;
		}

		@Override
		public Result<Bundle> loadInBackground() {
			Result<Bundle> result;
			try {
				// The returned Bundle carries "deleted" and "position", which the delete callback
				// reads to update the right row.
				Bundle data = Rpc
						.call(new DeleteDiscussionContribRequest(mArgs
								.getLong("discussion_id"), mArgs
								.getLong("contrib_id"), mArgs
								.getInt("position")));

				result = Result.ok(data);
			} catch (Exception e) {
				result = Result.error(e, "loading failed");
			}
			return result;
		}
	}

	private DiscussionContribsAdapter mAdpContribs;
	private AppCompatActivity mActivity;
	private MenuItem mMnuFavourites;
	private MenuItem mMnuMyContribs;

	private static final String ARGS_MORE = "more_list_data";
	private static final int BATCH_SIZE = 15;

	/**
	 * Loader IDs; each must be distinct within this fragment's LoaderManager, and stopLoaders
	 * destroys all five.
	 */
	private static final int LIST_LOADER = 1010;
	private static final int FAVOURITE_LOADER = 1011;
	private static final int ADD_CONTRIB_LOADER = 1012;
	private static final int REPORT_CONTRIB_LOADER = 1013;
	private static final int DELETE_CONTRIB_LOADER = 1014;

	private Configuration configuration;
	private PullToRefreshListView mPtrList;
	private Button mBtnSend;
	private EditText mTxtMessage;
	private int savedListPosition;
	private int savedListPositionOffset;

	/**
	 * List the adapter shows. It is the very same object as mTopDiscussionContribs when the top
	 * level is displayed, and the code tests that with ==.
	 */
	private DiscussionContribs mDiscussionContribs;
	private DiscussionContribs mTopDiscussionContribs;
	/**
	 * Row the top-level list scrolls to when it is shown again, set either to the size of the last
	 * loaded batch or to the first visible row before replies were opened.
	 */
	private int mTopDiscussionScrollPos;
	/**
	 * Row that the adapter's data-set observer selects on every notifyDataSetChanged.
	 */
	private int mSetScrollPos;
	private boolean mShowMyContribsOnly = false;
	private boolean mShowMyContribsSwitched = false;
	private boolean mFavouriteSwitched = false;

	/**
	 * Set from the fragment arguments in onCreate, and replaced by reset() or by a restored
	 * context.
	 */
	private long mDiscussionId = -1;
	private Discussion mDiscussion = null;
	private DiscussionUsers mUsers = null;
	/**
	 * Answer target for the next post. -1 and null mean a plain top-level contribution.
	 */
	private long mAnswerParentId = -1;
	private String mAnswerParentUserId = null;
	/**
	 * Index of the answered top-level item, so the server reply can be attached to that row. It is
	 * -1 when answering inside a reply thread or when there is no target.
	 */
	private int mAnswerPosition = -1;
	
	/**
	 * Guards contribsLoaded so a batch delivered again by the same loader is not prepended twice.
	 * It is cleared before each new request.
	 */
	private boolean mContribsLoaded = false;
	/**
	 * Set on the first configuration delivery. Until then the loading overlay is not touched by
	 * showLoading and hideLoading.
	 */
	private boolean mInitialized = false;
	
	/**
	 * Held from onCreate until configuration arrives, because restoring needs the current user.
	 */
	private DiscussionContribsContext restoredContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = (AppCompatActivity) activity;
		
		mDiscussionController = Utils.findFragmentOwner(DiscussionController.class, this);

		mAdpContribs = new DiscussionContribsAdapter(activity);

		// The two references start as the same object, so the fragment begins in top-level mode.
		mTopDiscussionContribs = new DiscussionContribs();
		mDiscussionContribs = mTopDiscussionContribs;

		// Every change to the adapter's data also moves the list selection to mSetScrollPos.
		// Callers set that field before notifying to choose where the list lands.
		mAdpContribs.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				((ListView) mPtrList.getRefreshableView())
						.setSelection(mSetScrollPos);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		mDiscussionId = args.getLong("discussion_id");
		
		Log.d(LOG_TAG, "onCreate - Discussion ID: " + mDiscussionId);
		
		// Only the scroll position is applied now. The rest of the context waits in
		// restoredContext until onConfigurationLoaded.
		if (savedInstanceState != null) {
			DiscussionContribsContext context = (DiscussionContribsContext) savedInstanceState.getSerializable("context");
			savedListPosition = context.position;
			savedListPositionOffset = context.offset;
			restoredContext = context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discussion_contribs, container,
				false);
		assert view != null;

		mPtrList = (PullToRefreshListView) view.findViewById(R.id.lst_contribs);
		mBtnSend = (Button) view.findViewById(R.id.btn_send);
		mTxtMessage = (EditText) view.findViewById(R.id.txt_message);

		mPtrList.getRefreshableView().setSelector(
				getResources().getDrawable(R.drawable.transparent));

		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContrib();
			}
		});

		return view;
	}

	private void setPullToRefreshLocalization() {
		Utils.populatePullToRefreshLoadingLayout(mActivity,
				mPtrList.getLoadingLayoutProxy(), R.string.msg_more_discussions);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPtrList.setAdapter(mAdpContribs);
		mPtrList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		// Called right after the listener is attached, so the list starts with no refresh
		// animation running.
		mPtrList.onRefreshComplete();

		setPullToRefreshLocalization();

		mTxtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if ((actionId == EditorInfo.IME_ACTION_SEND)
						|| (actionId == EditorInfo.IME_NULL)) {
					addContrib();
					handled = true;
				}
				return handled;
			}
		});

		mTxtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					Utils.hideKeyboard(mActivity, v);
				}
			}
		});

		final ActionBar ab = mActivity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// The title stays empty until the discussion has arrived with the first batch or a
		// restored context.
		ab.setTitle(mDiscussion == null ? "" : mDiscussion.getName());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The discussion menu is inflated only while the top-level list is shown, so favourite and
		// my-contributions actions are unavailable inside a reply thread.
		if (mTopDiscussionContribs == mDiscussionContribs) {
			inflater.inflate(R.menu.discussion_contribs, menu);

			mMnuFavourites = menu.findItem(R.id.mnu_discussion_favourite);
			mMnuMyContribs = menu.findItem(R.id.mnu_discussion_my_contribs);

			// The menu title reflects the current filter mode.
			if (mShowMyContribsOnly) {
				mMnuMyContribs.setTitle(R.string.btn_my_contribs_only);
			} else {
				mMnuMyContribs.setTitle(R.string.btn_all_contribs);
			}

			final ActionBar ab = mActivity.getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(mDiscussion == null ? "" : mDiscussion.getName());

			if (mDiscussion != null) {
				setFavourite();
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// Up navigation is handed to the parent fragment's back handling. The cast requires
			// the parent to implement BackPressInterceptor.
			handled = ((BackPressInterceptor) getParentFragment()).onBackPressed();

			break;
		case R.id.mnu_discussion_info:
			mDiscussionController.showDiscussionDetail(mDiscussion);

			break;
		case R.id.mnu_discussion_favourite:
			switchFavourite();

			break;

		case R.id.mnu_discussion_my_contribs:
			showMyContribs();

			break;
		default:
			handled = super.onOptionsItemSelected(item);

			break;
		}

		return handled;
	}

	private void showMyContribs() {
		if (configuration.getUser() == null) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			// The filter is toggled and the list reloaded from scratch. The switched flag makes
			// contribsLoaded show one toast naming the new mode.
			mShowMyContribsOnly = !mShowMyContribsOnly;
			mShowMyContribsSwitched = true;

			loadContribs();
		}
	}

	/**
	 * Reached from refresh() only when the configuration changed. Later changes just hide the
	 * overlay; the first one starts loading or restoring.
	 */
	public void onConfigurationLoaded() {
		Utils.logEvent("zmenaScreeny", new String[]{"name", "Diskzue"});
		Utils.logEvent("vstupDiskuze");
		if (mInitialized) {
			hideLoading();
		} else {
			mInitialized = true;
			Log.d(LOG_TAG, "Discussion ID: " + mDiscussionId);
			
			if (restoredContext == null) {
				loadContribs();
			} else {				
				restoreContext(restoredContext);
				
				restoredContext = null;
				
				// Posted so the saved scroll position is applied after the list has laid out the
				// restored rows.
				handler.post(
					new Runnable() {

						@Override
						public void run() {
							restoreListPosition();
						}
					}
				);
			}
		}
	}

	/**
	 * Copies every saved field back. Both list fields came from one serialized object graph, so if
	 * they shared a list they still do and the == checks stay valid.
	 */
	private void restoreContext(DiscussionContribsContext context) {
		mDiscussionContribs = context.discussionContribs;
		savedListPosition = context.position;
		savedListPositionOffset = context.offset;
		mTopDiscussionContribs = context.topDiscussionContribs;
		mTopDiscussionScrollPos = context.topDiscussionScrollPos;
		mSetScrollPos = context.setScrollPos;

		mShowMyContribsOnly = context.showMyContribsOnly;
		mShowMyContribsSwitched = context.showMyContribsSwitched;
		mFavouriteSwitched = context.favouriteSwitched;
		mDiscussionId = context.discussionId;
		mDiscussion = context.discussion;
		mUsers = context.users;
		mAnswerParentId = context.answerParentId;
		mAnswerParentUserId = context.answerParentUserId;
		mAnswerPosition = context.answerPosition;
		
		// Recomputed with the current configuration's user, because the delete button depends on
		// it.
		updateMyContribFlag(mTopDiscussionContribs);
		
		mContribsLoaded = true;
		if (mShowMyContribsSwitched) {
			Toast.makeText(
				mActivity,
				mShowMyContribsOnly ? R.string.msg_discussion_my_contribs :
					R.string.msg_discussion_all_contribs,
				Toast.LENGTH_SHORT
			).show();

			mShowMyContribsSwitched = false;
		}

		getActivity().supportInvalidateOptionsMenu();
		contribsShown();
		if (mDiscussion != null) {
			setFavourite();
			mActivity.getSupportActionBar().setTitle(mDiscussion.getName());
			hideLoading();
		} else {
			loadContribs();
		}

	}

	/**
	 * Recurses through replies and sets each contribution's flag to whether its user id equals the
	 * logged-in user's id. With no user or a null list it changes nothing, and existing flags stay
	 * as they were.
	 */
	private void updateMyContribFlag(DiscussionContribs discussionContribs) {
		if (configuration.getUser() != null && discussionContribs != null) {
			String myId = configuration.getUser().getId();
			
			for (DiscussionContrib dc: discussionContribs) {
				dc.setMyContrib(myId.equals(dc.getUserId()));
				
				DiscussionContribs replies = dc.getReplies();
				if (replies != null) {
					updateMyContribFlag(replies);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().supportInvalidateOptionsMenu();
		
		// A non-null configuration means this is a resume after a pause. On first start the
		// position is restored from onConfigurationLoaded instead.
		if (configuration != null) {
			handler.post(
				new Runnable() {
	
					@Override
					public void run() {
						restoreListPosition();
					}
				}
			);
		}

		refresh();
	}

	private void refresh() {
		// Disconnects first so this fragment is not registered twice with the configuration
		// resource.
		Backend.disconnect(this);

		UiUtils.showLoadingOverlay(getView());

		Backend.configurationResource().connect(
				new SimpleBackendResource.Listener<Configuration>() {

					@Override
					public void onData(Configuration data, boolean changed) {
						configuration = data;

						// With changed false the configuration is stored but no reload happens, so
						// resuming does not refetch the contributions.
						if (changed) {
							onConfigurationLoaded();
						}
					}

					@Override
					public void onError(DataManagerException ex) {
						onLoadError(ex);
					}
				}, this, getActivity());
	}

	/**
	 * The retry action reruns refresh(), which reconnects the configuration. It does not repeat
	 * the failed loader request.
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

	@Override
	public void onPause() {
		super.onPause();

		// Loaders are destroyed so no callback reaches the fragment while it is paused. Any
		// request in flight is abandoned.
		stopLoaders();
		saveListPosition();
		Backend.disconnect(this);
	}

	/**
	 * Example: if row 7 is first visible and its top is at -20 px, restoreListPosition later calls
	 * setSelectionFromTop(7, -20) to land at the same pixel offset.
	 */
	private void saveListPosition() {
		if (mPtrList != null) {
			savedListPosition = mPtrList.getRefreshableView()
					.getFirstVisiblePosition();

			savedListPositionOffset = 0;
			if (savedListPosition >= 0) {
				View firstChild = mPtrList.getRefreshableView()
						.getChildAt(0);
				savedListPositionOffset = firstChild == null ? 0 : firstChild
						.getTop();
			}
		}
	}

	private void restoreListPosition() {
		// -1 means no restore is pending. It is reset after use so later posted restores do not
		// jump the list again.
		if (savedListPosition >= 0) {
			mPtrList.getRefreshableView().setSelectionFromTop(savedListPosition,
					savedListPositionOffset);
			
			savedListPosition = -1;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The visible position is captured first so the context stores the current scroll, not an
		// older saved one.
		saveListPosition();
		
		DiscussionContribsContext context = new DiscussionContribsContext();
		context.discussionContribs = mDiscussionContribs;
		context.position = savedListPosition;
		context.offset = savedListPositionOffset;
		context.topDiscussionContribs = mTopDiscussionContribs;
		context.topDiscussionScrollPos = mTopDiscussionScrollPos;
		context.setScrollPos = mSetScrollPos;
		context.showMyContribsOnly = mShowMyContribsOnly;
		context.showMyContribsSwitched = mShowMyContribsSwitched;
		context.favouriteSwitched = mFavouriteSwitched;
		context.discussionId = mDiscussionId;
		context.discussion = mDiscussion;
		context.users = mUsers;
		context.answerParentId = mAnswerParentId;
		context.answerParentUserId = mAnswerParentUserId;
		context.answerPosition = mAnswerPosition;
		
		outState.putSerializable("context", context);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Message labels are registered for context menus in the adapter, which gives them a
		// copy-text menu.
		if (v instanceof TextView) {
			Utils.createTextCopyContextMenu(getActivity(), menu, (TextView) v);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	// Loaders
	private void loadContribs() {
		showLoading(true);

		// Cleared so the next delivered batch is accepted by contribsLoaded.
		mContribsLoaded = false;
		
		LoaderManager loaderManager = getLoaderManager();
		Loader<Object> loader = loaderManager
				.getLoader(DiscussionContribsFragment.LIST_LOADER);

		// Cleared in place rather than replaced, so the identity that marks top-level mode is
		// kept.
		mTopDiscussionContribs.clear();
		mAdpContribs.notifyDataSetChanged();
		
		// The old loader is destroyed because initLoader would reuse an existing loader with its
		// old args instead of using the new ones.
		if (loader != null) {
			loader.stopLoading();

			loaderManager
					.destroyLoader(DiscussionContribsFragment.LIST_LOADER);
		}

		Bundle args = new Bundle();
		args.putLong("discussion_id", mDiscussionId);
		args.putLong("last_thread_id", 0);
		// When no one is logged in the key is omitted, and the loader's getString then yields
		// null.
		if (configuration.getUser() != null) {
			args.putString("my_user_id", configuration.getUser().getId());
		}
		args.putBoolean("my_contribs", mShowMyContribsOnly);
		
		loaderManager.initLoader(DiscussionContribsFragment.LIST_LOADER, args,
				discussionContribsLoaderCallback);
	}

	private void loadMore() {
		if (mTopDiscussionContribs != null && !mTopDiscussionContribs.isEmpty()) {
			mContribsLoaded = false;
			
			Bundle args = new Bundle();
			args.putLong("discussion_id", mDiscussionId);
			// The topmost item holds the oldest loaded thread, since batches are prepended, so its
			// thread id asks the server for the batch before it.
			args.putLong("last_thread_id", mTopDiscussionContribs.get(0).getThreadId());
			if (configuration.getUser() != null) {
				args.putString("my_user_id", configuration.getUser().getId());
			}
			args.putBoolean("my_contribs", mShowMyContribsOnly);

			LoaderManager loaderManager = getLoaderManager();

			// restartLoader replaces any running list request with one using the new args.
			loaderManager.restartLoader(LIST_LOADER, args,
					discussionContribsLoaderCallback);
		} else if (mPtrList != null) {
			mPtrList.onRefreshComplete();
		}
	}

	private void contribsLoaded(DiscussionContribs data) {
		hideLoading();

		if (!mContribsLoaded) {
			mContribsLoaded = true;
			
			// Older batches go in front. Example: 15 new items pushed before 30 loaded ones set
			// the top scroll position to 15, which is where the previously first item now sits.
			mTopDiscussionContribs.addAll(0, data);
			mDiscussionContribs = mTopDiscussionContribs;
			mTopDiscussionScrollPos = data.size(); 
			mPtrList.onRefreshComplete();

			// The discussion and user map come back with each batch and replace the stored ones.
			mDiscussion = mTopDiscussionContribs.getDiscussion();
			mUsers = mTopDiscussionContribs.getUsers();
			mActivity.getSupportActionBar().setTitle(mDiscussion.getName());

			if (mShowMyContribsSwitched) {
				Toast.makeText(
					mActivity,
					mShowMyContribsOnly ? R.string.msg_discussion_my_contribs
							: R.string.msg_discussion_all_contribs,
					Toast.LENGTH_SHORT).show();

				mShowMyContribsSwitched = false;
			}
			
			setFavourite();
			showTopContribs();

			hideLoading();
		}
	}

	private void showTopContribs() {
		// Returning to the top level drops any answer target, so the next post is top-level.
		mAnswerParentId = -1;
		mAnswerParentUserId = null;
		
		mDiscussionContribs = mTopDiscussionContribs;
		// The data-set observer fired by contribsShown selects this row.
		mSetScrollPos = mTopDiscussionScrollPos; 
		
		contribsShown();

		handler.post(
			new Runnable() {

				@Override
				public void run() {
					restoreListPosition();
				}
			}
		);

	}

	private void contribsShown() {
		mAdpContribs.notifyDataSetChanged();
		// Pull-to-refresh is offered only when the shown list reports more older contributions.
		mPtrList.setMode(mDiscussionContribs.hasMoreContribs() ? PullToRefreshBase.Mode.PULL_FROM_START
				: PullToRefreshBase.Mode.DISABLED);
		setPullToRefreshLocalization();

		mActivity.supportInvalidateOptionsMenu();
	}

	// Progress
	public void showLoading(boolean showFullScrren) {
		// Before initialization nothing is shown. A false argument never shows an overlay.
		if (mInitialized) {
			if (showFullScrren) {
				UiUtils.showLoadingOverlay(getView());
			}
		}
	}

	public void hideLoading() {
		if (mInitialized) {
			UiUtils.showNoOverlay(getView());
		}
	}

	// Favourite
	private void switchFavourite() {
		if (mDiscussion == null) {
			return;
		}

		if (configuration.getUser() == null) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			UiUtils.showLoadingOverlay(getView());

			LoaderManager loaderManager = getLoaderManager();
			Loader<Object> loader = loaderManager
					.getLoader(DiscussionContribsFragment.FAVOURITE_LOADER);

			if (loader != null) {
				loader.stopLoading();

				loaderManager
						.destroyLoader(DiscussionContribsFragment.FAVOURITE_LOADER);
			}

			Bundle args = new Bundle();
			args.putLong("discussion_id", mDiscussionId);
			// The request asks for the opposite of the current state. The local flag flips only
			// after the server confirms, in favouriteSwitched.
			args.putBoolean("favourite", !mDiscussion.isFavourite());

			loaderManager.initLoader(DiscussionContribsFragment.FAVOURITE_LOADER,
					args, discussionFavouriteLoaderCallback);

			// Makes the next setFavourite call show a toast for the new state.
			mFavouriteSwitched = true;
		}
	}

	private void favouriteSwitched(boolean doSwitch) {
		// A false or null server answer leaves the local state unchanged and only hides the
		// overlay.
		if (doSwitch) {
			mDiscussion.switchFavourite();
			setFavourite();
			// Broadcast so other screens holding favourite discussions can refresh.
			Messenger.getInstance().postMessage(Messages.FAVORITE_DISCUSSIONS_CHANGED);
		}

		hideLoading();
	}

	/**
	 * Needs mDiscussion to be set. The menu item may still be missing, in which case only the
	 * toast can appear. The flag is cleared every time, so rebuilding the menu later does not
	 * repeat the toast.
	 */
	private void setFavourite() {
		if (mDiscussion.isFavourite()) {
			if (mMnuFavourites != null) {
				mMnuFavourites.setIcon(R.drawable.ab_favourite_selected);
				mMnuFavourites.setTitle(R.string.btn_favourites_on);
			}

			if (mFavouriteSwitched) {
				Toast.makeText(mActivity, R.string.msg_discussion_watched,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (mMnuFavourites != null) {
				mMnuFavourites.setIcon(R.drawable.ab_favourite_normal);
				mMnuFavourites.setTitle(R.string.btn_favourites_off);
			}

			if (mFavouriteSwitched) {
				Toast.makeText(mActivity, R.string.msg_discussion_not_watched,
						Toast.LENGTH_SHORT).show();
			}
		}

		mFavouriteSwitched = false;
	}

	// Stop loaders
	private void stopLoaders() {
		stopLoader(DiscussionContribsFragment.LIST_LOADER);
		stopLoader(DiscussionContribsFragment.FAVOURITE_LOADER);
		stopLoader(DiscussionContribsFragment.ADD_CONTRIB_LOADER);
		stopLoader(DiscussionContribsFragment.DELETE_CONTRIB_LOADER);
		stopLoader(DiscussionContribsFragment.REPORT_CONTRIB_LOADER);
	}

	/**
	 * Does nothing when no loader with this ID exists. Otherwise it stops the loader and then
	 * destroys it.
	 */
	private void stopLoader(int loaderId) {
		Loader<Object> loader = getLoaderManager().getLoader(loaderId);

		if (loader != null) {
			loader.stopLoading();

			getLoaderManager().destroyLoader(loaderId);
		}
	}

	// Add contribution
	private void addContrib() {
		String message = mTxtMessage.getText().toString();

		// Empty text is rejected before the login check, so a logged-out user with an empty box
		// sees the error and not the login prompt.
		if (ValueUtils.isEmpty(message)) {
			UiUtils.showErrorDialog(getActivity(), null,
					getString(R.string.err_contrib_no_text));
		} else if (configuration.getUser() == null) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			Utils.hideKeyboard(mActivity);
			UiUtils.showLoadingOverlay(getView());

			Bundle args = new Bundle();
			args.putLong("discussion_id", mDiscussionId);
			args.putString("message", message);
			args.putLong("parent_id", mAnswerParentId);
			args.putString("parent_user_id", mAnswerParentUserId);
			args.putSerializable("my_user_id", configuration.getUser().getId());
			args.putInt("position", mAnswerPosition);

			// Any earlier add request is dropped so initLoader starts a fresh loader with these
			// args.
			stopLoader(DiscussionContribsFragment.ADD_CONTRIB_LOADER);

			LoaderManager loaderManager = getLoaderManager();
			loaderManager.initLoader(DiscussionContribsFragment.ADD_CONTRIB_LOADER,
					args, addContribLoaderCallback);

			// The request has already copied these values into args. On the top-level list,
			// resetting them makes the next message a plain contribution unless a new answer
			// target is chosen; while replies are shown, messages stay in that thread.
			if (mTopDiscussionContribs == mDiscussionContribs) {
				mAnswerParentId = -1;
				mAnswerParentUserId = null;
				mAnswerPosition = -1;
			}
		}
	}

	private void contribAdded(DiscussionContribs newContribs) {
		// A null result is ignored, and the message text is kept.
		if (newContribs != null) {
			stopLoader(DiscussionContribsFragment.ADD_CONTRIB_LOADER);
			hideLoading();
			
			Utils.logEvent("prispevekDiskuze");
			
			mTxtMessage.setText("");
			// New authors are merged into the user map so their rows can show names.
			mUsers.putAll(newContribs.getUsers());

			int position = newContribs.getInternalPosition();
			// A position other than -1 attaches the result as replies of that top-level row,
			// creating the replies list on the first answer. Example: answering row 3 posts
			// position 3, and the result lands under row 3 with no scroll change.
			if (position != -1) {
				DiscussionContrib contrib = mDiscussionContribs.get(position);
				DiscussionContribs replies = contrib.getReplies();
				
				if (replies == null) {
					contrib.setReplies(newContribs);
				} else {
					replies.addAll(newContribs);
				}

				mSetScrollPos = -1; 
				mAdpContribs.notifyDataSetChanged();
			} else {
				// Plain posts, or posts inside an open reply thread, are appended to the shown
				// list, which then scrolls to the end.
				mDiscussionContribs.addAll(newContribs);
				showLastContrib();
			}
			
			mDiscussionController.reorderDiscussionList(mDiscussionId);
		}
	}

	/**
	 * Login is required before the confirm dialog appears. The row position is captured for the
	 * confirmation click.
	 */
	private void confirmReportContrib(final int position) {
		if (configuration.getUser() == null) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			UiUtils.showConfirmDialog(this,
					getString(R.string.msg_confirm_contrib_report),
					getString(android.R.string.ok),
					getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reportContrib(position);
						}
					});
		}
	}

	private void reportContrib(int position) {
		DiscussionContrib contrib = mDiscussionContribs.get(position);

		Bundle args = new Bundle();
		args.putLong("discussion_id", mDiscussionId);
		args.putLong("contrib_id", contrib.getId());

		stopLoader(DiscussionContribsFragment.REPORT_CONTRIB_LOADER);

		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(DiscussionContribsFragment.REPORT_CONTRIB_LOADER,
				args, reportContribLoaderCallback);
	}

	/**
	 * The report loader is destroyed once its answer has been shown.
	 */
	private void contribReported(boolean reported) {
		stopLoader(DiscussionContribsFragment.REPORT_CONTRIB_LOADER);

		Toast.makeText(mActivity,
				reported ? R.string.msg_contrib_reported
						: R.string.msg_contrib_not_reported, Toast.LENGTH_SHORT)
				.show();
	}

	private void confirmDeleteContrib(final int position) {
		if (configuration.getUser() == null) {
			AuthUtils.showLoginIfNeeded(getActivity());
		} else {
			UiUtils.showConfirmDialog(this,
					getString(R.string.msg_confirm_contrib_delete),
					getString(android.R.string.ok),
					getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteContrib(position);
						}
					});
		}
	}

	private void deleteContrib(int position) {
		DiscussionContrib contrib = mDiscussionContribs.get(position);

		Bundle args = new Bundle();
		args.putLong("discussion_id", mDiscussionId);
		args.putLong("contrib_id", contrib.getId());
		args.putInt("position", position);

		stopLoader(DiscussionContribsFragment.DELETE_CONTRIB_LOADER);

		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(DiscussionContribsFragment.DELETE_CONTRIB_LOADER,
				args, deleteContribLoaderCallback);
	}

	private void contribDeleted(boolean deleted, int position) {
		stopLoader(DiscussionContribsFragment.DELETE_CONTRIB_LOADER);

		Toast.makeText(mActivity,
				deleted ? R.string.msg_contrib_deleted
						: R.string.msg_contrib_not_deleted, Toast.LENGTH_SHORT)
				.show();
		
		// The row is marked deleted rather than removed, so row positions stored in view tags stay
		// valid.
		if (deleted) {
			mDiscussionContribs.get(position).setDeleted(true);
			mAdpContribs.notifyDataSetChanged();
		}
	}

	// Answering
	private void answerContrib(int position) {
		DiscussionContrib contrib = mDiscussionContribs.get(position);

		long parentId = contrib.getParentId();
		// Answering a top-level item targets it directly and records its row. Answering a reply
		// targets that reply's parent, with position -1, so the result is appended to the shown
		// thread.
		if (parentId == -1) {
			mAnswerParentId = contrib.getId();
			mAnswerParentUserId = contrib.getUserId();
			mAnswerPosition = position;
		} else {
			mAnswerParentId = parentId;
			mAnswerParentUserId = contrib.getParentUserId();
			mAnswerPosition = -1;
		}

		UserProfile author = mUsers.get(contrib.getUserId());

		mTxtMessage.setText("");

		// The author's nickname is put in front of the message as "name: "; a missing author
		// leaves the box empty.
		if (author != null) {
			mTxtMessage.append(author.getNickName() + ": ");
		}

		mTxtMessage.requestFocus();
	}

	private void showUserDetail(int position) {
		DiscussionContrib contrib = mDiscussionContribs.get(position);

		String userId = contrib.getUserId();
		String myUserId = configuration.getUser() == null ? null
				: configuration.getUser().getId();

		// Tapping one's own name or photo opens nothing.
		if (!userId.equals(myUserId)) {
			String name = mUsers.get(userId).getNickName();
			mDiscussionController.showUserDetail(userId, name);
		}
	}
	
	private void showLastContrib() {
		// Selecting the index equal to the list size moves the list toward its end once the
		// observer runs.
		mSetScrollPos = mDiscussionContribs.size();
		
		mAdpContribs.notifyDataSetChanged();
	}

	// Callbacks
	private SimpleLoaderCallback<DiscussionContribs> discussionContribsLoaderCallback = new SimpleLoaderCallback<DiscussionContribs>() {
		@Override
		public Loader<Result<DiscussionContribs>> onCreateLoader(int id,
				Bundle args) {
			return new ContribsLoader(mActivity, args);
		}

		@Override
		public void onLoadFinished(Loader<Result<DiscussionContribs>> loader,
				Result<DiscussionContribs> result) {
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					// On error the overlay switches to a retry screen. A null data result is
					// ignored.
					onLoadError(result.getException());
				} else {
					DiscussionContribs data = result.getData();
					if (data != null) {
						contribsLoaded(data);
					}
				}
			}
		}
	};

	private SimpleLoaderCallback<Boolean> discussionFavouriteLoaderCallback = new SimpleLoaderCallback<Boolean>() {
		@Override
		public Loader<Result<Boolean>> onCreateLoader(int id, Bundle args) {
			return new FavouriteLoader(mActivity, args);
		}

		@Override
		public void onLoadFinished(Loader<Result<Boolean>> loader,
				Result<Boolean> result) {
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					// Cleared so the next setFavourite, triggered by a menu rebuild, does not
					// toast a change that failed.
					mFavouriteSwitched = false;
					onLoadError(result.getException());
				} else {
					Boolean data = result.getData();
					favouriteSwitched(data == null ? false : data);
				}
			}
		}
	};

	private SimpleLoaderCallback<DiscussionContribs> addContribLoaderCallback = new SimpleLoaderCallback<DiscussionContribs>() {
		@Override
		public Loader<Result<DiscussionContribs>> onCreateLoader(int id,
				Bundle args) {
			return new AddContribLoader(mActivity, args);
		}

		@Override
		public void onLoadFinished(Loader<Result<DiscussionContribs>> loader,
				Result<DiscussionContribs> result) {
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					onLoadError(result.getException());
				} else {
					DiscussionContribs data = result.getData();
					contribAdded(data);
				}
			}
		}
	};

	private SimpleLoaderCallback<Boolean> reportContribLoaderCallback = new SimpleLoaderCallback<Boolean>() {
		@Override
		public Loader<Result<Boolean>> onCreateLoader(int id, Bundle args) {
			return new ReportContribLoader(mActivity, args);
		}

		@Override
		public void onLoadFinished(Loader<Result<Boolean>> loader,
				Result<Boolean> result) {
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					onLoadError(result.getException());
				} else {
					contribReported(result.getData());
				}
			}
		}
	};

	private SimpleLoaderCallback<Bundle> deleteContribLoaderCallback = new SimpleLoaderCallback<Bundle>() {
		@Override
		public Loader<Result<Bundle>> onCreateLoader(int id, Bundle args) {
			return new DeleteContribLoader(mActivity, args);
		}

		@Override
		public void onLoadFinished(Loader<Result<Bundle>> loader,
				Result<Bundle> result) {
			if (result != null) {
				if (result.getStatus() == Result.Status.ERROR) {
					onLoadError(result.getException());
				} else {
					Bundle data = result.getData();
					// Reads the two values the delete request puts in its result Bundle.
					contribDeleted(data.getBoolean("deleted"), data.getInt("position"));
				}
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every clickable view carries its row position as its tag, set in getView.
			int pos = (Integer) v.getTag();

			switch (v.getId()) {
			case R.id.btn_answer:
				answerContrib(pos);
				break;
			case R.id.btn_answers:
				showReplies(pos);
				break;
			case R.id.btn_report:
				confirmReportContrib(pos);
				break;
			case R.id.btn_delete:
				confirmDeleteContrib(pos);
				break;
			case R.id.img_author:
			case R.id.lbl_author:
				showUserDetail(pos);
				break;
			}
		}
	};

	private void showReplies(int position) {
		// The current scroll is saved so the top-level list can be restored when the user goes
		// back.
		saveListPosition();
		mTopDiscussionScrollPos = mPtrList.getRefreshableView()
				.getFirstVisiblePosition(); 
			
		DiscussionContrib contrib = mDiscussionContribs.get(position);
		// The adapter now renders the replies list. Callers reach this only from the replies
		// button, which is shown only when replies exist.
		mDiscussionContribs = contrib.getReplies();
		
		showLastContrib();
		
		// Older batches exist only for the top level, so pull-to-refresh is disabled inside a
		// thread.
		mPtrList.setMode(PullToRefreshBase.Mode.DISABLED);
		setPullToRefreshLocalization();
		
		// Messages written now go into this thread until the user returns to the top level.
		mAnswerParentId = contrib.getId();
		mAnswerParentUserId = contrib.getUserId();
		mAnswerPosition = -1;

		// Rebuilding the menu drops the discussion items while replies are shown.
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Renders mDiscussionContribs, whichever list it currently points at. Row ids are just
	 * positions.
	 */
	private class DiscussionContribsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		protected class ViewHolder {
			private ProfilePhotoView img_author;
			private TextView lbl_author;
			private TextView lbl_message;
			private TextView lbl_timestamp;
			private TextView btn_answer;
			private TextView btn_answers;
			private TextView btn_report;
			private TextView btn_delete;
			private LinearLayout lout_actions;
		}

		public DiscussionContribsAdapter(Activity activity) {
			mLayoutInflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mDiscussionContribs.size();
		}

		@Override
		public DiscussionContrib getItem(int position) {
			return mDiscussionContribs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscussionContrib contrib = getItem(position);

			if (contrib == null)
				return null;

			View v;
			ViewHolder holder;

			// Rows are recycled, so each branch below sets visibility, tag and listener together
			// to clear state left from a previous row.
			if (convertView == null) {
				v = mLayoutInflater.inflate(
						R.layout.discussion_contribs_item, parent, false);

				holder = new ViewHolder();
				holder.img_author = (ProfilePhotoView) v
						.findViewById(R.id.img_author);
				holder.lbl_author = (TextView) v.findViewById(R.id.lbl_author);
				holder.lbl_message = (TextView) v.findViewById(R.id.lbl_message);
				holder.lbl_timestamp = (TextView) v
						.findViewById(R.id.lbl_timestamp);
				holder.btn_answer = (TextView) v.findViewById(R.id.btn_answer);
				holder.btn_answers = (TextView) v.findViewById(R.id.btn_answers);
				holder.btn_report = (TextView) v.findViewById(R.id.btn_report);
				holder.btn_delete = (TextView) v.findViewById(R.id.btn_delete);
				holder.lout_actions = (LinearLayout) v
						.findViewById(R.id.lout_actions);

				// Registered once per inflated row, giving message text the copy context menu.
				registerForContextMenu(holder.lbl_message);

				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			UserProfile author = mUsers.get(contrib.getUserId());

			if (author != null) {
				String name = author.getNickName();

				holder.lbl_author.setText(name);
				holder.lbl_author.setTag(position);
				holder.lbl_author.setOnClickListener(onClickListener);

				if (author.getPhoto() != null) {
					holder.img_author.setVisibility(View.VISIBLE);
					holder.img_author.setProfilePhoto(author, configuration);
					holder.img_author.setTag(position);
					holder.img_author.setOnClickListener(onClickListener);
				}
			} else {
				holder.lbl_author.setText(getString(R.string.msg_user_deleted));
				holder.lbl_author.setTag(null);
				holder.lbl_author.setOnClickListener(null);
				holder.img_author.setTag(null);
				holder.img_author.setProfilePhoto(author, configuration);
				holder.img_author.setOnClickListener(null);
			}
			
			v.findViewById(R.id.img_author_online).setVisibility(
					author != null && author.isOnline() ? View.VISIBLE : View.GONE
			);
			holder.lbl_message.setText(contrib.getContent());
			// The creation date is in seconds and is multiplied by 1000 to get milliseconds for
			// Date.
			holder.lbl_timestamp.setText(Utils.renderDateTimeFriendly(new Date(
					contrib.getCreateDate() * 1000L), true));
			holder.btn_report.setOnClickListener(onClickListener);
			holder.btn_report.setTag(position);
			
			// A deleted contribution shows a placeholder text and hides its action row.
			if (contrib.isDeleted()) {
				holder.lbl_message.setText(R.string.msg_contrib_deleted);
				holder.lout_actions.setVisibility(View.GONE);
			} else {
				holder.lout_actions.setVisibility(View.VISIBLE);
				
				DiscussionContribs replies = contrib.getReplies();
				// Without replies the row offers an answer button. With replies it offers the
				// replies button, labelled with the reply count instead.
				if (replies == null) {
					holder.btn_answer.setVisibility(View.VISIBLE);
					holder.btn_answer.setTag(position);
					holder.btn_answer.setOnClickListener(onClickListener);
					
					holder.btn_answers.setVisibility(View.GONE);
					holder.btn_answers.setTag(null);
					holder.btn_answers.setOnClickListener(null);
				} else {
					holder.btn_answer.setVisibility(View.GONE);
					holder.btn_answer.setTag(null);
					holder.btn_answer.setOnClickListener(null);
					
					holder.btn_answers.setText(getString(R.string.btn_answers) + " (" + replies.size() + ")");
					holder.btn_answers.setVisibility(View.VISIBLE);
					holder.btn_answers.setTag(position);
					holder.btn_answers.setOnClickListener(onClickListener);
				}
				
				// Delete is offered only for the user's own contributions that have no replies.
				if (contrib.isMyContrib() && contrib.getReplies() == null) {
					holder.btn_delete.setVisibility(View.VISIBLE);
					holder.btn_delete.setTag(position);
					holder.btn_delete.setOnClickListener(onClickListener);
				} else {
					holder.btn_delete.setVisibility(View.GONE);
					holder.btn_delete.setTag(null);
					holder.btn_delete.setOnClickListener(null);
				}
			}
			
			return v;
		}
	}

	/**
	 * Points the fragment at another discussion and clears both flags, so the next
	 * onConfigurationLoaded call runs the initial load path again.
	 */
	public void reset(long discussionId) {
		this.mInitialized = false;
		this.mContribsLoaded = false;
		this.mDiscussionId = discussionId;
		
		Log.d(LOG_TAG, "Reset - Discussion ID: " + mDiscussionId);

	}

	@Override
	public boolean onBackPressed() {
		// At the top level the press is not consumed, so the caller handles it. Inside a reply
		// thread it returns to the top-level list and consumes the press.
		if (mTopDiscussionContribs == mDiscussionContribs) {
			return false;
		} else {
			showTopContribs();
			return true;
		}
	}
}
