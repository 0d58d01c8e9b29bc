/*
 * Shows a list of the configured age choices and reports the one the user taps to the owning
 * component through AgeChoiceListener. instantiate stores the preselected age id and the filter
 * flag in the fragment arguments; onCreateView reads them back, builds the adapter from the
 * backend configuration and scrolls to the preselected row. onAttach looks up the listener, and
 * since Android attaches a fragment before creating its view, the listener is set before any click
 * can arrive.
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
import cz.pelsatra.android.domain.Age;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.ArrayList;
import java.util.List;

public class AgeChoiceFragment extends BaseFragment {

    /**
     * ageId is later matched against Age ids by findAge; applyFilter chooses between the ages
     * marked for the filter and all of them.
     */
    public static AgeChoiceFragment instantiate(int ageId, boolean applyFilter) {
        AgeChoiceFragment f = new AgeChoiceFragment();

        Bundle b = new Bundle();
        b.putInt("ageId", ageId);
        b.putBoolean("applyFilter", applyFilter);

        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.age_choice, container, false);

        UiUtils.showNoOverlay(view);

        final Bundle arguments = getArguments();
        final AgeAdapter adapter = new AgeAdapter(getActivity(), arguments.getBoolean("applyFilter", true));

        final ListView listView = (ListView) view.findViewById(R.id.content);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Age age = adapter.getAge(position);
                // Passes null when the row holds no age, otherwise that Age's id.
                ageChoiceListener.onAgeChosen(age == null ? null : age.getId());
            }
        });

        // Select existing age (if any)
        int position = adapter.findAge(arguments.getInt("ageId", -1));
        // findAge returns -1 both for a missing ageId argument (the -1 default) and for an id not
        // in the list; index 0 is skipped because the list already starts at the top. Example: ids
        // [10, 20, 30] and ageId 20 give position 1.
        if (position > 0) {
            listView.setSelection(position);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ageChoiceListener = Utils.findFragmentOwner(AgeChoiceListener.class, this);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public interface AgeChoiceListener {
        public void onAgeChosen(Integer ageId);
    }

    private static class AgeAdapter extends BaseAdapter {

        private List<Age> ages = new ArrayList<Age>();

        private final LayoutInflater layoutInflater;

        /**
         * With applyFilter only ages whose isShowInFilter is true are kept, in the configuration's
         * order; otherwise every defined age is listed.
         */
        public AgeAdapter(Context context, boolean applyFilter) {
            final Configuration config = Backend.configurationResource().getData();
            if (applyFilter) {
                for (Age age : config.getFilterAgeDef()) {
                    if (age.isShowInFilter()) {
                        ages.add(age);
                    }
                }
            } else {
                ages.addAll(config.getFilterAgeDef());
            }


            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ages.size();
        }

        @Override
        public Object getItem(int position) {
            return ages.get(position);
        }

        public Age getAge(int position) {
            return ages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getAge(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Age age = getAge(position);

            // Reuses the recycled row when Android supplies one; the cast below relies on the row
            // layout's root being a TextView.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            assert view != null;
            ((TextView)view).setText(age.getTitle());

            return view;
        }

        /**
         * Linear scan returning the first index whose age id equals ageId, skipping null entries;
         * -1 for a null ageId or no match.
         */
        public int findAge(Integer ageId) {
            if (ageId != null) {
                int idx = -1;
                for (Age age : ages) {
                    idx++;

                    if (age != null && ageId.equals(age.getId())) {
                        return idx;
                    }
                }
            }

            return -1;
        }
    }

    private AgeChoiceListener ageChoiceListener;

}
