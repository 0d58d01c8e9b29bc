/*
 * Lets the user pick a status from the configuration's list. Each resume loads the configuration.
 * Its first update fills the list with the statuses, minus any with one excluded name, sorted by
 * name, and scrolls to the status given in the arguments. A click reports the chosen id to the
 * owner found in onAttach. Later updates only replace the stored configuration, and onPause
 * disconnects.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Status;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment pro zobrazení seznamu možností pro výběr stavu.
 */
public class StatusChoiceFragment extends BaseFragment
{
	private Configuration configuration;
	private ListView listView;
	private StatusChoiceListener statusChoiceListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuses the age_choice layout, whose list has the id content.
		View layout = inflater.inflate(R.layout.age_choice, container, false);
		assert layout != null;

		listView = (ListView) layout.findViewById(R.id.content);

		return layout;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Looks up the owner that receives the chosen id.
		statusChoiceListener = Utils.findFragmentOwner(StatusChoiceListener.class, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refresh();
	}

	private void refresh()
	{
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());

		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>()
		{
			@Override
			public void onData(Configuration config, boolean firstUpdate)
			{
				configuration = config;
				// Every update is stored, but the list is built only on the first one.
				if (firstUpdate)
				{
					onConfigurationLoaded();
				}
			}

			@Override
			public void onError(DataManagerException exception)
			{
				onLoadError(exception);
			}
		}, this, getActivity());
	}

	public void onConfigurationLoaded()
	{
		UiUtils.showNoOverlay(getView());

		final Bundle args = getArguments();

		final StatusAdapter adapter = new StatusAdapter(getActivity(), listOfStatuses(configuration));

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Status s = adapter.getStatus(position);
				statusChoiceListener.onStatusChosen(s == null ? null : s.getId());
			}
		});

		// Arguments exist only when the fragment was made by instantiate; a missing id reads as
		// -1, which matches no status in the adapter.
		if (args != null) {
			final int pos = adapter.findStatus(args.getLong("statusId", -1));
			// Position 0 is already at the top, and -1 means not found, so both skip scrolling.
			if (pos > 0) {
				listView.setSelection(pos);
			}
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

	/**
	 * The id is stored under the key that onConfigurationLoaded reads to choose the first visible
	 * row.
	 */
	public static StatusChoiceFragment instantiate(final long statusId)
	{
		StatusChoiceFragment f = new StatusChoiceFragment();

		Bundle args = new Bundle();
		args.putLong("statusId", statusId);

		f.setArguments(args);

		return f;
	}

	private static List<Status> listOfStatuses(final Configuration configuration)
	{
		// Works on a copy, so removing and sorting leave the configuration's own list untouched.
		List<Status> s = new ArrayList<Status>(configuration.getStatuses());
		Iterator<Status> i = s.iterator();
		while (i.hasNext())
		{
			Status status = i.next();
			// Drops every entry whose name equals this literal exactly.
			if (status.getName().equals("nevyplněno"))
			{
				i.remove();
			}
		}

		Collections.sort(s, new Comparator<Status>()
		{
			@Override
			public int compare(Status lhs, Status rhs)
			{
				// String.compareTo compares UTF-16 code units rather than using locale rules, so
				// accented capitals such as Č sort after Z.
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return s;
	}

	public static interface StatusChoiceListener
	{
		public void onStatusChosen(Long statusId);
	}

	private static class StatusAdapter extends BaseAdapter
	{
		private final LayoutInflater layoutInflater;
		/**
		 * The constructor replaces this empty list with the sorted list it is given.
		 */
		private List<Status> statuses = new ArrayList<Status>();

		public StatusAdapter(final Context context, List<Status> statuses)
		{
			this.layoutInflater = LayoutInflater.from(context);

			this.statuses = statuses;
		}

		@Override
		public int getCount()
		{
			return statuses.size();
		}

		@Override
		public Object getItem(int position)
		{
			return statuses.get(position);
		}

		public Status getStatus(int position)
		{
			return statuses.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return statuses.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Status status = getStatus(position);

			if (convertView == null)
			{
				// The cast below requires the root of this layout to be a TextView.
				convertView = layoutInflater.inflate(R.layout.spinner_dropdown_item, parent, false);
			}

			assert convertView != null;

			((TextView) convertView).setText(status.getName());

			return convertView;
		}

		/**
		 * Linear search that returns the position of the first status with this id, or -1 when the
		 * id is null or no status has it.
		 */
		public int findStatus(final Long id)
		{
			if (id != null) {
				int idx = -1;
				for (final Status status : statuses) {
					idx++;
					if (status != null && id.equals(status.getId())) {
						return idx;
					}
				}
			}
			return -1;
		}
	}

}
