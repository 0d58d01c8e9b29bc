/*
 * Shows one user's profile in a ProfileFragment, taking the user id from the last path segment of
 * the intent's data URI. createViewIntent builds such a URI, so an id "123" is read back as "123".
 * Opening a chat from the profile hands over to MainActivity.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cz.pelsatra.android.fragment.ProfileFragment;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

public class ProfileActivity extends BaseActivity implements ProfileFragment.Parent {

    public static final String TAG_USER_DETAIL = "USER_DETAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment_container);

        Uri data = getIntent().getData();
        // Missing data or an empty id fail here, before any fragment is created.
        Preconditions.checkNotNull(data, "intent without data");
        String userId = data.getLastPathSegment();

        Preconditions.checkState(!ValueUtils.isEmpty(userId), "userId not set in intent data Uri");

        // On first creation only, adds the fragment and logs the screen view once; on recreation,
        // the restored fragment is reused.
        if (savedInstanceState == null) {
            ProfileFragment fragment = ProfileFragment.newInstance(userId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, TAG_USER_DETAIL).commit();
            Utils.logEvent("zmenaScreeny", new String[]{"name", "Lid\u00e9 profil"});
        }
    }

    /**
     * Creates intent to view {@link ProfileActivity} for specified LIDE user.
     *
     * @param context Context
     * @param userId  Id of LIDE user
     * @return Created intent
     */
    public static Intent createViewIntent(Context context, String userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // The id becomes the URI's last path segment, which onCreate reads back.
        intent.setData(Uri.parse("content://cz.pelsatra.UserProfile/" + userId));
        return intent;
    }

    @Override
    public void openChatRoom(String userId) {
        startActivity(MainActivity.Intents.ChatRoom.create(userId));
        // Finishing removes this profile from the back stack, so leaving the chat does not return
        // here.
        finish();
    }
}
