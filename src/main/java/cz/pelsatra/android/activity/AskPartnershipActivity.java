/*
 * Lets the user write a first message to another user and hands it back to the caller as a result.
 * IntentTool builds the launching intent with the target user ID. ResultIntentTool builds and
 * reads the result intent, which echoes that ID together with the typed text. The activity itself
 * keeps a remaining-characters counter up to date. On submit it copies the ID from its launching
 * intent into the result and finishes.
 */
package cz.pelsatra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.pelsatra.android.App;
import cz.pelsatra.android.ui.Find;
import cz.obrirel.lide.R;

public class AskPartnershipActivity extends AppCompatActivity {

    public static class IntentTool {

        public static Intent create(String userId) {
            // Built on the application context, so callers need no Context of their own to create
            // the launching intent.
            final Intent intent = new Intent(App.get(), AskPartnershipActivity.class);
            intent.putExtra("userId", userId);
            return intent;
        }

        public static String getUserId(Intent intent) {
            return intent.getStringExtra("userId");
        }
    }

    public static class ResultIntentTool {

        public static Intent create(String userId, String message) {
            final Intent intent = new Intent();
            intent.putExtra("message", message);
            intent.putExtra("userId", userId);
            return intent;
        }

        public static String getMessage(Intent intent) {
            return intent.getStringExtra("message");
        }

        public static String getUserId(Intent intent) {
            return intent.getStringExtra("userId");
        }
    }

    /**
     * Used only for the counter; the field itself is not limited here, so typing 520 characters
     * shows -20.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_partnership);
        getSupportActionBar().setTitle("Napište první zprávu");

        EditText message = Find.view(this, R.id.message);
        message.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onTextModified(s);
            }
        });

        // The watcher is attached before this setText, so the counter is filled in right away from
        // the default text.
        message.setText(R.string.default_request_message);
        // Puts the cursor after the default text so typing continues it.
        message.setSelection(message.getText().length());

        Find.view(this, R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
    }

    private void onTextModified(Editable s) {
        int remaining = MAX_MESSAGE_LENGTH - s.length();
        TextView remainingCharactersView = Find.view(this, R.id.remaining_characters);
        remainingCharactersView.setText(String.valueOf(remaining));
    }

    private void onSubmitClicked() {
        // The user ID is taken from the launching intent, so the result names the same user that
        // IntentTool.create was given.
        String userId = IntentTool.getUserId(getIntent());
        String message = Find.textView(this, R.id.message).getText().toString();

        final Intent intent = ResultIntentTool.create(userId, message);
        setResult(RESULT_OK, intent);
        finish();
    }
}
