package cz.pelsatra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.obrirel.lide.R;
import cz.pelsatra.android.activity.AgeChoiceActivity;
import cz.pelsatra.android.activity.DeletedUserActivity;
import cz.pelsatra.android.activity.LocalityChoiceActivity;
import cz.pelsatra.android.activity.PhotoGalleryActivity;
import cz.pelsatra.android.activity.ProfileActivity;
import cz.pelsatra.android.activity.StatusChoiceActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.fragment.CameraFragment;
import cz.pelsatra.android.fragment.DiscussionContribsFragment;
import cz.pelsatra.android.fragment.FavouritesFragment;
import cz.pelsatra.android.fragment.MyPhotoStoryFragment;
import cz.pelsatra.android.fragment.MyProfileEditFragment;
import cz.pelsatra.android.fragment.MyProfileFragment;
import cz.pelsatra.android.fragment.PhotoUploadFragment;
import cz.pelsatra.android.ui.CameraPreview;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.Store;
import testsupport.AppDriver;
import testsupport.StandInServers;

/** The Favourites tab, my photo story (camera, upload), my profile (edit, delete), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {
    private static final int JANA = 1001, PETR = 1002, KAREL = 1006;
    private static Store store;
    private static Store.User karel;
    private static Store.Photo karelsPhoto;

    @Rule
    public final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startStandIns() {
        store = StandInServers.get().store;
        karel = store.user(String.valueOf(KAREL));
        karelsPhoto = karel.photo;
    }

    /** Karel, whom these tests change, and the photos they add, back as seeded. */
    @After
    public void restoreStore() {
        synchronized (store) {
            store.photos.removeIf(p -> p.id > karelsPhoto.id && (p.userId == KAREL || p.comment != null && p.comment.startsWith("Nová")));
            store.favourites.remove(JANA + ":" + 9999);
            store.favourites.add(JANA + ":" + PETR);
            store.discussions.removeIf(d -> d.userId == 9999 || d.name.startsWith("Sledovaná"));
            karel.photo = karelsPhoto;
            karel.nickname = "Karel";
            karel.motto = "";
            karel.sexId = Store.MAN;
            karel.ageId = karel.statusId = karel.regionId = 1;
            karel.districtId = 11;
            karel.deleted = false;
            karel.deletedTime = null;
        }
    }

    @Test
    public void favouritesFeedPullForMoreAndTapThrough() {
        List<Store.Photo> added = new ArrayList<>();
        synchronized (store) {
            for (int i = 0; i < 3; i++) {
                added.add(store.addPhoto(PETR, store.photo(1).jpeg, "Nová " + i));
            }
            for (int i = 0; i < 40; i++) { // a page and more of favourite discussions
                store.addDiscussion(store.categories.get(0).id, PETR, "Sledovaná " + i, "-").fans.add(JANA);
            }
        }
        PullToRefreshListView list = openFavourites();
        AppDriver.waitUntil(() -> items(list).getCount() == 10);
        assertEquals(Mode.PULL_FROM_END, list.getMode());
        AppDriver.pull(list, -1);
        AppDriver.waitUntil(() -> items(list).getCount() == 12);
        assertEquals(Mode.DISABLED, list.getMode());
        assertEquals(feed(JANA), photoIds(items(list)));

        View row = items(list).getView(0, null, list);
        assertEquals("Nová 2", ((TextView) row.findViewById(R.id.photo_comment)).getText().toString());
        row.findViewById(R.id.photo_profile).performClick();
        Intent petr = next(ProfileActivity.class.getName());
        assertEquals(ProfileActivity.createViewIntent(app.main, "1002").getData(), petr.getData());
        View image = ((ViewGroup) row.findViewById(R.id.photo)).getChildAt(1);
        AppDriver.waitUntil(image::hasOnClickListeners);
        image.performClick();
        Intent gallery = next(PhotoGalleryActivity.class.getName());
        assertEquals("1002", gallery.getStringExtra(PhotoGalleryActivity.ARG_USER_ID));
        assertEquals((long) added.get(2).id, gallery.getLongExtra(PhotoGalleryActivity.ARG_SELECTED_PHOTO_ID, 0));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, petr).setup().get();
        AppDriver.waitUntil(() -> profile.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        ListView header = profile.findViewById(R.id.list);
        header.getAdapter().getView(0, null, header).findViewById(R.id.button_left).performClick(); // not a favourite any more
        AppDriver.waitUntil(() -> feed(JANA).indexOf((long) added.get(2).id) < 0);
        app.leaveAndReturn();
        AppDriver.waitUntil(() -> items(list).getCount() > 0 && photoIds(items(list)).indexOf((long) added.get(2).id) < 0);

        favourites().getView().findViewById(R.id.btn_discussions).performClick();
        AppDriver.waitUntil(() -> items(list).getCount() == 40 && items(list).getItem(0) instanceof Discussion);
        assertEquals(Mode.PULL_FROM_END, list.getMode());
        AppDriver.pull(list, -1);
        AppDriver.waitUntil(() -> items(list).getCount() > 40);
        assertEquals(Mode.DISABLED, list.getMode());
        List<String> names = names(list);
        synchronized (store) {
            assertEquals(store.discussions.stream().filter(d -> d.fans.contains(JANA)).map(d -> d.name).sorted().collect(Collectors.toList()),
                    names.stream().sorted().collect(Collectors.toList()));
        }
        ListView rows = list.getRefreshableView();
        rows.performItemClick(null, rows.getHeaderViewsCount(), items(list).getItemId(0));
        AppDriver.idle();
        Fragment contribs = app.fragment(FavouritesFragment.class).getChildFragmentManager().findFragmentByTag(FavouritesFragment.FRAGMENT_DISCUSSION_CONTRIBS);
        assertTrue(contribs instanceof DiscussionContribsFragment && contribs.isAdded());
        assertEquals(items(list).getItemId(0), contribs.getArguments().getLong("discussion_id"));

        String unwatched = ((Discussion) items(list).getItem(0)).getName();
        AppDriver.waitUntil(() -> contribs.getView().findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        shadowOf(app.main).clickMenuItem(R.id.mnu_discussion_favourite);
        AppDriver.waitUntil(() -> app.main.getString(R.string.msg_discussion_not_watched).equals(ShadowToast.getTextOfLatestToast()));
        app.main.onBackPressed();
        PullToRefreshListView shown = favourites().getView().findViewById(R.id.content);
        AppDriver.waitUntil(() -> items(shown).getCount() > 0 && !names(shown).contains(unwatched));
    }

    private static List<String> names(PullToRefreshListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items(list).getCount(); i++) {
            names.add(((Discussion) items(list).getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void favouritesThatFailToLoadOfferRetry() {
        synchronized (store) {
            // A favourite whose author the backend has lost: it fails with status 500 on both lists.
            store.favourites.add(JANA + ":" + 9999);
            store.addPhoto(9999, store.photo(1).jpeg, "Nová");
            store.addDiscussion(store.categories.get(0).id, 9999, "Ztracený autor", "-").fans.add(JANA);
        }
        PullToRefreshListView list = openFavourites();
        View overlay = favourites().getView().findViewById(R.id.error_overlay);
        AppDriver.waitUntil(() -> overlay.getVisibility() == View.VISIBLE);
        synchronized (store) {
            store.photos.removeIf(p -> p.userId == 9999);
        }
        overlay.findViewById(R.id.error_retry).performClick();
        AppDriver.waitUntil(() -> items(list).getCount() == feed(JANA).size());
        assertEquals(View.GONE, overlay.getVisibility());

        favourites().getView().findViewById(R.id.btn_discussions).performClick();
        AppDriver.waitUntil(() -> overlay.getVisibility() == View.VISIBLE);
        synchronized (store) {
            store.discussions.removeIf(d -> d.userId == 9999);
        }
        overlay.findViewById(R.id.error_retry).performClick();
        AppDriver.waitUntil(() -> items(list).getCount() > 0 && items(list).getItem(0) instanceof Discussion);
    }

    @Test
    public void cameraPhotoCommentedAndUploadedThenAGalleryPick() throws IOException {
        openCamera();
        int before = photos(KAREL).size();
        takePhoto();
        ((TextView) view(R.id.comment)).setText("Z fotoaparátu");
        shadowOf(app.main).clickMenuItem(R.id.action_done);
        AppDriver.waitUntil(() -> shown() instanceof CameraFragment && photos(KAREL).size() == before + 1);
        Store.Photo shot = photos(KAREL).get(before);
        assertEquals("Z fotoaparátu", shot.comment);
        assertEquals(app.main.getString(R.string.msg_photo_upload_succesfull), ShadowToast.getTextOfLatestToast());

        ListView rows = view(R.id.list);
        AppDriver.waitUntil(() -> rows.getAdapter().getCount() == 1 + before + 1);
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Z fotoaparátu", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        View image = ((ViewGroup) row.findViewById(R.id.photo)).getChildAt(1);
        AppDriver.waitUntil(image::hasOnClickListeners);
        image.performClick();
        Intent gallery = next(PhotoGalleryActivity.class.getName());
        PhotoGallery photos = (PhotoGallery) gallery.getSerializableExtra(PhotoGalleryActivity.ARG_PHOTO_GALLERY);
        Photo photo = photos.getPhotos().get(gallery.getIntExtra(PhotoGalleryActivity.ARG_SELECTED_PHOTO_IDX, -1));
        assertEquals(shot.id, photo.getId());
        assertArrayEquals(shot.jpeg, served(photo.getUrl()));

        pickFromGallery(picture(store.photo(1).jpeg));
        AppDriver.waitUntil(() -> photos(KAREL).size() == before + 2);
        assertEquals(null, photos(KAREL).get(before + 1).comment);
        AppDriver.waitUntil(() -> rows.getAdapter().getCount() == 1 + before + 2);
    }

    @Test
    public void editMyProfileRefusedNicknameThenSaved() throws IOException {
        openMyProfile();
        assertEquals("Praha 1, 18–25", ((TextView) view(cz.obrirel.auth.R.id.title)).getText().toString());
        openEdit();
        TextView nickname = view(R.id.nick_name);
        assertEquals("Karel", nickname.getText().toString());
        nickname.setText("");
        view(R.id.btn_save).performClick();
        assertEquals(app.main.getString(R.string.err_empty), nickname.getError().toString());
        nickname.setText("K");
        view(R.id.btn_save).performClick();
        AppDriver.waitUntil(() -> nickname.getError() != null);
        assertEquals(app.main.getString(R.string.err_duplicate_nickname), nickname.getError().toString());
        assertTrue(nickname.isEnabled());
        assertEquals("Karel", karel.nickname);
        nickname.setText("tomáš"); // Tomáš's nickname in lower case: taken
        view(R.id.btn_save).performClick();
        AppDriver.waitUntil(() -> nickname.getError() != null);
        assertEquals("Karel", karel.nickname);

        nickname.setText("Karel Nový");
        ((TextView) view(R.id.motto)).setText("Rád vařím.");
        ((ViewGroup) view(R.id.sex)).findViewWithTag("WOMAN").performClick();
        assertEquals(1, choose(R.id.age, AgeChoiceActivity.class.getName(), new Intent().putExtra("ageId", 3)).getIntExtra("ageId", 0));
        assertEquals(1L, choose(R.id.status, StatusChoiceActivity.class.getName(), new Intent().putExtra("statusId", 2L)).getLongExtra("statusId", 0));
        assertEquals("praha-1", choose(R.id.locality, LocalityChoiceActivity.class.getName(), new Intent().putExtra("localityId", "brno")).getStringExtra("localityId"));
        choose(R.id.photo_profile, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture(store.photo(1).jpeg))));
        AppDriver.waitUntil(() -> karel.photo != karelsPhoto && view(R.id.profile_photo_panel).getVisibility() == View.VISIBLE);
        view(R.id.btn_save).performClick();
        AppDriver.waitUntil(() -> shown() instanceof MyProfileFragment);
        assertEquals(List.of("Karel Nový", "Rád vařím.", Store.WOMAN, 3, 2, 2, 21),
                List.of(karel.nickname, karel.motto, karel.sexId, karel.ageId, karel.statusId, karel.regionId, karel.districtId));

        AppDriver.waitUntil(() -> "Karel Nový".equals(Backend.configurationResource().getData().getUser().getNickName()));
        UserProfile me = Backend.configurationResource().getData().getUser();
        assertEquals(List.of("Rád vařím.", 3, 2L, "brno", (long) karel.photo.id), List.of(me.getMotto(), me.getAge().getId(),
                me.getStatus().getId(), me.getLocality().getUrlId(), me.getPhoto().getId()));
        assertArrayEquals(karel.photo.jpeg, served(me.getPhoto().getUrl()));
        AppDriver.waitUntil(() -> "Brno, 36–45".equals(((TextView) view(cz.obrirel.auth.R.id.title)).getText().toString()));
    }

    @Test
    public void deleteMyProfileThenUndeleteIt() {
        openMyProfile();
        openEdit();
        String session = AccountManager.get(App.get()).peekAuthToken(App.get().getAccount().getAccount(), AuthUtils.SERVICE_ID);
        view(R.id.btn_delete).performClick();
        AppDriver.answerDialog(true);
        // The logout's first call finds the user deleted: the deleted-user screen opens, until the logout's restart.
        ActivityController<DeletedUserActivity> shown = Robolectric.buildActivity(DeletedUserActivity.class, app.taskCleared()).create();
        app.restarted();
        shown.destroy();
        assertTrue(karel.deleted);
        assertFalse(AuthUtils.isLoggedIn());
        synchronized (store) {
            assertFalse(store.sessions.containsKey(session));
        }

        // Back within the grace period: the deleted-user screen undeletes.
        app.logIn("karel", "karel123");
        ActivityController<DeletedUserActivity> screen = Robolectric.buildActivity(DeletedUserActivity.class, app.taskCleared()).setup();
        try {
            String time = ((TextView) screen.get().findViewById(R.id.delete_time)).getText().toString();
            assertTrue(time, time.contains(new SimpleDateFormat("dd.MM.yyyy").format(karel.deletedTime)));
            screen.get().findViewById(R.id.btn_undelete).performClick();
            AppDriver.waitUntil(() -> !karel.deleted);
            app.restarted();
            assertFalse(Backend.configurationResource().getData().getUser().getDeleted());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void uploadsThatFailLeaveTheStoreAsItWas() throws IOException {
        openCamera();
        int before = photos(KAREL).size();
        pickFromGallery(new File(app.main.getCacheDir(), "gone.jpg"));
        assertEquals(app.main.getString(R.string.err_wrong_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        takePhoto();
        assertTrue(((PhotoUploadFragment) shown()).matches(Utils.getNewPhotoFile(app.main)));
        Utils.getNewPhotoFile(app.main).delete();
        shadowOf(app.main).clickMenuItem(R.id.action_done);
        AppDriver.waitUntil(() -> "Nepovedlo se nahrát fotku".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof PhotoUploadFragment);

        app.main.showMyProfile();
        AppDriver.waitUntil(() -> shown() instanceof MyProfileFragment && shown().getView() != null);
        openEdit();
        choose(R.id.photo_profile, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(new File(app.main.getCacheDir(), "gone.jpg"))));
        AppDriver.waitUntil(() -> view(R.id.profile_photo_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.upload_profile_photo_indicator).getVisibility());
        assertEquals(karelsPhoto, karel.photo);
        assertEquals(before, photos(KAREL).size());
    }

    @Test
    public void permissionsComeBackToTheScreenThatAsked() {
        openCamera();
        takePhoto();
        // Taken away on the comment screen: the upload asks for them again before the camera comes back.
        shadowOf(app.main.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.main).clickMenuItem(R.id.action_done);
        answer(true);
        AppDriver.waitUntil(() -> shown() instanceof CameraFragment);

        // Storage taken away, my profile opened from another screen: the profile photo asks for it itself.
        shadowOf(app.main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.main.showMyProfile();
        AppDriver.waitUntil(() -> shown() instanceof MyProfileFragment && shown().getView() != null);
        openEdit();
        view(R.id.photo_profile).performClick();
        answer(true);
        assertTrue(next(Intent.ACTION_CHOOSER) != null);
    }

    /** Logs in as Karel on a device with a camera, opens My photo story and grants what it asks, as a user does the first time. */
    private void openCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        app.start().logIn("karel", "karel123").selectTab(2);
        answer(true);
        AppDriver.waitUntil(() -> shown() instanceof CameraFragment);
    }

    /** Answers the app's permission request (waiting for it), as the user does in the system's dialog, which pauses the app. */
    private void answer(boolean granted) {
        Intent[] request = new Intent[1];
        AppDriver.waitUntil(() -> (request[0] = next(PackageManager.ACTION_REQUEST_PERMISSIONS)) != null);
        String[] names = request[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            shadowOf(app.main.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        app.controller.pause();
        shadowOf(app.main).receiveResult(request[0], Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        app.controller.resume();
        AppDriver.idle();
    }

    private void openMyProfile() {
        openCamera();
        shadowOf(app.main).clickMenuItem(R.id.action_my_profile);
        AppDriver.waitUntil(() -> shown() instanceof MyProfileFragment && shown().getView() != null);
    }

    /** From my profile to its edit screen, filled in once the configuration is there. */
    private void openEdit() {
        view(R.id.button_right).performClick();
        AppDriver.waitUntil(() -> shown() instanceof MyProfileEditFragment && shown().getView() != null
                && ((TextView) view(R.id.nick_name)).getText().length() > 0);
    }

    /**
     * Opens the camera's preview surface, presses the shutter and lets Robolectric's camera focus and shoot; waits for the
     * comment screen. The camera calls back autofocus only when asked on the instance that the app opened and keeps.
     */
    private void takePhoto() {
        ListView rows = view(R.id.list);
        View preview = rows.getAdapter().getView(0, null, rows);
        SurfaceView surface = (SurfaceView) ((ViewGroup) preview.findViewById(R.id.camera_preview)).getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        AppDriver.waitUntil(() -> openedCamera() != null);
        preview.findViewById(R.id.take_picture).performClick();
        AppDriver.waitUntil(() -> shadowOf(openedCamera()).hasRequestedAutoFocus());
        shadowOf(openedCamera()).invokeAutoFocusCallback(true, openedCamera());
        AppDriver.waitUntil(() -> shown() instanceof PhotoUploadFragment && shown().getView() != null);
    }

    private static Camera openedCamera() {
        try {
            Class<?> handler = Class.forName(CameraPreview.class.getName() + "$CameraHandler");
            java.lang.reflect.Field instance = handler.getDeclaredField("cameraHandler"), camera = handler.getDeclaredField("camera");
            instance.setAccessible(true);
            camera.setAccessible(true);
            return instance.get(null) == null ? null : (Camera) camera.get(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps "add from gallery" in the camera's first row and hands back the picture, as a gallery app does. */
    private void pickFromGallery(File picture) {
        ListView rows = view(R.id.list);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.add_from_gallery).performClick();
        Intent pick = next(Intent.ACTION_GET_CONTENT);
        shadowOf(app.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppDriver.idle();
    }

    /** Taps the view, checks that the screen it starts is the given one, and hands back the result. */
    private Intent choose(int id, String what, Intent result) {
        view(id).performClick();
        Intent intent = next(what);
        shadowOf(app.main).receiveResult(intent, Activity.RESULT_OK, result);
        AppDriver.idle();
        return intent;
    }

    /** A picture file on the device. */
    private File picture(byte[] bytes) throws IOException {
        File file = new File(app.main.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The next activity that the app started, by class or action (the ones before it are let go). */
    private static Intent next(String what) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !what.equals(intent.getAction())
                && (intent.getComponent() == null || !what.equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The bytes that the media stand-in serves for a photo URL that the app shows. */
    private static byte[] served(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private PullToRefreshListView openFavourites() {
        app.start().logIn("jana", "jana123").selectTab(1);
        return favourites().getView().findViewById(R.id.content);
    }

    private Fragment favourites() {
        return app.fragment(FavouritesFragment.class).getChildFragmentManager().findFragmentByTag(FavouritesFragment.FRAGMENT_LIST);
    }

    /** A view of the screen shown in My photo story (other tabs' hidden screens have views of the same ids). */
    private <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    private Fragment shown() {
        return app.fragment(MyPhotoStoryFragment.class).getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Adapter items(PullToRefreshListView list) {
        Adapter adapter = list.getRefreshableView().getAdapter();
        return adapter == null ? new ArrayAdapter<>(list.getContext(), 0) : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    private static List<Store.Photo> photos(int user) {
        synchronized (store) {
            return store.photos.stream().filter(p -> p.userId == user).collect(Collectors.toList());
        }
    }

    /** The photo feed of a user's favourites, newest first, as the backend keeps it. */
    private static List<Long> feed(int user) {
        synchronized (store) {
            return store.photos.stream().filter(p -> store.favourites.contains(user + ":" + p.userId))
                    .sorted(Comparator.comparingInt((Store.Photo p) -> p.id).reversed()).map(p -> (long) p.id).collect(Collectors.toList());
        }
    }

    private static List<Long> photoIds(Adapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((UserProfile) adapter.getItem(i)).getPhotoGallery().getPhotos().get(0).getId());
        }
        return ids;
    }
}
