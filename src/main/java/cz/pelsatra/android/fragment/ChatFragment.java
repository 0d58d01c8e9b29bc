package cz.pelsatra.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for chat list and chat room, as they are fragments nested in this one.
 */
public class ChatFragment extends Fragment implements BackPressInterceptor, CanNavigateBack {

    /**
     * Chat review fragment - list of chats is reviewed, related to user that logged in
     */
    public static final String FRAGMENT_TAG_CHAT_LIST = Utils.generateTag();
    /**
     * Chat review fragment - room is displayed for user to chat, related to chat in chat list
     */
    public static final String FRAGMENT_TAG_ROOM = Utils.generateTag();
    /**
     * Queue of actions that will be run in resume, when they cannot be run right away.
     */
    private List<Runnable> runWhenResumed = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle state) {

        // add chat list

        if (state == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.chat_content, new ChatListFragment(), FRAGMENT_TAG_CHAT_LIST);
            ft.commit();
        }

        View rvCats = li.inflate(R.layout.chat, container, false);

        return rvCats;
    }

    @Override
    public void onResume() {
        super.onResume();

        // run methods from queue

        for (Runnable r : runWhenResumed) {
            r.run();
        }
        runWhenResumed.clear();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only if a room was popped. Otherwise the back press is left to the caller.
        return getChildFragmentManager().popBackStackImmediate();
    }

    /**
     * Fragment hidden and call {@link ChatRoomFragment#onPossiblyHidden()}, so fragment can react to that.
     *
     * @param hidden true - hide, false - show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        FragmentManager fm = getChildFragmentManager();
        // Null when no room is open, and then nothing is notified.
        ChatRoomFragment chatRoom = (ChatRoomFragment) fm.findFragmentByTag(FRAGMENT_TAG_ROOM);
        if (chatRoom != null) {
            if (hidden) {
                chatRoom.onPossiblyHidden();
            } else {
                chatRoom.onPossiblyShown();
            }
        }
    }

    /**
     * Show list of chats
     */
    public void showChatList() {
        runNowOrWhenResumed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getChildFragmentManager();
                // The list is the base and never on the back stack. One entry means a room is
                // open. With zero entries this does nothing.
                if (fm.getBackStackEntryCount() == 1) {
                    // pop chat room from back stack to go back to chat list
                    fm.popBackStack();
                }
            }
        });
    }

    /**
     * Go to chat room with the given user
     *
     * @param userId id of the user to chat with
     */
    public void showChatRoom(final String userId) {
        runNowOrWhenResumed(new Runnable() {
            @Override
            public void run() {

                // create new chat room fragment

                Fragment chatRoom = ChatRoomFragment.newInstance(userId);

                // put fragment into child fragment manager

                FragmentManager fm = getChildFragmentManager();
                // Clears whatever is on the stack, so after this transaction it holds exactly one
                // entry, the new room.
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop all back stack entries
                } else if (fm.getBackStackEntryCount() == 1) {
                    fm.popBackStack(); // just pop current chat room
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.chat_content, chatRoom, FRAGMENT_TAG_ROOM);
                // Back then pops the room and restores the list.
                fragmentTransaction.addToBackStack(null); // room is placed on top of the stack
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Run runnable in <code>onResume()</code> if we are not able to run for some reason, or
     * run it now, if we can.
     */
    private void runNowOrWhenResumed(Runnable runnable) {
        // Committing a fragment transaction after the state is saved throws IllegalStateException,
        // so navigation waits for onResume.
        if (isResumed()) {
            runnable.run();
        } else {
            runWhenResumed.add(runnable);
        }
    }

    @Override
    public void navigateBackIfPossible() {
        FragmentManager fm = getChildFragmentManager();
        // Returns quietly without effect when no room is open.
        fm.popBackStackImmediate();
    }
}
