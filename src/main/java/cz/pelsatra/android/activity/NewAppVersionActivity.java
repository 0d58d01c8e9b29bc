/*
 * Blocks use of the app with a full-screen notice that the installed version is obsolete, reusing
 * the error layout. It hides the action bar, shows the error text and the retry button with new
 * text and margins, and turns the button into a link to the store page. Back presses are
 * swallowed, so the button is the only way forward.
 */
package cz.pelsatra.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.obrirel.lide.R;

public class NewAppVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error);

        getSupportActionBar().hide();

        // The error container is shown explicitly, and the retry button is made visible below.
        findViewById(R.id.error).setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.error_text);
        textView.setText(getString(R.string.error_obsolete_version));
        // Margins are changed on the view's existing layout params before the first layout pass,
        // so they take effect when the screen is drawn.
        LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        textViewLayoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.new_app_version_text_top_margin);
        textViewLayoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.new_app_version_text_bottom_margin);

        Button btn = (Button) findViewById(R.id.error_retry);
        btn.setText(R.string.btn_obsolete_version);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the market scheme to open the store page for cz.obrirel.lide.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.obrirel.lide")));
                } catch (ActivityNotFoundException e) {
                    // No app on this device handles the market scheme; stay on this screen.
                }
            }
        });
        btn.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.dog2);

        // Moves the bubble view up by a dimension-defined bottom margin inside its FrameLayout.
        View bubbleView = findViewById(R.id.bubble);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bubbleView.getLayoutParams();
        layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.new_app_version_bubble_margin);
    }

    /**
     * Overrides the base hook so this screen is not gated on accepted terms.
     */
    @Override
    protected boolean requireAcceptedTerms() {
        return false;
    }

    /**
     * Returns true outright instead of the base class's answer.
     */
    @Override
    protected boolean checkPlayServices() {
        return true;
    }

    /**
     * Left empty so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * No extras are needed; the screen's content is fixed.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, NewAppVersionActivity.class);
        return intent;
    }
}
