/*
 * Shows the user's chat contacts in a list with four tabs: contacts, incoming requests, sent
 * requests and blocked contacts. On every resume, refresh connects to backend resources for the
 * configuration, the new-event counts, one contact list per mode and the empty-trash task. Each
 * callback stores its data in a field or in the contactLists map and calls updateUi, which does
 * nothing until the configuration has arrived. The selected mode chooses which list the adapter
 * reads. A trailing loading row and the scroll listener page in more items. Any load error
 * disconnects everything and shows an error overlay whose retry runs refresh again.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.ListResource;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.backend.resources.Task;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.ContactList;
import cz.pelsatra.android.domain.NewEvents;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Must be nested inside a ChatFragment, because onAttach casts the parent fragment to that type
 * and contact clicks are forwarded to it.
 */
public class ChatListFragment extends Fragment {

    /**
     * ListView requires view types in the range 0 to getViewTypeCount() - 1, so these two values
     * must stay 0 and 1.
     */
    private static final int ITEM_VIEW_TYPE_NORMAL = 0;
    private static final int ITEM_VIEW_TYPE_LOADING = 1;
    /**
     * Bundle key under which the selected tab survives recreation.
     */
    private static final String STATE_MODE = "mode";

    private Configuration configuration;
    private NewEvents newEvents;
    /**
     * A missing key and a null value both mean that mode's list is not loaded yet;
     * updateTabContent then shows the list loading overlay instead of the list.
     */
    private Map<ChatContactsMode, ContactList> contactLists;
    /**
     * Currently selected tab, read live by the adapter, the badges, the empty view and the options
     * menu.
     */
    private ChatContactsMode mode;

    // views
    private ListView listView;
    private ContactsAdapter adapter;
    private TextView emptyViewText;
    private Button emptyViewButton;

    private View tabButtonContacts;
    private View tabButtonContactRequests;
    private View tabButtonIncomingContactRequests;
    private View tabButtonBlockedContacts;

