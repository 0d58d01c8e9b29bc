/*
 * Hosts the locality-choice fragment and returns the chosen locality ID as an activity result.
 * createIntent writes four extras that onCreate reads back and passes to the fragment.
 * onLocalityChosen puts the chosen ID into the result and finishes with RESULT_OK.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.pelsatra.android.fragment.LocalityChoiceFragment;
import cz.obrirel.lide.R;

public class LocalityChoiceActivity extends BaseActivity implements LocalityChoiceFragment.LocalityChoiceListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment_container);

        getSupportActionBar().setSubtitle(R.string.title_choose_locality);

        // Runs only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,
                         LocalityChoiceFragment.instantiate(
                                 intent.getStringExtra("localityId"),
                                 intent.getBooleanExtra("showEmptyLocality", false),
                                 intent.getBooleanExtra("canSelectRegion", true),
                                 intent.getBooleanExtra("showRootRegion", false)))
                    .commit();
        }
    }

    public static Intent createIntent(Context context, String localityId, boolean showEmptyLocality, boolean canSelectRegion, boolean showRootRegion) {
        Intent intent = new Intent(context, LocalityChoiceActivity.class);
        intent.putExtra("localityId", localityId);
        intent.putExtra("showEmptyLocality", showEmptyLocality);
        intent.putExtra("canSelectRegion", canSelectRegion);
        intent.putExtra("showRootRegion", showRootRegion);
        return intent;
    }

    @Override
    public void onLocalityChosen(String localityId) {
        Intent intent = new Intent();
        // The ID is put even when null, so the result always contains the localityId key, possibly
        // with a null value.
        intent.putExtra("localityId", localityId);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_OK, intent);
        finish();
    }
}
