/*
 * Hosts the favourite-discussions screens in one child container: onStart shows the list once, and
 * the controller methods swap in the contributions or detail fragment on the child back stack.
 * Each child is looked up by a fixed tag, so an existing instance is reused rather than
 * duplicated. Back presses first go to visible child interceptors, then pop the child back stack.
 * Showing a user profile leaves this fragment and starts a separate activity.
 */
package cz.pelsatra.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

/**
 * Fragment spravující listy s oblíbenými diskusemi, jejich detaily a příspěvky.
 */
public class FavouritesFragment extends BaseFragment implements DiscussionController, BackPressInterceptor {

	/**
	 * Tags under which the child fragments are registered and later found again by
	 * findFragmentByTag.
	 */
	public static final String FRAGMENT_LIST = "LIST";
	public static final String FRAGMENT_DISCUSSION_CONTRIBS = "DISCUSSION_CONTRIBS";
	public static final String FRAGMENT_DISCUSSION_DETAIL = "DISCUSSION_DETAIL";

	/**
	 * Set on the first onStart so later starts, such as returning from the profile activity, keep
	 * the current child and back stack.
	 */
	private boolean mInitialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simple_fragment_container, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mInitialized) {
			mInitialized = true;
			showFavouritesList();
		}
	}

	public void showFavouritesList() {
		if (isAdded()) {
			// Clearing first makes the list the root, so back from it is no longer handled here.
			Utils.clearBackStack(getChildFragmentManager());
			FragmentManager fragmentManager = getChildFragmentManager();
			FavouritesListFragment fragment = (FavouritesListFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIST);
			if (fragment == null) {
				fragment = new FavouritesListFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_LIST).commit();
		}
	}

	/* DiscussionController */
	@Override
	public void addDiscussion(long categoryId) {
	}

	@Override
	public void showDiscussionContribs(long discussionId) {
		FragmentManager fragMan = getChildFragmentManager();
		DiscussionContribsFragment fragment = (DiscussionContribsFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_CONTRIBS);
		if (fragment == null) {
			fragment = new DiscussionContribsFragment();
			Bundle args = new Bundle();
			args.putLong("discussion_id", discussionId);
			fragment.setArguments(args);
		} else {
			// A reused instance keeps its old arguments, so the new discussion is passed through
			// reset instead.
			fragment.reset(discussionId);
			fragMan.beginTransaction().remove(fragment).commit();
		}
		// Added to the back stack so back returns to the list.
		fragMan.beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_CONTRIBS).addToBackStack(null).commit();
	}

	@Override
	public void showDiscussionContribs(long discussionId, boolean withBackPress) {
		showDiscussionContribs(discussionId);
	}

	@Override
	public void showDiscussionDetail(Discussion discussion) {
		FragmentManager fragMan = getChildFragmentManager();
		DiscussionDetailFragment fragment = (DiscussionDetailFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_DETAIL);
		if (fragment == null) {
			fragment = new DiscussionDetailFragment();
			Bundle args = new Bundle();
			args.putString("discussion_name", discussion.getName());
			args.putString("discussion_desc", discussion.getDescription());
			fragment.setArguments(args);
		} else {
			fragMan.beginTransaction().remove(fragment).commit();
		}
		fragMan.beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_DETAIL).addToBackStack(null).commit();
	}

	@Override
	public void showUserDetail(String userId, String nickname) {
		startActivity(ProfileActivity.createViewIntent(getActivity(), userId));
	}

	@Override
	public void reorderDiscussionList(long discussionId) {
	}

	/* BackPressInterceptor */
	@Override
	public boolean onBackPressed() {
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null && fragMan.getFragments() != null) {
			for (Fragment f : fragMan.getFragments()) {
				if (f != null && f.isVisible() && f instanceof BackPressInterceptor) {
					if (((BackPressInterceptor) f).onBackPressed()) {
						return true;
					}
				}
			}
			// Returns false once the stack is empty, leaving the host to handle the back press.
			return fragMan.popBackStackImmediate();
		} else {
			return fragMan.popBackStackImmediate();
		}
	}
}