    // references to other fragments / activities
    private ChatFragment parentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = ChatContactsMode.CONTACTS;
        // Starts empty, so every tab shows as loading until its list arrives from the backend.
        contactLists = new HashMap<>();
        if (savedInstanceState != null) {
            // Overrides the CONTACTS default so a recreated fragment reopens on the same tab.
            mode = (ChatContactsMode) savedInstanceState.getSerializable(STATE_MODE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Menu creation reads contactLists, which onCreate has already initialised by this point.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here and cleared in onDetach, so contact clicks can reach the parent only while
        // this fragment is attached.
        parentFragment = (ChatFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_contacts, container, false);
        initTabButtons(view);
        initListView(view);
        // Both overlays start hidden; refresh shows the loading overlay once the fragment resumes.
        view.findViewById(R.id.error_overlay).setVisibility(View.GONE);
        view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        return view;
    }

    private void initListView(View view) {
        View emptyView = view.findViewById(R.id.empty_view);
        emptyViewText = (TextView) emptyView.findViewById(R.id.no_data_text);
        emptyViewButton = (Button) emptyView.findViewById(R.id.btn_no_data);
        emptyViewButton.setText(R.string.btn_no_data_chat);
        emptyViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showSearch();
            }
        });

        // The adapter holds no data of its own; it reads contactLists and mode on every call, so
        // updates only need notifyDataSetChanged or a reattach.
        adapter = new ContactsAdapter();
        listView = Find.view(view, R.id.contact_list);
        listView.setAdapter(adapter);
        // The empty view appears whenever the adapter count is 0, which happens for a loaded empty
        // list with nothing more to fetch.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The loading footer sits at index size(), so reading a contact there would go
                // past the end of the list.
                if (adapter.getItemViewType(position) == ITEM_VIEW_TYPE_LOADING) {
                    return;
                }
                // The footer is always last, so every other position is a direct index into the
                // current mode's list.
                final UserProfile contact = contactLists.get(mode).get(position);
                onContactClicked(contact);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    private void initTabButtons(View view) {
        tabButtonContacts = view.findViewById(R.id.btn_contacts);
        // View.findViewById also matches the view itself, so this lookup returns the same button
        // that was just found.
        tabButtonContacts.findViewById(R.id.btn_contacts).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onTabButtonClicked(ChatContactsMode.CONTACTS);
            }
        });

        tabButtonIncomingContactRequests = view.findViewById(R.id.btn_contact_incoming_requests);
        tabButtonIncomingContactRequests.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onTabButtonClicked(ChatContactsMode.INCOMING_CONTACT_REQUESTS);
            }
        });

        tabButtonContactRequests = view.findViewById(R.id.btn_contact_requests);
        tabButtonContactRequests.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onTabButtonClicked(ChatContactsMode.CONTACT_REQUESTS);
            }
        });

        tabButtonBlockedContacts = view.findViewById(R.id.btn_blocked_contacts);
        tabButtonBlockedContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onTabButtonClicked(ChatContactsMode.BLOCKED_CONTACTS);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the disconnect in onPause, so the fragment is subscribed to the backend only
        // while it is resumed.
        refresh();
    }

    private void refresh() {
        // Drops every connection this fragment holds before reconnecting, so a retry from the
        // error overlay does not register a second set of listeners.
        Backend.disconnect(this);
        // Stays visible until the configuration listener hides it; the other resources do not
        // touch this overlay.
        UiUtils.showLoadingOverlay(getView());

        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {

            @Override
            public void onData(Configuration data, boolean fresh) {
                configuration = data;
                // Only the configuration clears the full-screen overlay. Missing contact lists are
                // shown by the smaller list loading overlay instead.
                UiUtils.showNoOverlay(getView());
                updateUi();
            }

            @Override
            public void onError(DataManagerException e) {
                onLoadError(e);
            }
        }, this, getActivity());

        Backend.newEventsResource().connect(new SimpleBackendResource.Listener<NewEvents>() {

            @Override
            public void onData(NewEvents data, boolean fresh) {
                // Feeds only the tab badges; updateUi still waits for the configuration.
                newEvents = data;
                updateUi();
            }

            @Override
            public void onError(DataManagerException e) {
                onLoadError(e);
            }
        }, this, getActivity());

        // One connection per mode. The handler keys the result by the list's own mode, so the loop
        // variable is not captured.
        for (ChatContactsMode cm : ChatContactsMode.values()) {
            Backend.contactListResource(cm, getActivity()).connect(new ListResource.Listener<ContactList>() {

                @Override
                public void onLoadingMore() {
                }

                @Override
                public void onData(ContactList data) {
                    onContactListLoaded(data);
                }

                @Override
                public void onError(DataManagerException e) {
                    onLoadError(e);
                }
            }, this);
        }

        // Reports the outcome of an empty-trash run with a short toast; the menu item's running
        // state is rechecked separately in onCreateOptionsMenu.
        Backend.emptyTrashTask(getActivity()).connect(new Task.Listener<Boolean, Void>() {
            @Override
            public void onSuccess(Boolean result, Void param) {
                Toast.makeText(getActivity(), "Koš vysypán", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(DataManagerException exception, Void param) {
                Toast.makeText(getActivity(), "Nepovedlo se vysypat koš", Toast.LENGTH_SHORT).show();
            }
        }, this);
    }

    private void onLoadError(Exception e) {
        // An error from any single resource stops all of them. The retry runnable calls refresh,
        // which reconnects everything and shows the loading overlay again.
        Backend.disconnect(this);
        UiUtils.showErrorOverlay(getView(), e, new Runnable() {

            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops callbacks from updating views while the fragment is not in the foreground.
        Backend.disconnect(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab is saved; the lists and counts are fetched again by refresh on resume.
        outState.putSerializable(STATE_MODE, mode);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentFragment = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_list, menu);
        MenuItem emptyTrash = menu.findItem(R.id.empty_trash);
        // While the task runs, the item shows a progress title and is disabled so it cannot be
        // started twice.
        if (Backend.emptyTrashTask(getActivity()).isRunning()) {
            emptyTrash.setTitle("Vysypávám...");
            emptyTrash.setEnabled(false);
        } else {
            ContactList trash = contactLists.get(ChatContactsMode.BLOCKED_CONTACTS);
            // For example, on the blocked tab with 3 loaded blocked contacts the item is shown;
            // with the list not loaded (null) or empty, or on any other tab, it is hidden.
            boolean enabled = mode == ChatContactsMode.BLOCKED_CONTACTS && trash != null && trash.size() > 0;
            emptyTrash.setVisible(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Clears the cached data here and invalidates the backend copies, so the refresh below
            // fetches fresh data and every tab shows as loading meanwhile.
            newEvents = null;
            Backend.newEventsResource().invalidate();
            // Detaching the adapter makes updateTabContent reattach it, so the reloaded list
            // starts from the top.
            listView.setAdapter(null);
            for (ChatContactsMode cm : ChatContactsMode.values()) {
                contactLists.put(cm, null);
                Backend.contactListResource(cm, getActivity()).invalidate();
            }
            refresh();
        } else if (item.getItemId() == R.id.empty_trash) {
            // The task's parameter type is Void, so null is the only argument. Rebuilding the menu
            // afterwards picks up isRunning and disables the item.
            Backend.emptyTrashTask(getActivity()).start(null);
            getActivity().supportInvalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onTabButtonClicked(ChatContactsMode mode) {
        this.mode = mode;
        // The empty-trash item's visibility depends on the mode, so the menu is rebuilt on every
        // tab change.
        getActivity().supportInvalidateOptionsMenu();
        // Detaching the adapter makes updateTabContent reattach it, showing the new mode from the top.
        listView.setAdapter(null);
        updateUi();
    }

    private void onContactListLoaded(ContactList list) {
        // The same handler serves all modes, so the list's own mode decides which map entry it
        // replaces.
        contactLists.put(list.getMode(), list);
        updateUi();
        if (list.getMode() == ChatContactsMode.BLOCKED_CONTACTS) {
            // The blocked list's size decides whether empty-trash is visible, so the menu is
            // rebuilt when that list changes.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void onContactClicked(UserProfile contact) {
        parentFragment.showChatRoom(contact.getId());
    }

    private void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The total includes the loading footer. For example, first 15 + visible 6 == total 21
        // means the footer row is on screen.
        boolean atEnd = (firstVisibleItem + visibleItemCount) == totalItemCount;
        ContactList contactList = contactLists.get(mode);
        if (atEnd && contactList != null) {
            // Only asks for another page when the backend reported more items; a list that is not
            // loaded yet is ignored.
            if (contactLists.get(mode).isExistsMore()) {
                Backend.contactListResource(mode, getActivity()).loadMore();
            }
        }
    }

    private void updateUi() {
        // nothing is shown until the configuration is loaded
        if (configuration != null) {
            updateTabButtons();
            updateTabContent();
        }
    }

    private void updateTabButtons() {
        // The active tab's button is disabled, so tapping it again does nothing, and the other
        // three stay clickable.
        tabButtonContacts.setEnabled(mode != ChatContactsMode.CONTACTS);
        tabButtonContactRequests.setEnabled(mode != ChatContactsMode.CONTACT_REQUESTS);
        tabButtonIncomingContactRequests.setEnabled(mode != ChatContactsMode.INCOMING_CONTACT_REQUESTS);
        tabButtonBlockedContacts.setEnabled(mode != ChatContactsMode.BLOCKED_CONTACTS);
        updateBadges();
    }

    private void updateBadges() {
        TextView contactBadge = (TextView) getView().findViewById(R.id.badge_contacts);
        updateBadge(contactBadge, ChatContactsMode.CONTACTS);

        TextView incoming = (TextView) getView().findViewById(R.id.badge_contact_incoming_requests);
        updateBadge(incoming, ChatContactsMode.INCOMING_CONTACT_REQUESTS);

        TextView request = (TextView) getView().findViewById(R.id.badge_contact_requests);
        updateBadge(request, ChatContactsMode.CONTACT_REQUESTS);

        TextView block = (TextView) getView().findViewById(R.id.badge_blocked_contacts);
        updateBadge(block, ChatContactsMode.BLOCKED_CONTACTS);
    }

    private void updateBadge(TextView txtBadgeView, ChatContactsMode tab) {
        // Until new events arrive, the badges keep whatever the layout or the last update set.
        if (newEvents != null) {
            int count = newEvents.getConversationCount(tab);
            // A zero or negative count hides the badge completely instead of showing "0".
            if (count <= 0) {
                txtBadgeView.setVisibility(View.GONE);
            } else {
                txtBadgeView.setText(Integer.toString(count));
                txtBadgeView.setVisibility(View.VISIBLE);
                // The selected state lets the current tab's badge be styled differently from the
                // others.
                txtBadgeView.setSelected(tab == mode);
            }
        }
    }

    private void updateTabContent() {
        ContactList contactList = contactLists.get(mode);
        View listLoadingOverlay = getView().findViewById(R.id.list_loading_overlay);
        // Null means this mode has not loaded yet, because of the initial state, the refresh menu
        // item or a pending fetch.
        if (contactList == null) {
            listLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            listLoadingOverlay.setVisibility(View.GONE);
            // Setting the adapter again after a tab switch or the menu refresh cleared it shows
            // the current mode's data from the top. Other updates keep the scroll position.
            if (listView.getAdapter() != adapter) {
                listView.setAdapter(adapter);
            } else {
                // Same adapter instance still attached: refresh rows in place and keep the scroll
                // position.
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        // Only the contacts tab offers the button that opens search; the other tabs show
        // explanatory text only.
        if (mode == ChatContactsMode.CONTACTS) {
            emptyViewButton.setVisibility(View.VISIBLE);
            emptyViewText.setText(R.string.no_data_chat);
        } else {
            emptyViewButton.setVisibility(View.GONE);

            // Lets the sent-requests text match the user's sex; the other tabs do not use it.
            Sex.Id userSex = configuration.getUserSexSimplified();
            if (mode == ChatContactsMode.CONTACT_REQUESTS) {
                int textResId = R.string.no_data_chat_requests_woman;
                if (userSex != null) {
                    // WOMAN selects the woman variant, any other non-null value the man variant,
                    // and null falls back to the neutral text.
                    textResId = userSex == Sex.Id.WOMAN ? R.string.no_data_chat_requests_woman
                            : R.string.no_data_chat_requests_man;
                } else {
                    textResId = R.string.no_data_chat_requests;
                }
                emptyViewText.setText(textResId);
            } else if (mode == ChatContactsMode.INCOMING_CONTACT_REQUESTS) {
                emptyViewText.setText(R.string.no_data_chat_incoming_requests);
            } else if (mode == ChatContactsMode.BLOCKED_CONTACTS) {
                emptyViewText.setText(R.string.no_data_chat_blocked);
            }
        }
    }

    /**
     * Row count and rows come from contactLists.get(mode) at call time, so switching mode changes
     * the content without creating a new adapter.
     */
    private class ContactsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public ContactsAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // For example, 20 loaded contacts with more available give 21 rows, the last one being
            // the loading footer. A null list gives 0 rows.
            int count = 0;
            ContactList contactList = contactLists.get(mode);
            if (contactList != null) {
                count += contactList.size();
                if (contactList.isExistsMore()) {
                    ++count;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object; the click handler looks the contact up by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            int type = getItemViewType(position);
            switch (type) {
                case ITEM_VIEW_TYPE_NORMAL:
                    result = getNormalView(position, convertView, parent);
                    break;
                case ITEM_VIEW_TYPE_LOADING:
                    result = getLoadingView(position, convertView, parent);
                    break;
                default:
                    // getItemViewType returns only the two constants, so this branch is
                    // unreachable.
                    throw new AssertionError();
            }

            return result;
        }

        private View getLoadingView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The footer has no per-row content, so a recycled footer is returned unchanged.
                view = inflater.inflate(R.layout.item_loading, parent, false);
            }
            return view;
        }

        /**
         * Reached only for normal rows, which exist only when the current list is non-null.
         */
        public View getNormalView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_contact_item, parent, false);
            }
            final UserProfile contact = contactLists.get(mode).get(position);

            // profile photo
            ProfilePhotoView photoView = (ProfilePhotoView) convertView.findViewById(R.id.photo_profile);
            photoView.setProfilePhoto(contact, configuration);
            // Blocked contacts get a different photo mask so they stand out from the other tabs.
            if (mode == ChatContactsMode.BLOCKED_CONTACTS) {
                photoView.setMaskDrawable(R.drawable.contact_photo_blocked_mask);
            } else {
                photoView.setMaskDrawable(R.drawable.contact_photo_mask);
            }

            // online status
            View onlineStatus = convertView.findViewById(R.id.photo_profile_online_status);
            // Every field is set in both directions, because a recycled view may still carry
            // another contact's state.
            onlineStatus.setVisibility(contact.isOnline() ? View.VISIBLE : View.GONE);

            // nick name
            TextView nickNameView = (TextView) convertView.findViewById(R.id.nick_name);
            String nickName = contact.getNickName(configuration);
            // An empty or missing nick hides the view rather than leaving a blank line.
            if (ValueUtils.isEmpty(nickName)) {
                nickNameView.setVisibility(View.GONE);
            } else {
                nickNameView.setVisibility(View.VISIBLE);
                nickNameView.setText(nickName);
            }

            // message
            TextView messageView = (TextView) convertView.findViewById(R.id.message);
            TextView dateView = (TextView) convertView.findViewById(R.id.date);
            ChatMessage lastMessage = contact.getLastMessage();
            // With no last message, or a message with no text, both the message and the date views
            // are hidden.
            String msgText = lastMessage == null ? null : lastMessage.getText(getActivity());
            if (msgText == null) {
                messageView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                // The message text is HTML and is converted to plain text for the one-line
                // preview.
                messageView.setText(Utils.html2text(msgText));
                dateView.setText(Utils.renderDateTimeFriendly(getActivity(), new Date(
                        lastMessage.getTimeCreated())));
            }

            // balloon
            TextView textView = (TextView) convertView.findViewById(R.id.balloon_text);
            // Unread counts are shown only on the contacts and incoming-requests tabs.
            if (mode == ChatContactsMode.CONTACTS || mode == ChatContactsMode.INCOMING_CONTACT_REQUESTS) {
                if (contact.getNewMessagesCount() == null || contact.getNewMessagesCount() == 0) {
                    // INVISIBLE rather than GONE keeps the balloon's space, so row layouts line up
                    // whether or not a count is shown.
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    String str = contact.getNewMessagesCount().toString();
                    // Single digits are padded, so 7 becomes " 7 " and the balloon does not get
                    // narrower than for two digits; 12 stays "12".
                    if (str.length() == 1) {
                        str = " " + str + " ";
                    }
                    textView.setText(str);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            int count = getCount();
            // The map lookup runs only after the position test passes, which needs a count above 0
            // and so a loaded list. For example, with 20 contacts and more available the count is
            // 21 and position 20 is the footer.
            if (position == count - 1 && contactLists.get(mode).isExistsMore()) {
                return ITEM_VIEW_TYPE_LOADING;
            } else {
                return ITEM_VIEW_TYPE_NORMAL;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two row type constants above, or ListView could hand getView a
            // recycled view of the wrong kind.
            return 2;
        }
    }

    private enum LoadingState {
        LOADING, ERROR, LOADED;
    }
}
