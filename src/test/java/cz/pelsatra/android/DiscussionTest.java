package cz.pelsatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.lide.R;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.DiscussionCategory;
import cz.pelsatra.android.domain.DiscussionContrib;
import cz.pelsatra.android.fragment.DiscussionAddFragment;
import cz.pelsatra.android.fragment.DiscussionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Store;
import testsupport.AppDriver;
import testsupport.StandInServers;

/** The Discussion tab's list, search, contributions, writing, watching and creating, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
    private static Store store;

    @Rule
    public final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startStandIns() {
        store = StandInServers.get().store;
    }

    @Test
    public void browseByCategorySearchAndPullForMore() {
        List<Store.Discussion> added = new ArrayList<>();
        synchronized (store) {
            for (int i = 0; i < 16; i++) {
                added.add(store.addDiscussion(category("Pokec"), user("karel"), "Pokec další " + i, "Navíc"));
            }
        }
        try {
            open(app.start());
            pickCategory("Volný čas");
            assertEquals(stored(d -> d.categoryId == category("Volný čas")), names());
            app.controller.recreate(); // the screen turns: the restored list keeps the picked category
            app.main = app.controller.get();
            open(app);
            assertEquals(stored(d -> d.categoryId == category("Volný čas")), names());
            search("téma 2");
            assertEquals(stored(d -> d.categoryId == category("Volný čas") && d.name.contains("téma 2")), names());
            pickCategory("Pokec");
            List<String> pokec = stored(d -> d.categoryId == category("Pokec"));
            assertEquals(pokec.subList(0, 15), names());
            assertEquals(Mode.PULL_FROM_END, ptr(R.id.lst_discussions).getMode());
            AppDriver.pull(ptr(R.id.lst_discussions), -1);
            AppDriver.waitUntil(() -> names().size() == pokec.size());
            assertEquals(pokec, names());
            assertEquals(Mode.DISABLED, ptr(R.id.lst_discussions).getMode());

            DiscussionFragment tab = (DiscussionFragment) screen().getParentFragment();
            tab.showDiscussionList(category("Vztahy"), "Vztahy"); // a category given from outside the list
            AppDriver.idle();
            AppDriver.waitUntil(() -> screen().getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
            assertEquals(stored(d -> d.categoryId == category("Vztahy")), names());
        } finally {
            synchronized (store) {
                store.discussions.removeAll(added);
            }
        }
    }

    @Test
    public void readContribsRepliesMineOnlyAndInfo() {
        int petr = user("petr");
        Store.Discussion d, other;
        synchronized (store) {
            other = store.addDiscussion(category("Vztahy"), user("eva"), "Druhé čtení", "Jiné");
            store.addContribution(other, null, user("eva"), "Jediné vlákno", System.currentTimeMillis());
            d = store.addDiscussion(category("Vztahy"), user("jana"), "Čtení", "Jak číst diskuzi");
            long t = System.currentTimeMillis();
            store.addContribution(d, null, petr, "Nejstarší", t);
            for (int i = 1; i <= 11; i++) {
                Store.Contribution c = store.addContribution(d, null, user(i % 2 == 0 ? "jana" : "eva"), "Vlákno " + i, t += 1000);
                if (i == 11) {
                    store.addContribution(d, c, petr, "Odpověď", t += 1000);
                }
            }
        }
        open(app.start().logIn("petr", "petr123"));
        openDiscussion("Druhé čtení");
        assertEquals(Arrays.asList("Jediné vlákno"), contents());
        app.main.onBackPressed();
        openDiscussion("Čtení");
        assertEquals("Čtení", app.main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Vlákno 2", "Vlákno 3", "Vlákno 4", "Vlákno 5", "Vlákno 6", "Vlákno 7", "Vlákno 8", "Vlákno 9",
                "Vlákno 10", "Vlákno 11"), contents());
        assertEquals(Mode.PULL_FROM_START, ptr(R.id.lst_contribs).getMode());

        View thread = row(9);
        assertEquals(View.GONE, thread.findViewById(R.id.btn_answer).getVisibility());
        thread.findViewById(R.id.btn_answers).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("Odpověď"), contents());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_delete).getVisibility());
        app.main.onBackPressed();
        assertEquals(10, contents().size());

        AppDriver.pull(ptr(R.id.lst_contribs), 1);
        AppDriver.waitUntil(() -> contents().size() == 12);
        assertEquals(Arrays.asList("Nejstarší", "Vlákno 1"), contents().subList(0, 2));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(Mode.DISABLED, ptr(R.id.lst_contribs).getMode());

        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_my_contribs);
        AppDriver.waitUntil(() -> contents().size() == 2);
        assertEquals(Arrays.asList("Nejstarší", "Vlákno 11"), contents());
        assertEquals(app.main.getString(R.string.msg_discussion_my_contribs), ShadowToast.getTextOfLatestToast());

        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_info);
        AppDriver.idle();
        assertEquals("Čtení", text(R.id.lbl_discussion_name));
        assertEquals("Jak číst diskuzi", text(R.id.lbl_discussion_info));
    }

    @Test
    public void writeAnswerDeleteAndReport() {
        int jana = user("jana"), eva = user("eva");
        Store.Discussion d;
        synchronized (store) {
            d = store.addDiscussion(category("Pokec"), jana, "Psaní", "Pište");
            store.addContribution(d, null, jana, "Začínám", System.currentTimeMillis());
        }
        open(app.start().logIn("eva", "eva123"));
        openDiscussion("Psaní");
        send("Ahoj všem");
        AppDriver.waitUntil(() -> contents().size() == 2);
        Store.Contribution mine = contribution(d, "Ahoj všem");
        assertEquals(eva, mine.userId);
        assertEquals(-1, mine.parentId);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btn_delete).getVisibility());

        row(0).findViewById(R.id.btn_answer).performClick();
        assertEquals("Jana: ", text(R.id.txt_message));
        send("Jana: souhlas");
        AppDriver.waitUntil(() -> row(0).findViewById(R.id.btn_answers).getVisibility() == View.VISIBLE);
        Store.Contribution answer = contribution(d, "Jana: souhlas");
        assertEquals(contribution(d, "Začínám").id, answer.parentId);
        assertEquals(String.valueOf(jana), answer.parentUserId);
        row(0).findViewById(R.id.btn_answers).performClick();
        AppDriver.idle();
        for (String reply : new String[] {"Přidám rozinky", "A skořici"}) { // each sent from the thread goes into it
            send(reply);
            AppDriver.waitUntil(() -> contents().contains(reply));
            assertEquals(answer.parentId, contribution(d, reply).parentId);
        }
        app.main.onBackPressed();

        row(1).findViewById(R.id.btn_delete).performClick();
        AppDriver.answerDialog(true);
        AppDriver.waitUntil(() -> mine.deleted);
        AppDriver.waitUntil(() -> app.main.getString(R.string.msg_contrib_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(1).findViewById(R.id.lout_actions).getVisibility());

        row(0).findViewById(R.id.btn_report).performClick();
        AppDriver.answerDialog(true);
        AppDriver.waitUntil(() -> contribution(d, "Začínám").reportedBy.contains(eva));
        AppDriver.waitUntil(() -> app.main.getString(R.string.msg_contrib_reported).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void watchAndUnwatch() {
        int marie = user("marie");
        open(app.start().logIn("marie", "marie123"));
        Store.Discussion d = stored(names().get(0));
        openDiscussion(d.name);
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_favourite);
        AppDriver.waitUntil(() -> d.fans.contains(marie));
        AppDriver.waitUntil(() -> app.main.getString(R.string.msg_discussion_watched).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_favourite);
        AppDriver.waitUntil(() -> !d.fans.contains(marie));
        AppDriver.waitUntil(() -> app.main.getString(R.string.msg_discussion_not_watched).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createDiscussionsLandInTheirContribs() {
        open(app.start().logIn("tomas", "tomas123"));
        for (String cat : new String[] {"Vztahy", "Pokec"}) {
            shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
            AppDriver.waitUntil(() -> app.find(R.id.spn_category) != null && ((Spinner) app.find(R.id.spn_category)).getCount() > 1);
            pick(app.find(R.id.spn_category), cat);
            ((TextView) app.find(R.id.txt_discussion_name)).setText("Nové " + cat);
            ((TextView) app.find(R.id.txt_discussion_desc)).setText("Založil Tomáš");
            shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
            AppDriver.waitUntil(() -> app.find(R.id.lst_contribs) != null && ("Nové " + cat).equals(app.main.getSupportActionBar().getTitle()));
            Store.Discussion d = stored("Nové " + cat);
            assertEquals(category(cat), d.categoryId);
            assertEquals(user("tomas"), d.userId);
            assertEquals("Založil Tomáš", d.description);
            app.main.onBackPressed();
            AppDriver.waitUntil(() -> app.find(R.id.lst_discussions) != null);
        }
    }

    @Test
    public void loggedOutActionsAskForLoginAndEmptyTextIsRefused() {
        open(app.start());
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
        assertLoginAsked();
        openDiscussion(names().get(0));
        app.find(R.id.btn_send).performClick();
        AppDriver.idle();
        assertEquals(app.main.getString(R.string.err_contrib_no_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        send("Bez přihlášení");
        assertLoginAsked();
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_favourite);
        assertLoginAsked();
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_my_contribs);
        assertLoginAsked();
        synchronized (store) {
            assertTrue(store.contributions.stream().noneMatch(c -> c.content.equals("Bez přihlášení")));
        }
    }

    @Test
    public void refusedDiscussionAndVanishedDiscussionShowErrors() {
        Store.Discussion gone;
        synchronized (store) {
            gone = store.addDiscussion(category("Pokec"), user("jana"), "Zmizí", "Brzy smazána");
        }
        open(app.start().logIn("karel", "karel123"));
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
        AppDriver.waitUntil(() -> app.find(R.id.spn_category) != null && ((Spinner) app.find(R.id.spn_category)).getCount() > 1);
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
        assertEquals(app.main.getString(R.string.select_category), ShadowToast.getTextOfLatestToast());
        assertEquals(DiscussionAddFragment.RED, ((TextView) app.find(R.id.txt_discussion_name)).getCurrentHintTextColor());
        int count = stored(d -> true).size();
        pick(app.find(R.id.spn_category), "Pokec");
        ((TextView) app.find(R.id.txt_discussion_name)).setText("   ");
        ((TextView) app.find(R.id.txt_discussion_desc)).setText("Jen mezery v názvu");
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_add);
        AppDriver.waitUntil(() -> app.main.getString(R.string.error_add_discussion_profile_not_valid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(count, stored(d -> true).size());
        app.main.onBackPressed();

        AppDriver.waitUntil(() -> app.find(R.id.lst_discussions) != null && names().contains("Zmizí"));
        synchronized (store) {
            store.discussions.remove(gone);
        }
        openDiscussion("Zmizí");
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.error_overlay).getVisibility());
    }

    private void assertLoginAsked() {
        AppDriver.idle();
        assertEquals(SznAccountActivity.class.getName(), shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the Discussion tab and waits for its list. */
    private void open(AppDriver driver) {
        driver.selectTab(4);
        AppDriver.waitUntil(() -> app.find(R.id.lst_discussions) != null && !names().isEmpty()
                && screen().getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    private Fragment screen() {
        for (Fragment f : app.main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscussionFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.fragment_container);
            }
        }
        return null;
    }

    private PullToRefreshListView ptr(int id) {
        return screen().getView().findViewById(id);
    }

    private Adapter items(int id) {
        return ((HeaderViewListAdapter) ptr(id).getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items(R.id.lst_discussions).getCount(); i++) {
            names.add(((Discussion) items(R.id.lst_discussions).getItem(i)).getName());
        }
        return names;
    }

    private List<String> contents() {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < items(R.id.lst_contribs).getCount(); i++) {
            contents.add(((DiscussionContrib) items(R.id.lst_contribs).getItem(i)).getContent());
        }
        return contents;
    }

    private View row(int i) {
        ListView list = ptr(R.id.lst_contribs).getRefreshableView();
        return items(R.id.lst_contribs).getView(i, null, list);
    }

    private void pickCategory(String name) {
        pick(first(ptr(R.id.lst_discussions), Spinner.class), name);
        AppDriver.waitUntil(() -> screen().getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    private static void pick(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((DiscussionCategory) spinner.getItemAtPosition(i)).getName().equals(name)) {
                spinner.setSelection(i);
            }
        }
        AppDriver.idle();
    }

    private void search(String phrase) {
        View decor = app.main.getWindow().getDecorView();
        decor.findViewById(R.id.mnu_discussion_search).performClick();
        AppDriver.idle();
        first(decor, SearchView.class).setQuery(phrase, true);
        AppDriver.waitUntil(() -> screen().getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    private void openDiscussion(String name) {
        ListView list = ptr(R.id.lst_discussions).getRefreshableView();
        int i = names().indexOf(name);
        list.performItemClick(null, i + list.getHeaderViewsCount(), i);
        AppDriver.waitUntil(() -> app.find(R.id.lst_contribs) != null
                && screen().getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    private void send(String message) {
        TextView text = app.find(R.id.txt_message);
        text.setText(message);
        app.find(R.id.btn_send).performClick();
        AppDriver.idle();
    }

    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Names of the stored discussions that match, in the order the backend lists them (latest activity first). */
    private static List<String> stored(Predicate<Store.Discussion> which) {
        List<String> names = new ArrayList<>();
        synchronized (store) {
            store.discussions.stream().filter(which).sorted((a, b) -> a.lastActivity != b.lastActivity
                    ? Long.compare(b.lastActivity, a.lastActivity) : b.id - a.id).forEach(d -> names.add(d.name));
        }
        return names;
    }

    private static Store.Discussion stored(String name) {
        synchronized (store) {
            return store.discussions.stream().filter(d -> d.name.equals(name)).findFirst().get();
        }
    }

    private static Store.Contribution contribution(Store.Discussion d, String content) {
        synchronized (store) {
            return store.contributions.stream().filter(c -> c.discussionId == d.id && c.content.equals(content)).findFirst().get();
        }
    }

    private static int category(String name) {
        synchronized (store) {
            return store.categories.stream().filter(c -> c.name.equals(name)).findFirst().get().id;
        }
    }

    private static int user(String login) {
        return store.userByLogin(login).id;
    }
}
