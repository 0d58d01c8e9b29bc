/*
 * Shows the name and description of a discussion, taken from its argument bundle. The name also
 * becomes the action bar title, and the up arrow is passed to the parent fragment's back handling.
 * Each start fills both labels again and logs a screen-change event.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

public class DiscussionDetailFragment extends BaseFragment {
    
    
    /**
     * Stay null if the argument keys are absent, and the labels are then set to null.
     */
    private String mDiscussionName = null;
    private String mDiscussionDesc = null;

    private TextView mLblName;
    private TextView mLblInfo;
    
    private AppCompatActivity mActivity;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity, because onViewCreated uses its support action
        // bar.
        mActivity = (AppCompatActivity) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        Bundle args = getArguments();
                
        // These keys must match the ones DiscussionFragment.showDiscussionDetail writes into the
        // arguments.
        mDiscussionName = args.getString("discussion_name");
        mDiscussionDesc = args.getString("discussion_desc");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.discussion_detail, container, false);
        assert v != null;
        
        mLblInfo = (TextView) v.findViewById(R.id.lbl_discussion_info);
        mLblName = (TextView) v.findViewById(R.id.lbl_discussion_name);
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar ab = mActivity.getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(mDiscussionName);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ((BackPressInterceptor)getParentFragment()).onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // The labels are filled on every start rather than once in onViewCreated, so they always
        // show the current argument values.
        showInfo();
        
        // The event name is followed by an array of alternating keys and values.
        Utils.logEvent("zmenaScreeny", new String[]{"name", "Diskuze detail"});
    }
    
    private void showInfo() {
        mLblName.setText(mDiscussionName);
        mLblInfo.setText(mDiscussionDesc);
    }
}
