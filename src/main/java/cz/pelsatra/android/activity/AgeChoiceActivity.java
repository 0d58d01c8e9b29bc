/*
 * Hosts the age-choice fragment and returns the chosen age to the caller as an activity result.
 * createIntent encodes a missing age as -1, onCreate reads the same extras with the same defaults,
 * and onAgeChosen finishes with RESULT_OK.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.pelsatra.android.fragment.AgeChoiceFragment;
import cz.obrirel.lide.R;

public class AgeChoiceActivity extends BaseActivity implements AgeChoiceFragment.AgeChoiceListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment_container);

        getSupportActionBar().setSubtitle(R.string.title_choose_age);

        // After recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,
                            AgeChoiceFragment.instantiate(
                                    intent.getIntExtra("ageId", -1),
                                    intent.getBooleanExtra("applyFilter", true)))
                    .commit();
        }
    }

    public static Intent createIntent(Context context, Integer ageId, boolean applyFilter) {
        Intent intent = new Intent(context, AgeChoiceActivity.class);
        // A null age is stored as -1, the same default onCreate uses, so the fragment receives -1
        // when no age was given.
        intent.putExtra("ageId", ageId == null ? -1 : ageId);
        intent.putExtra("applyFilter", applyFilter);
        return intent;
    }

    @Override
    public void onAgeChosen(Integer ageId) {
        Intent intent = new Intent();
        // When no age is chosen, the result carries no ageId extra, so the caller's own default
        // applies when it reads one.
        if (ageId != null) {
            intent.putExtra("ageId", (int) ageId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_OK, intent);
        finish();
    }
}
