/*
 * Container fragment that hosts the discussion screens in its child fragment manager and
 * implements DiscussionController so that child screens can navigate. The category list is placed
 * at the root of the child back stack. Contributions, detail and the add form are pushed on top,
 * and an existing child found under the same tag is reused. Back presses are offered first to
 * visible children that implement BackPressInterceptor, and then pop the child back stack. Between
 * attach and detach it listens for the USER_PROFILE_IS_MINE message, which empties the child stack
 * and opens the user's own profile.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.DiscussionCategory;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Messenger;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.Iterator;

public class DiscussionFragment extends BaseFragment implements CanNavigateBack, DiscussionController
        , BackPressInterceptor, Messenger.MessageListener {

    /**
     * Tags used to find an existing child of each kind before a new one is created.
     */
    public static final String FRAGMENT_DISCUSSION_LIST = "LIST";
    public static final String FRAGMENT_DISCUSSION_CONTRIBS = "CONTRIBS";
    public static final String FRAGMENT_DISCUSSION_DETAIL = "DETAIL";
    public static final String FRAGMENT_DISCUSSION_ADD = "ADD";
    /**
     * Ensures the initial list is set up only on the first start of this instance.
     */
    private boolean mInitalized = false;

    public static DiscussionFragment instantiate() {
        DiscussionFragment frag = new DiscussionFragment();
        // Enables the options menu so the home arrow reaches onOptionsItemSelected.
        frag.setHasOptionsMenu(true);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed on detach, so messages are handled only while attached.
        Messenger.getInstance().addListener(this, "USER_PROFILE_IS_MINE");
    }

    @Override
    public void onDetach() {

        Messenger.getInstance().removeListener(this);

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_fragment_container, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mInitalized) {
            mInitalized = true;
            FragmentManager fragMan = getChildFragmentManager();
            // A child back stack that is already non-empty is left as it is.
            if (fragMan.getBackStackEntryCount() == 0) {
                showDiscussionList(null);
            }
        }
    }

    public void showDiscussionList(DiscussionCategory category) {

        if (category == null) {
            // Passes -99 as the category id, together with the all-categories label.
            showDiscussionList(-99L, getString(R.string.btn_discussion_all_categories));
        } else {
            showDiscussionList(category.getId(), category.getName());
        }

    }

    public void showDiscussionList(long categoryId, String categoryName) {

        // The child fragment manager is used only while this fragment is added.
        if (isAdded()) {
            FragmentManager fragMan = getChildFragmentManager();
            try {
                // Clearing the stack makes the list the root screen; if that throws
                // IllegalStateException, the switch is logged and skipped.
                Utils.clearBackStack(fragMan);
            } catch (IllegalStateException e) {
                LogExt.e(LOG_TAG, "can't clear back stack", e);
                return;
            }
            // An existing list fragment made for the same category is reused, so a restored list
            // keeps the category, search and position chosen in it; another category gets a new one.
            DiscussionListFragment fragment = (DiscussionListFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_LIST);
            // Example: with the list open for category 5, a request for 5 reuses that fragment and
            // a request for 7 creates a new one.
            if (fragment == null || fragment.getArguments().getLong("category_id") != categoryId) {
                fragment = new DiscussionListFragment();
                Bundle args = new Bundle();
                args.putLong("category_id", categoryId);
                args.putString("category_name", categoryName);
                fragment.setArguments(args);
            }
            // No addToBackStack here, so the list stays at the root and back from it has nothing
            // of its own to pop.
            fragMan.beginTransaction()
                    .replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_LIST)
                    .commit();
        }
    }

    @Override
    public void reorderDiscussionList(long discussionId) {
        FragmentManager fragMan = getChildFragmentManager();
        DiscussionListFragment fragment = (DiscussionListFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_LIST);
        if (fragment != null) {
            fragment.reorderDiscussionList(discussionId);
        }
    }

    @Override
    public void showDiscussionContribs(long discussionId) {

        FragmentManager fragMan = getChildFragmentManager();
        DiscussionContribsFragment fragment = (DiscussionContribsFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_CONTRIBS);
        // existujici fragment se nejdrive odebere a pak znovu prida do backstacku
        if (fragment == null) {
            fragment = new DiscussionContribsFragment();
            Bundle args = new Bundle();
            args.putLong("discussion_id", discussionId);
            fragment.setArguments(args);
        } else {
            // The removal is committed on its own, and the replace below then adds the fragment
            // again with a back-stack entry.
            fragMan.beginTransaction().remove(fragment).commit();
        }
        
        fragMan.beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_CONTRIBS)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showDiscussionContribs(long discussionId, boolean back) {
        // Trace: list, then add form (stack 1); back pops to the list (stack 0); contributions are
        // then pushed (stack 1), so back from them returns to the list.
        if (back) onBackPressed();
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
            // Same remove-then-replace sequence as for contributions; back returns to the screen
            // underneath.
            fragMan.beginTransaction().remove(fragment).commit();
        }
        
        fragMan.beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_DETAIL)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void addDiscussion(long categoryId) {
        FragmentManager fragMan = getChildFragmentManager();
        DiscussionAddFragment fragment = (DiscussionAddFragment) fragMan.findFragmentByTag(FRAGMENT_DISCUSSION_ADD);

        if (fragment == null) {
            fragment = new DiscussionAddFragment();
            Bundle args = new Bundle();
            args.putLong("category_id", categoryId);
            fragment.setArguments(args);
        } else {
            fragMan.beginTransaction().remove(fragment).commit();
        }
        
        fragMan.beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_DISCUSSION_ADD)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showUserDetail(String userId, String nickname) {
        // Opens the profile in a separate activity, keyed only by the user id.
        startActivity(ProfileActivity.createViewIntent(getActivity(), userId));
    }

    public void showMyProfile() {
        ((MainActivity) getActivity()).showMyProfile();
    }

    @Override
    public boolean onBackPressed() {

        try {
            FragmentManager fragMan = getChildFragmentManager();

            if (fragMan == null || fragMan.getFragments() == null) {
                return fragMan.popBackStackImmediate();
            }

            // Children are checked in the manager's list order, and the first visible interceptor
            // that returns true consumes the press.
            for (Fragment fragment : fragMan.getFragments()) {
                if (fragment != null && fragment.isVisible() && fragment instanceof BackPressInterceptor) {
                    if ((((BackPressInterceptor) fragment).onBackPressed())) {
                        return true;
                    }
                }
            }
            // Pops one entry and returns false when the stack is empty, so the caller can handle
            // the back press itself.
            return fragMan.popBackStackImmediate();
        } finally {
            // Runs on every path, including a consumed press, so the action bar items match
            // whichever child is now shown.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onMessage(String message, Object... params) {
        if ("USER_PROFILE_IS_MINE".equals(message)) {
            while (getChildFragmentManager().popBackStackImmediate()) ;
            showMyProfile();
        }
    }

    @Override
    public void navigateBackIfPossible() {
        // Uses the same path as a system back press.
        onBackPressed();
    }
}
