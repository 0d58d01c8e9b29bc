/*
 * Hosts a status picker fragment and returns the chosen status id to the caller. On the way in,
 * the id travels as a primitive long extra, with -1 standing for no status. On the way out, a null
 * choice simply leaves the extra out.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.pelsatra.android.fragment.StatusChoiceFragment;
import cz.obrirel.lide.R;

public class StatusChoiceActivity extends BaseActivity implements StatusChoiceFragment.StatusChoiceListener {
    public static Intent createIntent(Context context, Long statusId) {
        Intent intent = new Intent(context, StatusChoiceActivity.class);
        intent.putExtra("statusId", statusId == null ? -1L : statusId.longValue());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment_container);
        getSupportActionBar().setSubtitle(R.string.lbl_status);

        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, StatusChoiceFragment.instantiate(intent.getLongExtra("statusId", -1L))).commit();
        }
    }

    @Override
    public void onStatusChosen(Long statusId) {
        Intent intent = new Intent();
        if (statusId != null) {
            intent.putExtra("statusId", statusId.longValue());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_OK, intent);
        finish();
    }
}
