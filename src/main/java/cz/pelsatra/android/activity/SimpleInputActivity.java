/*
 * Lets the user edit one piece of text and returns it to the calling activity as a result. A
 * caller builds the launch intent with createIntent, which can carry initial text, an action bar
 * title, an opaque Serializable tag and a length cap. onCreate applies these values. Choosing the
 * done action returns the edited text and the same tag under the same keys, so the caller can
 * match the answer to its request.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import cz.obrirel.lide.R;

import java.io.Serializable;

public class SimpleInputActivity extends BaseActivity {
    public static final String ARG_TEXT = "text";
    public static final String ARG_TAG = "tag";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MAX_TEXT_LENGTH = "maxTextLength";
    private EditText editText;
    /**
     * Opaque value from the launch intent, sent back unchanged in the result; null when the caller
     * passed none.
     */
    private Serializable tag;

    /**
     * A null text, title or tag is left out of the intent, but the length cap is always stored; a
     * cap of zero or below means no limit is applied.
     */
    public static Intent createIntent(Context context, String text, String title, Serializable tag, int maxTextLength) {
        Intent intent = new Intent(context, SimpleInputActivity.class);
        if (title != null) {
            intent.putExtra(ARG_TITLE, title);
        }
        if (text != null) {
            intent.putExtra(ARG_TEXT, text);
        }
        if (tag != null) {
            intent.putExtra(ARG_TAG, tag);
        }
        intent.putExtra(ARG_MAX_TEXT_LENGTH, maxTextLength);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_input);

        editText = (EditText) findViewById(cz.obrirel.auth.R.id.text);
        editText.requestFocus();
        // Together with the focus request above, this opens the soft keyboard as soon as the
        // screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Intent intent = getIntent();

        if (intent.hasExtra(ARG_TITLE)) {
            getSupportActionBar().setTitle(intent.getStringExtra(ARG_TITLE));
        }

        if (intent.hasExtra(ARG_TAG)) {
            tag = intent.getSerializableExtra(ARG_TAG);
        }

        int maxTextLength = intent.getIntExtra(ARG_MAX_TEXT_LENGTH, 0);
        if (maxTextLength > 0) {
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxTextLength)});
        }

        // The initial text is set only on first creation; after recreation the EditText restores
        // its own saved content, so what the user typed is kept rather than overwritten.
        if (intent.hasExtra(ARG_TEXT) && savedInstanceState == null) {
            String text = intent.getStringExtra(ARG_TEXT);
            editText.setText(text);
            editText.setSelection(text.length()); // Move to end of text
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_gallery_comment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Intent data = new Intent();
            // The result always holds the text key, even for an empty string, unlike the launch
            // intent where text is optional.
            data.putExtra(ARG_TEXT, editText.getText().toString());
            if (tag != null) {
                data.putExtra(ARG_TAG, tag);
            }
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
