package cz.evnorix.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.evnorix.gallery.entities.GalleryItem;
import cz.evnorix.gallery.entities.GalleryItem.ItemType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gallery on its own: swype between items, the loader page, zoom and pan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryViewTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private GalleryView gallery;
    private final List<Integer> shown = new ArrayList<>();
    private long time;

    @Before
    public void showGallery() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryView.initImageLoader(ImageLoaderConfiguration.createDefault(activity));
        gallery = new GalleryView(activity, null);
        activity.setContentView(gallery);
        gallery.setOnImageChangedListener((item, position) -> shown.add(position));
        gallery.setData(new ArrayList<>(Arrays.asList(image(400, 300), image(100, 100),
                new GalleryItem("", "", null, ItemType.Loader))), 0);
        time = SystemClock.uptimeMillis();
        waitUntil(() -> shownItem().canZoom()); // the first image loads
    }

    private GalleryItem image(int width, int height) throws Exception {
        File file = folder.newFile();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return new GalleryItem("file://" + file.getAbsolutePath(), "photo " + width, null, ItemType.Image);
    }

    private IGalleryItemView shownItem() {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (gallery.getChildAt(i).getVisibility() == View.VISIBLE) return (IGalleryItemView) gallery.getChildAt(i);
        }
        return null;
    }

    private void touch(int action, float x, float y, long after) {
        time += after;
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        gallery.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags by dx in two slow steps and lets go, then lets any animation end. */
    private void drag(float dx) {
        float y = gallery.getHeight() / 2f;
        float x = gallery.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y, 1000);
        touch(MotionEvent.ACTION_MOVE, x + dx, y, 1000);
        touch(MotionEvent.ACTION_UP, x + dx, y, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        touch(MotionEvent.ACTION_DOWN, x, y, 100);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swypesPastAThirdOfTheWidthToTheNextItemUpToTheLoader() {
        int third = gallery.getWidth() / 3;
        drag(third + 20); // nothing before the first item
        drag(-(third - 20)); // too short: snaps back
        assertEquals(Arrays.asList(0), shown);
        drag(-(third + 20));
        drag(-(third + 20));
        assertEquals(Arrays.asList(0, 1, 2), shown);
        assertTrue(shownItem() instanceof GalleryLoaderView);
        drag(third + 20);
        assertEquals(Arrays.asList(0, 1, 2, 1), shown);
    }

    @Test
    public void disposedDuringAFlingSwypeAndGivenDataAgain() throws Exception {
        float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(MotionEvent.ACTION_MOVE, x / 2, y, 10);
        touch(MotionEvent.ACTION_UP, 0, y, 10); // a fast fling: the swype to item 1 animates
        gallery.dispose(); // the screen stops meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gallery.setData(new ArrayList<>(Arrays.asList(image(100, 100), image(100, 100))), 0);
        drag(-(gallery.getWidth() / 3 + 20));
        assertEquals(Arrays.asList(0, 0, 1), shown);
    }

    @Test
    public void doubleTapZoomsAndAZoomedImagePansWithinItsEdges() {
        IGalleryItemView image = shownItem();
        doubleTap(gallery.getWidth() / 4f, gallery.getHeight() / 2f);
        assertEquals(2f, image.getScale(), 0.01f);
        for (int i = 0; i < 3; i++) drag(gallery.getWidth() / 2f);
        RectF content = image.getContentRect();
        assertEquals(0, content.left, 0.5f); // panned to the image's left edge, no further
        assertEquals(Arrays.asList(0), shown);
        doubleTap(gallery.getWidth() / 2f, gallery.getHeight() / 2f);
        assertEquals(1f, image.getScale(), 0.01f);
        assertEquals(gallery.getWidth(), image.getContentRect().width(), 0.5f);
    }
}
