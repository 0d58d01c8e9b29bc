/*
 * Shows a one-to-one chat with the user whose id arrives in the fragment arguments. It loads the
 * signed-in user's configuration first, then the contact's profile and the message pages in
 * parallel. refresh attaches listeners to Backend resources and tasks keyed by this fragment, and
 * onPause and onLoadError drop them with Backend.disconnect. The bottom area switches between the
 * text input, a relation notice with an optional action button, and a loading indicator, depending
 * on the profile and on whether any relation task is running. While the chat is shown, a web
 * socket listener and a new-events listener keep it marked as read.
 */
package cz.pelsatra.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.App;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.ChatMessagesResource;
import cz.pelsatra.android.backend.resources.MarkChatAsReadTask;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.backend.resources.Task;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.ChatMessages;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.NewEvents;
import cz.pelsatra.android.domain.PartnershipState;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.Date;

public class ChatRoomFragment extends BaseFragment implements WebSocketManager.Listener {

    /**
     * Key for the contact's id in the arguments bundle, read back in onCreate.
     */
    private static final String ARG_USER_ID = "userId";

    /**
     * View type ids returned by getItemViewType; they must stay within 0..2 because
     * getViewTypeCount returns 3.
     */
    private static int ITEM_VIEW_TYPE_FROM_ME = 0;
    private static int ITEM_VIEW_TYPE_TO_ME = 1;
    private static int ITEM_VIEW_TYPE_LOADING = 2;

