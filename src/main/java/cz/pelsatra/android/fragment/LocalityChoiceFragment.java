/*
 * Lists regions and their districts from the configuration already held by the backend, lets the
 * user pick one, and reports the pick to an owner implementing LocalityChoiceListener. instantiate
 * packs the current locality id and three display flags into the arguments. onResume reads them,
 * builds a fresh LocalityAdapter, wires item clicks and scrolls to the current locality. The
 * adapter flattens the data into one list: each region is followed by its districts, optionally
 * after an empty entry whose urlId is null. Regions and districts use separate row layouts.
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
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.District;
import cz.pelsatra.android.domain.Locality;
import cz.pelsatra.android.domain.Region;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.util.ArrayList;
import java.util.List;

public class LocalityChoiceFragment extends BaseFragment {

	private LocalityChoiceListener localityChoiceListener;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.locality_choice, container, false);
		assert view != null;

		listView = (ListView) view.findViewById(R.id.content);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The owner is resolved on attach; every item click reports to it.
		localityChoiceListener = Utils.findFragmentOwner(LocalityChoiceListener.class, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle args = getArguments();
		// Without arguments all three flags are false, even canSelectRegion. With arguments but a
		// missing key, canSelectRegion defaults to true and the other two to false.
		boolean showEmptyLocality = args != null && args.getBoolean("showEmptyLocality", false);
		boolean canSelectRegion = args != null && args.getBoolean("canSelectRegion", true);
		boolean showRootRegion = args != null && args.getBoolean("showRootRegion", false);

		// The adapter is rebuilt on every resume from the configuration data cached at that
		// moment; nothing is loaded here.
		final LocalityAdapter adapter = new LocalityAdapter(getActivity(), showEmptyLocality, canSelectRegion, showRootRegion);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Locality locality = adapter.getLocality(position);
				// Choosing the empty entry reports null. When canSelectRegion is false, region
				// rows are disabled, so the ListView delivers no clicks for them.
				localityChoiceListener.onLocalityChosen(locality == null ? null : locality.getUrlId());
			}
		});

		if (args != null) {
			final int localitySelection = adapter.findLocality(args.getString("localityId"));
			// findLocality gives -1 for an empty or unknown id. Position 0 is not applied because
			// the list already starts there.
			if (localitySelection > 0) {
				listView.setSelection(localitySelection);
			}
		}
	}

	public static LocalityChoiceFragment instantiate(String localityId, boolean showEmptyLocality, boolean canSelectRegion, boolean showRootRegion) {
		LocalityChoiceFragment fragment = new LocalityChoiceFragment();
		Bundle args = new Bundle();
		args.putString("localityId", localityId);
		args.putBoolean("showEmptyLocality", showEmptyLocality);
		args.putBoolean("canSelectRegion", canSelectRegion);
		args.putBoolean("showRootRegion", showRootRegion);
		fragment.setArguments(args);
		return fragment;
	}

	public interface LocalityChoiceListener {
		/**
		 * @param localityId locality urlId or null
		 */
		void onLocalityChosen(String localityId);
	}

	/**
	 * Placeholder for no locality: id 0, a null urlId and an empty name. Its row shows blank text,
	 * and picking it yields null.
	 */
	private static class EmptyLocality implements Locality {

		private static final long serialVersionUID = -5337917879103557732L;

		public long getId() {
			return 0;
		}

		public String getUrlId() {
			return null;
		}

		public String getName() {
			return "";
		}

		public String getNameGenitive() {
			return "";
		}

		@Override
		public boolean isDefault() {
			return false;
		}
	}

	private static class LocalityAdapter extends BaseAdapter {

		private final List<Locality> localities;
		private final LayoutInflater inflater;
		/**
		 * When false, isEnabled turns off every Region row, leaving districts and the empty entry
		 * selectable.
		 */
		private final boolean canSelectRegion;

		public LocalityAdapter(Context context, boolean addEmptyLocality, boolean canSelectRegion, boolean showRootRegion) {
			this.canSelectRegion = canSelectRegion;
			inflater = LayoutInflater.from(context);

			localities = new ArrayList<Locality>();

			if (addEmptyLocality) {
				localities.add(new EmptyLocality());
			}

			// Reads the cached configuration synchronously; the adapter has no way to wait for a
			// load.
			final Configuration config = Backend.configurationResource().getData();
			List<Region> regions = showRootRegion ? config.getRegions() : config.getRegionsWithoutRoot();
			
			// Example: the empty entry plus region A with districts a1 and a2 and region B with a
			// null district list give [empty, A, a1, a2, B], five rows.
			for (Region region : regions) {
				localities.add(region);
				if (region.getDistricts() != null) {
					for (District district : region.getDistricts()) {
						localities.add(district);
					}
				}
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Example: with canSelectRegion false, row A above is disabled, while a1 and the empty
			// entry stay enabled.
			return canSelectRegion || !(getLocality(position) instanceof Region);
		}

		@Override
		public int getCount() {
			return localities.size();
		}

		@Override
		public Object getItem(int position) {
			return localities.get(position);
		}

		public Locality getLocality(int position) {
			return localities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getLocality(position).getId();
		}

		@Override
		public int getItemViewType(int position) {
			// Districts are type 1 and everything else, the empty entry included, is type 0. These
			// match the two layouts chosen in getView, so a recycled row always has the right
			// layout.
			return getLocality(position) instanceof District ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Locality locality = getLocality(position);

			// A recycled view is reused without inflating; getItemViewType ensures its layout
			// already fits this row.
			if (view == null) {
				int layoutId = locality instanceof District ? R.layout.list_item_district : R.layout.list_item_region;
				view = inflater.inflate(layoutId, parent, false);
			}

			// The cast below requires each row layout's root view to be a TextView.
			assert view != null;
			((TextView) view).setText(locality.getName());

			return view;
		}

		/**
		 * Returns the position of the first entry whose urlId equals localityId. It returns -1 for
		 * an id ValueUtils.isEmpty rejects or when nothing matches. The empty entry never matches,
		 * since its urlId is null.
		 */
		public int findLocality(String localityId) {
			if (!ValueUtils.isEmpty(localityId)) {
				int i = -1;
				for (Locality locality : localities) {
					i++;
					if (locality != null && localityId.equals(locality.getUrlId())) {
						return i;
					}
				}
			}

			return -1;
		}

	}

}
