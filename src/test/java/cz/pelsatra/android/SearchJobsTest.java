package cz.pelsatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.returnResult;
import static testsupport.AppDriver.started;
import static testsupport.AppDriver.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.evnorix.gallery.GalleryView;
import cz.evnorix.gallery.IGalleryItemView;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.lide.R;
import cz.pelsatra.android.activity.AgeChoiceActivity;
import cz.pelsatra.android.activity.AskPartnershipActivity;
import cz.pelsatra.android.activity.LocalityChoiceActivity;
import cz.pelsatra.android.activity.PhotoGalleryActivity;
import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.activity.SimpleInputActivity;
import cz.pelsatra.android.fragment.ProfileFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standins.Store;
import testsupport.AppDriver;
import testsupport.StandInServers;

/** Search, profiles with photos, favourites, chat requests, reports, the photo gallery. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @Rule public final AppDriver app = new AppDriver();

    private static Store store;
    /** Seeded here, so that no other test's data changes: me logs in; men[] are 26–35, found by the search. */
    private static Store.User me;
    private static final Store.User[] men = new Store.User[15];

    @BeforeClass
    public static void seed() {
        store = StandInServers.get().store;
        synchronized (store) {
            me = store.user("hledac", "hledac123", "Hledačka", Store.WOMAN);
            for (int i = 0; i < men.length; i++) {
                men[i] = store.user("muz" + i, "muz123", "Muž " + i, Store.MAN);
                men[i].ageId = 2;
            }
            for (Store.User u : new Store.User[] {me, men[0]}) {
                for (int i = 0; i < 7; i++) {
                    u.photo = store.addPhoto(u.id, store.photos.get(i).jpeg, "Fotka " + i);
                }
            }
            for (int i = 1; i < men.length; i++) {
                men[i].photo = store.addPhoto(men[i].id, store.photos.get(0).jpeg, null);
            }
            store.request(men[3].id, me.id, "Ahoj, pokecáme?", System.currentTimeMillis());
        }
    }

    @Test
    public void searchWithFilterLoadsMoreAndSwipesThroughProfiles() {
        app.start();
        int[] toggles = {R.id.btn_lesbian, R.id.btn_gay}; // the first age (18–25), the whole country: the seeded two of each
        for (int i = 0; i < toggles.length; i++) {
            app.find(toggles[i]).performClick();
            app.find(R.id.btn_search).performClick();
            ListView found = app.find(R.id.list);
            waitUntil(() -> found.getAdapter().getCount() == 1 && found.getChildCount() == 1);
            found.getChildAt(0).findViewById(R.id.profile1).performClick();
            AppDriver.idle();
            assertEquals(List.of(String.valueOf(1011 + 2 * i), String.valueOf(1012 + 2 * i)), profilesInPager(app.find(R.id.search_pager)));
        }
        app.find(R.id.btn_man).performClick();
        app.find(R.id.age).performClick();
        choose(AgeChoiceActivity.class, 1); // 26–35
        app.find(R.id.locality).performClick();
        choose(LocalityChoiceActivity.class, 0); // the whole country
        assertEquals("26–35", ((TextView) app.find(R.id.age)).getText().toString());

        app.find(R.id.btn_search).performClick();
        ListView list = app.find(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 6); // 15 profiles in rows of 3, then the loading row
        list.setSelection(5);
        waitUntil(() -> list.getAdapter().getItemViewType(5) == 0); // the other 2 came: 17 in 6 rows
        list.setSelection(0);
        AppDriver.idle();
        list.getChildAt(0).findViewById(R.id.profile2).performClick();
        AppDriver.idle();
        ViewPager pager = app.find(R.id.search_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of("1004", String.valueOf(men[0].id)), profilesInPager(pager)); // Petr, Tomáš, muz0, ...

        swipeToNextProfile(pager); // the pair moves on by one
        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of(String.valueOf(men[0].id), String.valueOf(men[1].id)), profilesInPager(pager));

        app.controller.recreate(); // the screen turns: the shown pair and the selection stay
        app.main = app.controller.get();
        AppDriver.idle();
        ViewPager turned = app.find(R.id.search_pager);
        assertEquals(2, turned.getCurrentItem());
        assertEquals(List.of(String.valueOf(men[0].id), String.valueOf(men[1].id)), profilesInPager(turned));
        swipeToNextProfile(turned);
        assertEquals(List.of(String.valueOf(men[1].id), String.valueOf(men[2].id)), profilesInPager(turned));
    }

    @Test
    public void profileShowsItsPhotosAndMoreAndTheInactiveAndMissingUsers() {
        app.start();
        ListView seen = openProfile(men[0]).findViewById(R.id.list);
        waitUntil(() -> seen.getAdapter().getCount() == 7);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // past the gallery's TTL: opened again, it reloads
        ProfileActivity profile = openProfile(men[0]);
        ListView list = profile.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 7); // the profile, 5 of 7 photos, the end row
        View end = list.getAdapter().getView(6, null, list);
        waitUntil(() -> { // more loads once the reload is in
            end.findViewById(R.id.load_more).performClick();
            return list.getAdapter().getCount() == 9;
        });
        assertEquals(View.GONE, end.findViewById(R.id.load_more_container).getVisibility());

        synchronized (store) {
            men[6].deleted = true;
        }
        ProfileActivity deleted = openProfile(men[6]);
        ListView deletedList = deleted.findViewById(R.id.list);
        waitUntil(() -> deletedList.getAdapter().getCount() == 1);
        View header = deletedList.getAdapter().getView(0, null, deletedList);
        assertEquals(deleted.getString(R.string.err_user_not_active),
                ((TextView) header.findViewById(cz.obrirel.auth.R.id.title)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.buttons_container).getVisibility());
        long later = System.currentTimeMillis() + 500; // the (empty) photos come too, and hide nothing
        waitUntil(() -> System.currentTimeMillis() > later);
        assertEquals(View.GONE, deleted.findViewById(R.id.error_overlay).getVisibility());

        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pelsatra.cz/detail/999999")));
        Activity missing = started(app.main, ProfileActivity.class);
        waitUntil(() -> missing.findViewById(R.id.error_overlay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void favouriteIsAddedAndRemoved() {
        app.start().logIn("hledac", "hledac123");
        ProfileActivity profile = openProfile(men[1]);
        View header = header(profile);
        String key = me.id + ":" + men[1].id;
        header.findViewById(R.id.button_left).performClick();
        waitUntil(() -> inStore(() -> store.favourites.contains(key)) && header.findViewById(R.id.button_left).isEnabled());
        assertEquals(profile.getString(R.string.btn_favourites_on), label(header, R.id.button_left_label));
        header.findViewById(R.id.button_left).performClick();
        waitUntil(() -> !inStore(() -> store.favourites.contains(key)) && header.findViewById(R.id.button_left).isEnabled());
        assertEquals(profile.getString(R.string.btn_favourites_off), label(header, R.id.button_left_label));
    }

    @Test
    public void askToChatWithAFirstMessageAndAcceptARequest() {
        app.start().logIn("hledac", "hledac123");
        ProfileActivity profile = openProfile(men[2]);
        header(profile).findViewById(R.id.button_right).performClick();
        AskPartnershipActivity ask = started(profile, AskPartnershipActivity.class);
        ((EditText) ask.findViewById(R.id.message)).setText("Ahoj, jak se máš?");
        ask.findViewById(R.id.submit).performClick();
        returnResult(profile, ask);
        waitUntil(() -> inStore(() -> store.pair(me.id, men[2].id) != null));
        synchronized (store) {
            Store.Event last = store.events.get(store.events.size() - 1);
            assertEquals("pair_requested", last.type);
            assertEquals("Ahoj, jak se máš?", last.text);
        }
        waitUntil(() -> profile.getString(R.string.btn_chat_waiting).equals(label(header(profile), R.id.button_right_label)));

        ProfileActivity asking = openProfile(men[3]);
        header(asking).findViewById(R.id.button_right).performClick();
        waitUntil(() -> inStore(() -> store.pair(me.id, men[3].id).accepted));
    }

    @Test
    public void reportProfileWithAComment() {
        app.start().logIn("hledac", "hledac123");
        ProfileActivity profile = openProfile(men[4]);
        ListView list = profile.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        TextView report = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.report_profile);
        report.performClick();
        SimpleInputActivity input = started(profile, SimpleInputActivity.class);
        ((EditText) input.findViewById(cz.obrirel.auth.R.id.text)).setText("Falešný profil");
        shadowOf(input).clickMenuItem(R.id.action_done);
        returnResult(profile, input);
        waitUntil(() -> "Falešný profil".equals(inStore(() -> men[4].reportedBy.get(me.id))));
        waitUntil(() -> report.getText().toString().equals(profile.getString(R.string.msg_profile_reported)));
        assertFalse(report.isEnabled());
    }

    @Test
    public void actionsAskForLoginAndAFailedRequestSaysSo() {
        app.start();
        ProfileActivity profile = openProfile(men[5]);
        header(profile).findViewById(R.id.button_left).performClick();
        assertNotNull(started(profile, SznAccountActivity.class));

        app.logIn("hledac", "hledac123");
        profile = openProfile(men[5]);
        synchronized (store) {
            men[5].deleted = true; // gone between showing the profile and asking
        }
        header(profile).findViewById(R.id.button_right).performClick();
        AskPartnershipActivity ask = started(profile, AskPartnershipActivity.class);
        ((EditText) ask.findViewById(R.id.message)).setText("Jsi tam?");
        ask.findViewById(R.id.submit).performClick();
        returnResult(profile, ask);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nepovedlo se požádat o povídání", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryOfMyPhotosSwipesLoadsMoreEditsAndDeletes() {
        app.start().logIn("hledac", "hledac123");
        ProfileActivity profile = openProfile(me);
        ListView list = profile.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 7);
        PhotoGalleryActivity gallery = openGallery(profile, list);
        GalleryView view = gallery.findViewById(R.id.gallery);
        waitUntil(() -> view.getChildCount() > 0);
        assertEquals(title(gallery, 1, "5+"), gallery.getSupportActionBar().getTitle());
        waitUntil(() -> shownItem(view).canZoom()); // the photo came from the media stand-in
        doubleTap(view);
        assertEquals(2f, shownItem(view).getScale(), 0.01f);
        doubleTap(view);
        assertEquals(1f, shownItem(view).getScale(), 0.01f);
        for (int i = 0; i < 5; i++) {
            swipeLeft(view); // the fifth swipe reaches the loader page, which loads the rest
        }
        waitUntil(() -> title(gallery, 5, "7").equals(gallery.getSupportActionBar().getTitle())); // back on the fifth
        swipeLeft(view);
        assertEquals(title(gallery, 6, "7"), gallery.getSupportActionBar().getTitle());
        Store.Photo sixth = inStore(() -> store.photos.stream().filter(p -> p.userId == me.id).skip(1).findFirst().get());

        shadowOf(gallery).clickMenuItem(R.id.action_comment);
        SimpleInputActivity input = started(gallery, SimpleInputActivity.class);
        EditText text = input.findViewById(cz.obrirel.auth.R.id.text);
        assertEquals(sixth.comment, text.getText().toString());
        text.setText("Na horách");
        shadowOf(input).clickMenuItem(R.id.action_done);
        returnResult(gallery, input);
        waitUntil(() -> "Na horách".equals(inStore(() -> sixth.comment)));

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        AppDriver.answerDialog(true);
        waitUntil(() -> inStore(() -> store.photo(sixth.id)) == null);
        waitUntil(() -> title(gallery, 6, "6").equals(gallery.getSupportActionBar().getTitle()));
        @SuppressWarnings("unchecked")
        ArrayList<PhotoGalleryActivity.Change> changes = (ArrayList<PhotoGalleryActivity.Change>)
                shadowOf(gallery).getResultIntent().getSerializableExtra("changes");
        assertEquals("comment", changes.get(0).action);
        assertEquals("delete", changes.get(1).action);
        assertEquals(sixth.id, changes.get(1).id);

        // Another's photos offer no editing.
        ProfileActivity other = openProfile(men[0]);
        ListView otherList = other.findViewById(R.id.list);
        waitUntil(() -> otherList.getAdapter().getCount() == 7);
        PhotoGalleryActivity others = openGallery(other, otherList);
        waitUntil(() -> ((GalleryView) others.findViewById(R.id.gallery)).getChildCount() > 0);
        assertNull(shadowOf(others).getOptionsMenu().findItem(R.id.action_delete));
    }

    /** Opens a profile through the deep link /detail/&lt;id&gt; that MainActivity takes. */
    private ProfileActivity openProfile(Store.User user) {
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pelsatra.cz/detail/" + user.id)));
        ProfileActivity profile = started(app.main, ProfileActivity.class);
        waitUntil(() -> profile.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        return profile;
    }

    /** Taps the first photo of the profile (clickable once its image load ends) and opens the gallery. */
    private static PhotoGalleryActivity openGallery(ProfileActivity profile, ListView list) {
        ViewGroup photo = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.photo);
        View image = photo.getChildAt(1); // after the progress bar
        waitUntil(image::hasOnClickListeners);
        image.performClick();
        return started(profile, PhotoGalleryActivity.class);
    }

    private static String title(Activity gallery, int photo, String of) {
        return "  " + gallery.getString(R.string.title_photo_gallery, photo, of);
    }

    private static View header(ProfileActivity profile) {
        ListView list = profile.findViewById(R.id.list);
        return list.getAdapter().getView(0, null, list);
    }

    private static String label(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /** Runs the chooser that the filter started, picks a row and hands the result back. */
    private void choose(Class<? extends Activity> type, int row) {
        Activity chooser = app.started(type);
        ListView list = chooser.findViewById(R.id.content);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        app.returnResult(chooser);
    }

    private static <T> T inStore(java.util.function.Supplier<T> read) {
        synchronized (store) {
            return read.get();
        }
    }

    /** The users of the profile pages that the search pager holds, in page order. */
    private static void swipeToNextProfile(ViewPager pager) {
        pager.setCurrentItem(3);
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll(); // as a drawing pass does while the page settles
        }
    }

    private List<String> profilesInPager(ViewPager pager) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment f : app.main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment && f.getView() != null) {
                pages.add(f);
            }
        }
        pages.sort(java.util.Comparator.comparingInt(f -> f.getView().getLeft()));
        List<String> ids = new ArrayList<>();
        for (Fragment f : pages) {
            ids.add(f.getArguments().getString("userId"));
        }
        return ids;
    }

    private static IGalleryItemView shownItem(GalleryView gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (gallery.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (IGalleryItemView) gallery.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger drag from right to left over more than a third of the width. */
    private static void swipeLeft(View view) {
        float x = view.getWidth() * 0.8f, to = view.getWidth() * 0.2f;
        touch(view, new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP},
                new float[] {x, (x + to) / 2, to, to}, new long[] {0, 100, 200, 300});
    }

    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        touch(view, new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP},
                new float[] {x, x, x, x}, new long[] {0, 50, 150, 200});
    }

    private static void touch(View view, int[] actions, float[] xs, long[] after) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + after[i], actions[i], xs[i], view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