    /**
     * Storing the id in the arguments lets it survive fragment re-creation, since onCreate reads
     * it from there.
     */
    public static ChatRoomFragment newInstance(String userId) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    private MessagesAdapter adapter;
    private String userId;
    /**
     * Signed-in user's id, set only when the configuration arrives initialized; together with
     * userId it keys the messages resource.
     */
    private String myUserId;
    private Configuration configuration;
    /**
     * Contact profile; null until loaded and reset on a load error, and updateInfo and the menu
     * treat null as still loading.
     */
    private UserProfile profile;
    /**
     * Current message set; null before the first load, which keeps getCount at zero so the adapter
     * never reads configuration too early.
     */
    private ChatMessages messages;
    private ListView listView;
    /**
     * True between onPossiblyShown and onPossiblyHidden; it guards both methods against
     * registering or unregistering twice.
     */
    private boolean shown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString(ARG_USER_ID);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListView();
        initChatInput();
        initSendButton();
        // This runs before any data arrives, so with a null profile only the loading indicator is
        // shown.
        updateInfo();
    }

    private void initListView() {
        listView = (ListView) Find.view(getView(), R.id.messages);
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        adapter = new MessagesAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    UiUtils.hideKeyboard(getView());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // reaching the top loads the next page of older messages
                if (firstVisibleItem == 0 && messages != null && messages.hasMore()) {
                    Backend.chatMessagesResource(myUserId, userId).loadPrevious();
                }
            }
        });
        // AdapterView refuses a click listener; a tap on a row hides the keyboard instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UiUtils.hideKeyboard(getView());
            }
        });
    }

    private void initChatInput() {
        EditText chatInput = (EditText) Find.view(getView(), R.id.chat_input);
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getView().findViewById(R.id.send).setEnabled(s.length() > 0);
            }
        });
        // Setting the same text again fires afterTextChanged, so the send button starts disabled
        // for an empty field and enabled if text was restored.
        chatInput.setText(chatInput.getText());
    }

    private void initSendButton() {
        getView().findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
    }

    private void refresh() {
        // Drops every listener this fragment holds before reconnecting, so repeated refreshes from
        // onResume or the retry button don't stack duplicate callbacks.
        Backend.disconnect(this);
        UiUtils.showLoadingOverlay(getView());

        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
            @Override
            public void onData(Configuration newConfiguration, boolean initialized) {
                // Only initialized data is used, and myUserId must be set before
                // onConfigurationLoaded builds the messages resource key.
                if (initialized) {
                    configuration = newConfiguration;
                    myUserId = newConfiguration.getUser().getId();
                    onConfigurationLoaded();
                }
            }

            @Override
            public void onError(DataManagerException ex) {
                onLoadError(ex);
            }
        }, this, getActivity());

        // One listener shared by the three relation tasks: a false result or an error shows a
        // toast and calls updateInfo to redraw the bottom area.
        Task.Listener<Boolean, Void> trashListener = new Task.Listener<Boolean, Void>() {
            @Override
            public void onSuccess(Boolean aBoolean, Void aVoid) {
                if (!aBoolean) {
                    showError();
                }
            }

            @Override
            public void onError(DataManagerException ex, Void aVoid) {
                showError();
            }

            private void showError() {
                Toast.makeText(getActivity(), "Nepovedlo se", Toast.LENGTH_SHORT).show();
                updateInfo();
            }
        };
        // Connecting on every refresh reattaches this listener after Backend.disconnect removed
        // it.
        Backend.addToTrashTask(userId).connect(trashListener, this);
        Backend.removeFromTrashTask(userId).connect(trashListener, this);
        Backend.acceptPartnershipTask(userId).connect(trashListener, this);
    }

    private void onConfigurationLoaded() {
        Backend.chatContactResource(userId).connect(new SimpleBackendResource.Listener<UserProfile>() {
            @Override
            public void onData(UserProfile newProfile, boolean initialized) {
                // The loading overlay is removed only when both profile and messages are present;
                // each listener checks the other's field, so whichever arrives second clears it.
                if (messages != null) {
                    UiUtils.showNoOverlay(getView());
                }
                profile = newProfile;
                updateInfo();
                adapter.notifyDataSetChanged();
                // Rebuilds the options menu, whose items depend on the profile.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onError(DataManagerException ex) {
                onLoadError(ex);
            }
        }, this, getActivity());

        Backend.chatMessagesResource(myUserId, userId).connect(new ChatMessagesResource.Listener() {
            @Override
            public void onLoaded(ChatMessages newMessages) {
                if (profile != null) {
                    UiUtils.showNoOverlay(getView());
                }
                onMessagesLoaded(newMessages);
            }

            @Override
            public void onError(DataManagerException ex) {
                onLoadError(ex);
            }
        }, this);
    }

    private void updateInfo() {

        // Admins get no bottom area. A loaded profile with no relation task running gets the chat
        // input or a notice. Anything else gets the loading indicator, so a just-started relation
        // task shows loading in place of the buttons.
        if (profile != null && profile.isAdmin()) {
            setBottomVisibility(false, false, false);
        } else if (profile != null
                && !Backend.removeFromTrashTask(userId).isRunning()
                && !Backend.acceptPartnershipTask(userId).isRunning()
                && !Backend.addToTrashTask(userId).isRunning()) {
            UserRelation hisRelation = profile.getHisRelation();
            UserRelation myRelation = profile.getMyRelation();

            // The chat input appears only when my side is PAIRED and neither side has trashed the
            // other; for example, PAIRED with the contact having trashed me falls through to the
            // notice about his refusal.
            if (myRelation.getPartnershipState() != null && myRelation.getPartnershipState()
                    .equals(PartnershipState.PAIRED) && !myRelation.isTrashed() && !hisRelation.isTrashed()) {
                setBottomVisibility(true, false, false);
            } else {
                setBottomVisibility(false, true, false);
                // My own trash state is checked first, so when both sides trashed each other the
                // notice offers to undo mine.
                if (myRelation.isTrashed()) {
                    setBottomInfo("S tímto uživatelem si nechcete povídat", "Chci si povídat",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Calling updateInfo right after start lets the running-task
                                    // check above replace the button with the loading indicator.
                                    Backend.removeFromTrashTask(userId).start(null);
                                    updateInfo();
                                }
                            });
                } else if (hisRelation.isTrashed()) {
                    setBottomInfo("Tento uživatel si s Vámi nechce povídat", null, null);
                } else if (myRelation.getPartnershipState() != null && myRelation.getPartnershipState()
                        .equals(PartnershipState.INCOMING_REQUEST)) {
                    String title = profile.getNickName() + " si s tebou chce povídat";
                    setBottomInfo(title, "Přijmout žádost", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Backend.acceptPartnershipTask(userId).start(null);
                            updateInfo();
                        }
                    });
                } else if (myRelation.getPartnershipState() != null && myRelation.getPartnershipState()
                        .equals(PartnershipState.REQUESTED)) {
                    setBottomInfo("Žádost odeslána", null, null);
                }
            }
        } else {
            setBottomVisibility(false, false, true);
        }
    }

    /**
     * Each flag maps to VISIBLE or GONE, so callers pass exactly the set of containers to show.
     */
    private void setBottomVisibility(boolean chatInput, boolean info, boolean loading) {
        View view = getView();
        view.findViewById(R.id.chat_input_container).setVisibility(chatInput ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.info_container).setVisibility(info ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void setBottomInfo(String info, String buttonText, View.OnClickListener buttonListener) {
        TextView infoTextView = (TextView) Find.view(getView(), cz.obrirel.auth.R.id.info);
        infoTextView.setText(info);

        Button button = (Button) Find.view(getView(), R.id.info_button);
        // A null button text hides the button; notices with no action use this.
        if (buttonText == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
            button.setOnClickListener(buttonListener);
        }
    }

    private void onMessagesLoaded(ChatMessages newMessages) {

        boolean mustScrollToBottom;
        // Decides whether the new data grew at the bottom or at the top. With no previous list, or
        // at most one message, it always scrolls down. Otherwise a changed last-message text means
        // a new message arrived, and an unchanged one means older messages were prepended.
        if (messages == null || messages.size() <= 1) {
            mustScrollToBottom = true;
        } else {
            mustScrollToBottom = !messages.get(messages.size() - 1).getText()
                    .equals(newMessages.get(newMessages.size() - 1).getText());
        }

        if (mustScrollToBottom) {
            // ALWAYS_SCROLL makes the list jump to the end on the following data change; the
            // posted runnable turns it off afterwards, so later page loads keep their position.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messages = newMessages;
            adapter.notifyDataSetChanged();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
            });
        } else {
            // older messages were prepended; keep the currently visible item in place
            int i = listView.getLastVisiblePosition() + (newMessages.size() - messages.size());
            // If the loading row vanished because no older pages remain, every position shifts up
            // by one. Example: last visible position 12 and sizes growing from 20 to 40 give 32,
            // or 31 when hasMore became false.
            if (messages.hasMore() && !newMessages.hasMore()) {
                i--;
            }
            // idx is first the child index of the last visible row, then that row's top pixel
            // offset, or 0 if no such child is laid out.
            int idx = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
            View v = listView.getChildAt(idx);
            idx = v == null ? 0 : listView.getChildAt(idx).getTop();

            messages = newMessages;
            adapter.notifyDataSetChanged();
            // Selecting the shifted position at the same offset keeps the same message in place on
            // screen after the insert.
            listView.setSelectionFromTop(i, idx);

        }
    }

    private void onLoadError(Exception ex) {
        // Clearing both fields makes the adapter empty, and on retry the overlay checks start
        // over.
        Backend.disconnect(this);
        profile = null;
        messages = null;
        UiUtils.showErrorOverlay(getView(), ex, new Runnable() {
            @Override
            public void run() {
                // Cycling through hidden and shown is needed because shown would otherwise still
                // be true, making onPossiblyShown a no-op that skips registering the listeners
                // again.
                boolean wasShown = shown;
                onPossiblyHidden();
                refresh();
                if (wasShown) {
                    onPossiblyShown();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads everything on each resume, then starts read tracking.
        refresh();
        onPossiblyShown();

    }

    public void onPossiblyShown() {
        if (!shown) {
            shown = true;
            // Marks the chat read each time it becomes visible.
            Utils.startAsyncTask(new MarkChatAsReadTask(userId), new Void[0]);
            WebSocketManager.instance.addListener(this);
            Backend.newEventsResource().connect(new SimpleBackendResource.Listener<NewEvents>() {
                @Override
                public void onData(NewEvents newEvents, boolean initialized) {
                    // Removes this contact from the pending events and writes them back only when
                    // remove reports an entry was present, so unchanged data isn't written back.
                    if (newEvents.remove(userId)) {
                        Backend.newEventsResource().setData(newEvents);
                    }
                }

                @Override
                public void onError(DataManagerException ex) {
                }
            }, this, getActivity());
        }
    }

    public void onPossiblyHidden() {
        if (shown) {
            shown = false;
            // Reverses the registrations made in onPossiblyShown.
            WebSocketManager.instance.removeListener(this);
            Backend.newEventsResource().disconnect(this);
        }
    }

    @Override
    public void onConnectedOrDisconnected() {
    }

    @Override
    public void onMessage(ChatMessage message) {
        // A message from this contact arriving while the chat is shown marks it read again;
        // messages for other chats are ignored.
        if (message.getUserId().equals(userId)) {
            Utils.startAsyncTask(new MarkChatAsReadTask(userId), new Void[0]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPossiblyHidden();
        // Drops the remaining Backend listeners so no callbacks reach this fragment while paused;
        // onResume reconnects through refresh.
        Backend.disconnect(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UiUtils.hideKeyboard(getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_room, menu);

        // The menu is rebuilt through supportInvalidateOptionsMenu after the profile loads and
        // after trashing; until the profile loads, both items stay hidden.
        boolean canShowProfile = profile != null && !profile.isAdmin();
        menu.findItem(R.id.show_profile).setVisible(canShowProfile);

        boolean canAddToTrash = (profile != null && !profile.isAdmin())
                && !profile.getMyRelation().isTrashed()
                && !Backend.addToTrashTask(userId).isRunning();
        menu.findItem(R.id.trash).setVisible(canAddToTrash);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.trash) {
            // Starts trashing, then redraws the bottom area and the menu so the trash item hides.
            Backend.addToTrashTask(userId).start(null);
            updateInfo();
            getActivity().supportInvalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.show_profile) {
            startActivity(ProfileActivity.createViewIntent(getActivity(), userId));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onSendClicked() {
        EditText chatInput = (EditText) Find.view(getView(), R.id.chat_input);
        // Sends through the messages resource keyed the same way as the loaded chat; clearing the
        // input afterwards disables send through the text watcher.
        Backend.chatMessagesResource(myUserId, userId).sendMessage(chatInput.getText().toString());
        chatInput.setText("");
    }

    /**
     * Renders the messages in list order, plus a loading row at the top while older pages remain.
     * It reads the fragment's messages, profile and configuration fields directly, so
     * notifyDataSetChanged must follow any change to them.
     */
    private class MessagesAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(ChatRoomFragment.this.getActivity());

        @Override
        public int getCount() {
            // Example: 20 messages with more pages give 21 rows, row 0 being the loading item.
            return messages == null ? 0 : (messages.hasMore() ? messages.size() + 1 : messages.size());
        }

        @Override
        public Object getItem(int position) {
            // Rows are read through getMessage instead, which maps positions past the loading row.
            return null;
        }

        private ChatMessage getMessage(int position) {
            int idx = position;
            // the first row is the loading item while older messages remain
            if (messages.hasMore()) {
                // Example: with the loading row present, row 5 maps to message 4.
                idx -= 1;
            }
            return messages.get(idx);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View view;
            if (type == ITEM_VIEW_TYPE_LOADING) {
                view = getLoadingView(position, convertView, parent);
            } else {
                view = getMessageView(position, convertView, parent);
            }

            return view;
        }

        private View getMessageView(int position, View convertView, ViewGroup parent) {
            final ChatMessage message = getMessage(position);
            boolean isFromMe = getItemViewType(position) == ITEM_VIEW_TYPE_FROM_ME;

            // A recycled view always matches the row's layout because getItemViewType gives
            // from-me, to-me and loading rows separate types.
            if (convertView == null) {
                int layoutId = isFromMe ? R.layout.chat_message_from_me : R.layout.chat_message_to_me;
                convertView = inflater.inflate(layoutId, parent, false);
            }

            setUpDate(convertView, message);
            setUpMessage(convertView, message);
            setUpProfilePhoto(convertView, isFromMe);
            return convertView;

        }

        private void setUpDate(View view, ChatMessage chatMessage) {
            String time = "odesílám...";

            // A null creation time leaves the fixed placeholder text in place of a formatted time.
            if (chatMessage.getTimeCreated() != null) {
                time = Utils.renderDateTimeFriendly(new Date(chatMessage.getTimeCreated()), true);
            }

            Find.textView(view, R.id.date).setText(time);
        }

        private void setUpMessage(View view, ChatMessage chatMessage) {
            TextView messageTextView = (TextView) Find.view(view, R.id.message);
            // The text is rendered as HTML, so markup in a message changes its formatting.
            messageTextView.setText(Html.fromHtml(chatMessage.getText(App.get())));
            messageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.hideKeyboard(ChatRoomFragment.this.getView());
                }
            });
        }

        private void setUpProfilePhoto(View view, final boolean fromMe) {
            ProfilePhotoView photo = (ProfilePhotoView) Find.view(view, R.id.photo);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = fromMe ? ChatRoomFragment.this.configuration.getUser().getId() : ChatRoomFragment.this.userId;
                    // My own photo opens my profile through MainActivity; the contact's photo
                    // opens ProfileActivity for userId.
                    if (fromMe) {
                        ((MainActivity) getActivity()).showMyProfile();
                    } else {
                        startActivity(ProfileActivity.createViewIntent(getActivity(), userId));
                    }
                }
            });
            // Photos are set only once the profile is loaded; my own messages use the
            // configuration's user.
            if (profile != null) {
                photo.setProfilePhoto(fromMe ? configuration.getUser() : profile, configuration);
            }
        }

        private View getLoadingView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_loading, parent, false);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover all three type constants.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // The loading row exists only at position 0 and only while older pages remain.
            if (position == 0 && messages.hasMore()) {
                return ITEM_VIEW_TYPE_LOADING;
            }

            Configuration configuration = ChatRoomFragment.this.configuration;
            String myId = configuration.getUser().getId();

            String targetId = getMessage(position).getTargetUserId();
            // A message targeted at me is shown as received; any other message, including one with
            // a null target, is shown as sent by me.
            if (targetId != null && targetId.equals(myId)) {
                return ITEM_VIEW_TYPE_TO_ME;
            } else {
                return ITEM_VIEW_TYPE_FROM_ME;
            }
        }
    }

}
