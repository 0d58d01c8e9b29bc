/*
 * Runs search as a pager of up to four pages: filter, result list, the selected profile and the
 * one after it. The page count depends on which of these fragments exist. A search makes a new
 * list fragment; a click on a result makes fragments for the selected user and the next one.
 * Settling on the last page shifts the pair forward and jumps back one page without animation, so
 * browsing forward has no fixed end. The adapter adds and removes child fragments in one
 * transaction per pager update and uses getItemPosition to report which fragments moved or were
 * dropped.
 */
package cz.pelsatra.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

public class SearchFragment extends BaseFragment implements BackPressInterceptor, CanNavigateBack, FilterFragment.Parent,
		ProfilesFragment.Parent, ProfileFragment.Parent
{
	/**
	 * Tags let initFragments find fragments that the child fragment manager restored.
	 */
	private static final String FRAGMENT_FILTER = Utils.generateTag();
	private static final String FRAGMENT_PROFILES = Utils.generateTag();
	private static final String FRAGMENT_PROFILE_1 = Utils.generateTag();
	private static final String FRAGMENT_PROFILE_2 = Utils.generateTag();

	private MyAdapter adapter;
	private ViewPager pager;
	private FilterFragment filterFragment;
	private ProfilesFragment profilesFragment;
	private ProfileFragment profileFragment1;
	private ProfileFragment profileFragment2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must run before initPager, because the adapter's page count reads these fields.
		initFragments();
		initPager(inflater, container);

		return pager;
	}

	private void initFragments()
	{
		FragmentManager fm = getChildFragmentManager();
		// Fragments restored by the child manager are reused; profilesFragment stays null when no
		// list page was added, which leaves only the filter page.
		filterFragment = (FilterFragment) fm.findFragmentByTag(FRAGMENT_FILTER);
		if (filterFragment == null)
		{
			filterFragment = FilterFragment.newInstance();
		}
		profilesFragment = (ProfilesFragment) fm.findFragmentByTag(FRAGMENT_PROFILES);
		// The profiles are taken in the order they were added, which is their page order. Their
		// tags can't tell it: once the pair has moved on, page 2 holds a fragment added as page 3.
		profileFragment1 = null;
		profileFragment2 = null;
		// instanceof also skips any null entries in the list.
		for (Fragment fragment : fm.getFragments())
		{
			if (fragment instanceof ProfileFragment)
			{
				if (profileFragment1 == null)
				{
					profileFragment1 = (ProfileFragment) fragment;
				}
				else
				{
					profileFragment2 = (ProfileFragment) fragment;
				}
			}
		}
	}

	private void initPager(LayoutInflater inflater, ViewGroup container)
	{
		adapter = new MyAdapter();
		pager = (ViewPager) inflater.inflate(R.layout.fragment_search, container, false);
		// With at most four pages and no limit, the pager keeps every page, so it drops fragments
		// only when getItemPosition returns POSITION_NONE.
		pager.setOffscreenPageLimit(Integer.MAX_VALUE);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Coming to rest on page 3 means the user has reached the next profile.
				if (state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == 3)
				{
					onPagerEndReached();
				}
			}
		});
	}

	private void onPagerEndReached()
	{
		// Posting defers the shift until the pager has finished handling this state change.
		new Handler(Looper.myLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				profilesFragment.moveToNextUser();
				// With user n on page 2 and n+1 on page 3, the list now selects n+1. The old
				// page-2 fragment no longer matches and is removed, the old page-3 fragment
				// reports position 2, and a new fragment for n+2 becomes page 3. With no n+2
				// loaded, page 3 is left out and the count drops to 3.
				profileFragment1 = profileFragment2;
				String nextUserId = profilesFragment.getNextUserId();
				profileFragment2 = nextUserId == null ? null : ProfileFragment.newInstance(nextUserId);
				adapter.notifyDataSetChanged();
				// Without animation, the user stays on the same profile, now shown as page 2.
				pager.setCurrentItem(2, false);
			}
		});
	}

	@Override
	public void navigateBackIfPossible()
	{
		onBackPressed();
	}

	@Override
	public boolean onBackPressed()
	{
		boolean handled;
		// On the first page the press is not consumed, so the caller handles it.
		if (pager.getCurrentItem() == 0)
		{
			handled = false;
		}
		else
		{
			pager.setCurrentItem(pager.getCurrentItem() - 1);
			handled = true;
		}
		return handled;
	}

	@Override
	public void searchProfiles(UserFilter filter)
	{
		// The old list and profile fragments no longer match any field, so getItemPosition returns
		// POSITION_NONE for them and the pager removes them.
		profilesFragment = ProfilesFragment.newInstance(filter);
		profileFragment1 = null;
		profileFragment2 = null;
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(1);
	}

	@Override
	public void onProfileSelected()
	{
		String userId1 = profilesFragment.getCurrentUserId();
		String userId2 = profilesFragment.getNextUserId();

		profileFragment1 = ProfileFragment.newInstance(userId1);
		// With no next user loaded, page 3 is left out.
		profileFragment2 = userId2 == null ? null : ProfileFragment.newInstance(userId2);
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(2);
	}

	@Override
	public void onMoreProfilesLoaded()
	{
		// po načtení dalších uživatelů doplnit chybějící druhý profil
		if (profileFragment1 != null && profileFragment2 == null)
		{
			profileFragment2 = ProfileFragment.newInstance(profilesFragment.getNextUserId());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void openChatRoom(String userId)
	{
		((MainActivity) getActivity()).showChatRoom(userId);
	}

	private class MyAdapter extends PagerAdapter
	{
		private final FragmentManager fragmentManager = getChildFragmentManager();
		private FragmentTransaction transaction;

		@Override
		public int getCount()
		{
			// Counts pages by which fragments exist: only profileFragment1 set gives 3 pages.
			return profileFragment2 != null ? 4 : profileFragment1 != null ? 3 : profilesFragment != null ? 2 : 1;
		}

		@Override
		public int getItemPosition(Object object)
		{
			Fragment fragment = (Fragment) object;

			int position;
			// The filter and list stay at pages 0 and 1. Returning the real index for a profile
			// fragment lets one shifted from page 3 to page 2 keep its view.
			if (fragment == filterFragment || fragment == profilesFragment)
			{
				position = POSITION_UNCHANGED;
			}
			else if (fragment == profileFragment1)
			{
				position = 2;
			}
			else if (fragment == profileFragment2)
			{
				position = 3;
			}
			else
			{
				position = POSITION_NONE;
			}
			return position;
		}

		@Override
		public void startUpdate(ViewGroup container)
		{
			// The pager calls startUpdate, then instantiateItem and destroyItem, then
			// finishUpdate, so one transaction collects all changes of one update.
			transaction = fragmentManager.beginTransaction();
		}

		@Override
		public Fragment instantiateItem(ViewGroup container, final int position)
		{
			BaseFragment fragment;
			if (position == 0)
			{
				// Restored or shifted fragments are already added and must not be added twice.
				if (!filterFragment.isAdded())
				{
					transaction.add(container.getId(), filterFragment, FRAGMENT_FILTER);
				}
				fragment = filterFragment;
			}
			else if (position == 1)
			{
				if (!profilesFragment.isAdded())
				{
					transaction.add(container.getId(), profilesFragment, FRAGMENT_PROFILES);
				}
				fragment = profilesFragment;
			}
			else if (position == 2)
			{
				if (!profileFragment1.isAdded())
				{
					transaction.add(container.getId(), profileFragment1, FRAGMENT_PROFILE_1);
				}
				fragment = profileFragment1;
			}
			else if (position == 3)
			{
				if (!profileFragment2.isAdded())
				{
					transaction.add(container.getId(), profileFragment2, FRAGMENT_PROFILE_2);
				}
				fragment = profileFragment2;
			}
			else
			{
				throw new AssertionError();
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			transaction.remove((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
			// Executing pending transactions at once creates the fragments' views before
			// isViewFromObject compares them.
			transaction.commitAllowingStateLoss();
			transaction = null;

			fragmentManager.executePendingTransactions();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == ((Fragment) object).getView();
		}
	}

}
