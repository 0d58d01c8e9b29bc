/*
 * Hosts the app's tabbed main screen and routes incoming intents to its tabs. initTabs builds five
 * action-bar tabs, each driven by a MyTabListener that adds, shows or hides that tab's fragment;
 * for tabs that need login, it falls back to the previous tab and asks for login instead. onResume
 * calls refresh, which loads the backend configuration to set the profile tab's photo and, when
 * the user is logged in, the chat badge; onPause disconnects again. Intents from onCreate, from
 * onResume's queue and from onNewIntent all pass through processIntent, which switches tabs or
 * opens a profile.
 */
package cz.pelsatra.android.activity;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.NewEvents;
import cz.pelsatra.android.fragment.CanNavigateBack;
import cz.pelsatra.android.fragment.ChatFragment;
import cz.pelsatra.android.fragment.DiscussionFragment;
import cz.pelsatra.android.fragment.FavouritesFragment;
import cz.pelsatra.android.fragment.MyPhotoStoryFragment;
import cz.pelsatra.android.fragment.SearchFragment;
import cz.pelsatra.android.gcm.PushNotificationService;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.ProfilePhotoProcessor;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.auth.SznAccountListener;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.SznLoginResultHelper;
import cz.obrirel.auth.SznUser;
import cz.obrirel.killswitch.Killswitch;
import cz.obrirel.lide.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements SznAccountListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab index that initTabs reads
     * back.
     */
    private static final String STATE_SELECTED_TAB = "selected-tab";
    /**
     * Fragment tags handed to each tab listener, which uses them to find a tab's existing fragment
     * when the activity is rebuilt.
     */
    private static final String TAG_SEARCH = Utils.generateTag();
    private static final String TAG_FAVOURITES = Utils.generateTag();
    private static final String TAG_MY_PHOTO_STORY = Utils.generateTag();
    private static final String TAG_CHAT = Utils.generateTag();
    private static final String TAG_DISCUSSION = Utils.generateTag();
    private Tab tabSearch;
    private Tab tabFavorites;
    private Tab tabMyPhotoStory;
    private Tab tabChat;
    private Tab tabDiscussion;
    /**
     * Fragment of the tab last selected successfully; MyTabListener sets it, and the show methods
     * check its type before calling into it.
     */
    private Fragment currentFragment;
    /**
     * True between onResume and onPause; onNewIntent uses it to decide whether to handle an intent
     * now or queue it.
     */
    private boolean resumed;
    /**
     * Tab most recently unselected, so a login-gated tab can fall back to it.
     */
    private Tab previousTab;
    /**
     * Intents received while paused; onResume handles them in arrival order and then clears the
     * list.
     */
    private List<Intent> processWhenResumed = new ArrayList<Intent>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Crash reporting starts before the layout and tabs are built, and the device's ANDROID_ID
        // serves as the user identifier in its reports.
        Fabric.with(this, new Crashlytics());
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Crashlytics.setUserIdentifier(deviceId);
        Killswitch.init(this, "lide");
        setContentView(R.layout.main);

        initTabs(state);
        // The launching intent is handled directly, without the resumed check that onNewIntent
        // applies.
        processIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Reloads the configuration on every resume, so the profile photo and chat badge are
        // refreshed each time the screen comes back.
        refresh();

        // Tells the push service that the main screen is visible and removes pending
        // notifications.
        PushNotificationService.setMainActivityResumed(true);
        PushNotificationService.clearNotifications();

        // Intents queued by onNewIntent are handled only now that tabs can be switched; the queue
        // is then emptied so none of them runs twice.
        for (Intent i : processWhenResumed) {
            processIntent(i);
        }

        processWhenResumed.clear();
    }

    private void refresh() {

        // Drops this activity's earlier backend connections before connecting again, as onPause
        // does.
        Backend.disconnect(this);

        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
            @Override
            public void onData(Configuration config, boolean firstResult) {
                onConfigurationLoaded(config, firstResult);
            }

            // Configuration errors are ignored, and the tabs keep the icons set in createTabView.
            @Override
            public void onError(DataManagerException exception) {
            }
        }, this, this);

    }

    /**
     * Runs for each configuration delivery. It updates the profile tab icon and, only for a
     * logged-in user, starts listening for new events to drive the chat badge and tags crash
     * reports with the account email.
     */
    private void onConfigurationLoaded(Configuration config, boolean firstResult) {
        updateProfilePhoto(config);
        if (AuthUtils.isLoggedIn()) {
            Backend.newEventsResource().connect(new SimpleBackendResource.Listener<NewEvents>() {
                @Override
                public void onData(NewEvents newEvents, boolean firstResult) {
                    updateChatBadge(newEvents.getConversationCount());
                }

                // Event errors are ignored, and the badge keeps its last state.
                @Override
                public void onError(DataManagerException exception) {
                }
            }, this, this);

            SznUser acc = App.get().getAccount();
            if (acc != null) {
                Crashlytics.setUserEmail(acc.getEmail());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login helper receives the result only when the returned intent carries extras.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                SznLoginResultHelper.handleResult(requestCode, resultCode, data, this);
            }
        }
        // Hides the soft keyboard for the focused view, if any, before the base class handles the
        // result.
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Counterpart of refresh in onResume: backend work bound to this activity is disconnected,
        // and the push service is told the main screen is no longer visible.
        Backend.disconnect(this);
        PushNotificationService.setMainActivityResumed(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the position index of the selected tab, which initTabs reads back after
        // recreation.
        state.putInt(STATE_SELECTED_TAB, getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Initialize tabs.
     *
     * @param state Saved state passed to onCreate().
     */
    private void initTabs(Bundle state) {
        // Tabs are added in the order search, favourites, my photo story, chat, discussion, so
        // index 0 is search; only the three middle tabs require login.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        tabSearch = addTab(SearchFragment.class, TAG_SEARCH,
                R.string.action_search,
                R.drawable.action_search, false);
        tabFavorites = addTab(FavouritesFragment.class, TAG_FAVOURITES,
                R.string.action_favorites, R.drawable.action_favourites, true);
        tabMyPhotoStory = addTab(MyPhotoStoryFragment.class,
                TAG_MY_PHOTO_STORY,
                R.string.my_profile,
                R.drawable.action_profile, true);
        tabChat = addTab(ChatFragment.class, TAG_CHAT, R.string.action_chat,
                R.drawable.action_chat, true);
        tabDiscussion = addTab(DiscussionFragment.class, TAG_DISCUSSION,
                R.string.action_discussion,
                R.drawable.action_discussion, false);

        // A fresh start selects index 0, a tab that needs no login. After recreation the saved
        // index is selected again, which runs that tab's listener.
        if (state == null) {
            actionBar.setSelectedNavigationItem(0);
        } else {
            int selected = state.getInt(STATE_SELECTED_TAB);
            actionBar.setSelectedNavigationItem(selected);
        }
    }

    /**
     * Builds one tab with a custom header view and a MyTabListener. The tab is returned so the
     * fields keep it for later selectTab calls and for the badge and photo updates.
     */
    private Tab addTab(Class<? extends Fragment> cls, String tag, int text, int icon, boolean loginRequired) {
        ActionBar sa = getSupportActionBar();

        Tab tab = sa.newTab();
        View tabView = createTabView(icon, text);
        TabListener tabListener = new MyTabListener(this, cls, tag, loginRequired);
        tab.setCustomView(tabView);
        tab.setTabListener(tabListener);
        sa.addTab(tab);
        return tab;
    }

    private View createTabView(int icon, int text) {
        // The inflated header holds the icon, the text and a balloon_text view that
        // updateChatBadge uses as the chat badge. On the profile tab, updateProfilePhoto replaces
        // the icon with the user's photo.
        View view = getLayoutInflater().inflate(R.layout.tab_header, null, false);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageDrawable(App.get().getResources().getDrawable(icon));

        return view;
    }

    /**
     * Clears any home/up button and title that the previous tab's fragment set; called after each
     * successful tab switch.
     */
    private void resetActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle(R.string.app_name);
    }

    /**
     * Writes the count onto the chat tab's badge: 5 shows "5" and 150 shows ">99", while null or 0
     * hides the badge entirely.
     */
    private void updateChatBadge(Integer newMessagesCount) {
        TextView textView = (TextView) tabChat.getCustomView().findViewById(R.id.balloon_text);
        if (newMessagesCount != null && newMessagesCount > 0) {
            String s = newMessagesCount > 99 ? ">99" : newMessagesCount.toString();
            textView.setVisibility(View.VISIBLE);
            textView.setText(s);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Without a user in the configuration the URL stays null, and the loader shows the default
     * profile icon, which is also used while loading and on failure. With a user, the photo URL is
     * requested at the tab icon's pixel size.
     */
    private void updateProfilePhoto(Configuration config) {
        ImageView imageView = (ImageView) tabMyPhotoStory.getCustomView().findViewById(R.id.icon);
        String photoUrl = null;
        if (config.getUser() != null) {
            photoUrl = config.getBallPhotoUrl(config.getUser().getPhoto(), getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_tab_icon_size));
        }
        ImageLoader.getInstance()
                .displayImage(
                        photoUrl,
                        imageView,
                        Utils.getDefaultDisplayImageOptionsBuilder()
                                .showImageForEmptyUri(R.drawable.action_profile)
                                .showImageOnFail(R.drawable.action_profile)
                                .showImageOnLoading(R.drawable.action_profile)
                                .preProcessor(
                                        new ProfilePhotoProcessor(this, 0))
                                .build());
    }

    /**
     * Selecting the tab runs its listener at once, but the listener's fragment transaction is only
     * committed; executing pending transactions attaches the fragment before it is called. If the
     * chat tab is blocked by login, currentFragment stays on another tab and the call is skipped.
     */
    public void showChatList() {
        getSupportActionBar().selectTab(tabChat);
        getSupportFragmentManager().executePendingTransactions();
        if (currentFragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) currentFragment;
            chatFragment.showChatList();
        }

    }

    /**
     * Follows the same path as showChatList, then opens the conversation with the given user.
     */
    public void showChatRoom(String userId) {
        getSupportActionBar().selectTab(tabChat);
        getSupportFragmentManager().executePendingTransactions();
        if (currentFragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) currentFragment;
            chatFragment.showChatRoom(userId);
        }
    }

    /**
     * Posted to the UI thread so callers on other threads can use it; does nothing until initTabs
     * has created the tab.
     */
    public void showMyProfile() {
        if (tabMyPhotoStory != null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    getSupportActionBar().selectTab(tabMyPhotoStory);
                    getSupportFragmentManager().executePendingTransactions();
                    if (currentFragment instanceof MyPhotoStoryFragment) {
                        MyPhotoStoryFragment fragment = (MyPhotoStoryFragment) currentFragment;
                        fragment.showMyProfile();
                    }
                }
            });
        }
    }

    /**
     * Only switches tabs; no call into the fragment follows.
     */
    public void showDiscussions() {
        getSupportActionBar().selectTab(tabDiscussion);
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showSearch() {
        getSupportActionBar().selectTab(tabSearch);
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's intent so that getIntent returns the latest one; while paused,
        // the intent waits in processWhenResumed until onResume.
        setIntent(intent);
        if (resumed) {
            processIntent(intent);
        } else {
            processWhenResumed.add(intent);
        }
    }

    private void processIntent(Intent intent) {
        Uri data = intent.getData();
        String action = intent.getAction();
        // Intents without an action are ignored. A link whose host ends in "pelsatra.cz" with the path
        // exactly detail/<id> opens that profile; for example, /detail/123 opens user "123".
        if (action != null) {
            if (action.equals(Intents.ChatRoom.ACTION)) {
                // The user id comes from the "userId" extra set by Intents.ChatRoom.create.
                showChatRoom(Intents.ChatRoom.getUserId(intent));
            } else if (action.equals(Intents.ChatList.ACTION)) {
                showChatList();
            } else if (data != null && data.getHost().endsWith("pelsatra.cz")) {
                List<String> segments = data.getPathSegments();
                if (segments.size() == 2 && segments.get(0).equals("detail")) {
                    startActivity(ProfileActivity.createViewIntent(this, segments.get(1)));
                }
            }
        }
    }

    /**
     * Adds, shows, hides, attaches or detaches the fragment of a tab.
     */
    private static class TabListener implements ActionBar.TabListener {

        /**
         * Each listener owns one tab's fragment, which it creates on the tab's first selection and
         * reuses afterwards.
         */
        private final FragmentActivity activity;
        private final Class<? extends Fragment> cls;
        private final String tag;
        private Fragment fragment;

        public TabListener(FragmentActivity activity,
                           Class<? extends Fragment> cls, String tag) {
            this.activity = activity;
            this.tag = tag;
            this.cls = cls;

            // After recreation the fragment manager may already hold this tab's fragment under the
            // tag. The fragment is reused and hidden (or detached, for MyPhotoStoryFragment), so
            // it appears only once its own tab is selected.
            fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && !fragment.isDetached()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                if (fragment.getClass().equals(MyPhotoStoryFragment.class)) {
                    ft.detach(fragment);
                } else {
                    ft.hide(fragment);
                }
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {

            // Check if the fragment is already initialized
            if (fragment == null) {
                // If not, instantiate and add it to the activity
                fragment = Fragment.instantiate(activity, cls.getName(), null);
                // Added to the activity's content area under the tag, which is what the
                // constructor looks up after recreation.
                ft.add(android.R.id.content, fragment, tag);
            } else {
                // If it exists, attach or show it
                if (fragment.getClass().equals(MyPhotoStoryFragment.class)) {
                    // Only MyPhotoStoryFragment is attached and detached, which rebuilds its view
                    // each time it is shown; every other tab's fragment is shown and hidden and
                    // keeps its view.
                    ft.attach(fragment);
                } else {
                    ft.show(fragment);
                }
            }
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            // The keyboard is hidden before the fragment is hidden or detached; a tab that was
            // never selected has no fragment, and nothing is done.
            if (fragment != null) {
                if (fragment.getView() != null) {
                    UiUtils.hideKeyboard(fragment.getView());
                }
                if (fragment.getClass().equals(MyPhotoStoryFragment.class)) {
                    ft.detach(fragment);
                } else {
                    ft.hide(fragment);
                }
            }
        }

        /**
         * Lets MyTabListener read the fragment after the base selection logic has created it.
         */
        public Fragment getFragment() {
            return fragment;
        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Extends TabListener with a login gate, previousTab tracking, an action-bar reset after each
     * switch, and back navigation when a tab is tapped again.
     */
    private class MyTabListener extends TabListener {

        private final boolean loginRequired;

        public MyTabListener(FragmentActivity activity,
                             Class<? extends Fragment> cls, String tag, boolean loginRequired) {
            super(activity, cls, tag);
            this.loginRequired = loginRequired;
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // For a login-gated tab with no login, the fragment is not added and currentFragment
            // is unchanged. After this callback returns, the previous tab is selected again and
            // the login screen is shown; the reselection is posted rather than done inside the
            // ongoing tab change.
            if (loginRequired == true && AuthUtils.isLoggedIn() == false) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        getSupportActionBar().selectTab(previousTab);
                        AuthUtils.showLoginIfNeeded(MainActivity.this);
                    }
                });
            } else {
                super.onTabSelected(tab, ft);
                currentFragment = getFragment();
                resetActionBar();
            }
            // The options menu is rebuilt after every selection attempt, posted in the same way.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            });
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            super.onTabUnselected(tab, ft);
            // Because a tab is unselected before the next one is selected, previousTab holds the
            // tab being left when a gated tab's onTabSelected runs.
            previousTab = tab;
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
            super.onTabReselected(tab, ft);
            // Tapping the tab that is already selected asks its fragment to step back within
            // itself, but only if the fragment supports this and is resumed.
            if (getFragment() instanceof CanNavigateBack
                    && getFragment().isResumed()) {
                ((CanNavigateBack) getFragment()).navigateBackIfPossible();
            }
        }
    }

    /**
     * Helper methods for creating intents.
     */
    public static class Intents {

        /**
         * Its action matches neither action that processIntent checks, and the intent carries no
         * data, so processIntent leaves the tabs as they are.
         */
        public static class Normal {

            private static final String ACTION = "ACTION_NORMAL";

            public static Intent create() {
                Intent intent = new Intent(App.get(), MainActivity.class);
                intent.setAction(ACTION);
                return intent;
            }
        }

        public static class ChatList {

            private static final String ACTION = "ACTION_CHAT_LIST";

            public static Intent create() {
                Intent intent = new Intent(App.get(), MainActivity.class);
                intent.setAction(ACTION);
                return intent;
            }
        }

        public static class ChatRoom {

            private static final String ACTION = "ACTION_CHAT_ROOM";

            public static Intent create(String userId) {
                Intent intent = new Intent(App.get(), MainActivity.class);
                intent.setAction(ACTION);
                // Stores the user id under the same "userId" key that getUserId reads.
                intent.putExtra("userId", userId);
                return intent;
            }

            private static String getUserId(Intent intent) {
                return intent.getStringExtra("userId");
            }
        }

    }

    /**
     * Cancelling the login flow leaves the screen unchanged.
     */
    @Override
    public void onCancel() {
    }

    /**
     * A null user is ignored. If AccountManager holds a password for the account, login completes
     * through AuthUtils; otherwise the account's sign-in is started for "lide".
     */
    @Override
    public void onAccountLoggedIn(SznUser sznUser) {
        if (sznUser != null) {
            AccountManager am = AccountManager.get(this);
            String passwd = am.getPassword(sznUser.getAccount());
            if (passwd != null) {
                AuthUtils.onLoggedIn(sznUser, this);
            } else {
                SznAuthorizationUtils.logInAccount(this, sznUser.getAccount(), "lide");
            }
        }
    }
}
