/*
 * Shows a list whose first row can be a live camera preview, followed by the current user's
 * gallery photos and, while more pages remain, a trailing loading row. Configuration is loaded
 * first through the backend, and its user id then selects the gallery resource whose data fills
 * the adapter; reaching the end of the list asks that resource for more. A taken picture is
 * scaled, rotated and saved as a JPEG into the file prepared by newPhoto on a background task,
 * then passed to the owner for commenting. A photo picked from outside is uploaded with a loader,
 * after which the gallery is invalidated. Activity results that arrive while the fragment is not
 * resumed are queued and replayed in onResume, after the camera row has been enabled or disabled.
 */
package cz.pelsatra.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.pelsatra.android.activity.PhotoGalleryActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.ListResource;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.loader.UploadMyGalleryPhotoLoader;
import cz.pelsatra.android.loader.UploadPhotoLoader;
import cz.pelsatra.android.sensor.SensorProvider;
import cz.pelsatra.android.ui.CameraPreview;
import cz.pelsatra.android.ui.CameraPreviewDecorated;
import cz.pelsatra.android.ui.DialogManager;
import cz.pelsatra.android.ui.Find;
import cz.pelsatra.android.ui.PhotoView;
import cz.pelsatra.android.util.ImageUtils;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Kamera, přímé nafocení fotky pro profil.
 */
public class CameraFragment extends BaseFragment implements CameraPreview.CameraPictureCallback {

    // permission ids

    private final int PERMISSION_WRITE_EXTERNAL_STORAGE = 0;

    // other constants

    private static final int ITEM_TYPE_CAMERA = 0;
    /**
     * The three view types the adapter returns; getViewTypeCount reports 3, and ListView needs
     * each value to lie in 0..2.
     */
    private static final int ITEM_TYPE_PHOTO = 1;
    private static final int ITEM_TYPE_LOADING = 2;
    /**
     * One loader id serves both the first upload and every retry, so restartLoader replaces a
     * running upload instead of adding a second one.
     */
    private static final int LOADER_UPLOAD_PHOTO = 1;

    // external dependencies

    private Parent parent;

    // data

    private Configuration configuration;
    /**
     * Gallery data last delivered by the gallery listener; null until the first delivery, which
     * the adapter shows as a single loading row.
     */
    private PhotoGallery photos;

    // state

    private CameraAdapter adapter;
    /**
     * The camera row view, built once in onCreateView and returned as is for position 0, never
     * taken from the recycled view.
     */
    private View cameraItem;
    /**
     * Target file for a taken photo; it stays null until write permission is available, and while
     * null onResume keeps cameraEnabled false.
     */
    private File newPhotoFile;
    /**
     * Decides whether position 0 is the camera row; getCount, getItemViewType and getPhotoView all
     * shift positions by one when it is true.
     */
    private boolean cameraEnabled;
    /**
     * The single picture-processing task in flight, cancelled when a newer picture arrives or in
     * onStop.
     */
    private AsyncTask<Object, Object, Exception> processPhotoAsyncTask;
    /**
     * Filled by onActivityResult while not resumed; entries run in arrival order.
     */
    private List<Runnable> runWhenResumed= new ArrayList<>(); // run methods in this collection in onResume

    /**
     * UI
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.camera, container, false);

        // adapter

        adapter = new CameraAdapter();
        ListView list = Find.view(root, R.id.list);
        list.setAdapter(adapter);
        // Scroll events drive paging through onScrolled; scroll-state changes are ignored.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // camera in first item

        cameraItem = inflater.inflate(R.layout.my_profile_camera_item, list, false);
        // The preview reports captured pictures back to onPictureTaken through the
        // CameraPictureCallback this fragment implements.
        CameraPreviewDecorated cameraPreview = Find.view(cameraItem, R.id.camera);
        cameraPreview.setCameraPictureCallback(this);
        // The owner opens the picker; processChosenPhoto handles a result that comes back with
        // MyPhotoStoryFragment.REQUEST_CODE_CHOICE_EXTERNAL_PHOTO.
        Find.view(cameraItem, R.id.add_from_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGalleryPhoto();
            }
        });

        // return

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permissions

        FragmentActivity activity = getActivity();
        // When getActivity is null, neither branch runs and newPhotoFile stays null, so the camera
        // row stays hidden.
        if (activity != null) {
            // If permission is missing, the photo file is created only after the user grants it in
            // onRequestPermissionsResult; otherwise newPhoto runs at once.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                newPhoto();
            }
        }

        // menu

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Owner implementing Parent, resolved on every attach and used for the profile menu
        // action, the external picker and the comment screen.
        parent = Utils.findFragmentOwner(Parent.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // load

        refresh();

        // listen for sensors

        SensorProvider.getInstance().startListening(getActivity());

        // enable camera only with camera hardware, sd card and a file for the photo

        if (!Utils.checkCameraHardware(getActivity())) {
            cameraEnabled = false;
        } else {
            // Example: with camera hardware and an SD card but no permission granted, newPhotoFile
            // is null, the result is false and getCount leaves out the camera row.
            if (Utils.hasSdCard() && newPhotoFile != null) {
                cameraEnabled = true;
            } else {
                cameraEnabled = false;
            }
        }

        // run methods from queue

        for (Runnable r : runWhenResumed) {
            // Runs after cameraEnabled is set, so queued handleActivityResult calls see the final
            // row layout.
            r.run();
        }
        // Cleared after the loop so each queued result is handled only once.
        runWhenResumed.clear();
    }

    /**
     * Restarts loading from scratch: it shows the loading overlay, then connects a configuration
     * listener whose finished initial load leads into onConfigurationLoaded and the gallery
     * listener. It also serves as the retry action of the error overlay.
     */
    public void refresh() {

        // stop listening

        Backend.disconnect(this);
        UiUtils.showLoadingOverlay(getView());

        // listen for configuration

        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
            @Override
            public void onData(Configuration config, boolean initialLoadFinished) {
                configuration = config;
                // Partial deliveries only store the configuration; the gallery is connected only
                // once the initial load has finished.
                if (initialLoadFinished) {
                    onConfigurationLoaded();
                }
            }

            @Override
            public void onError(DataManagerException ex) {
                onLoadError(ex);
            }
        }, this, getActivity());
    }

    /**
     * A configuration or gallery error disconnects this fragment's listeners and shows an overlay
     * whose retry runs the whole refresh again.
     */
    private void onLoadError(Exception ex) {
        Backend.disconnect(this);
        UiUtils.showErrorOverlay(getView(), ex, new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Needs the configuration field set by refresh, because the gallery resource is keyed by the
     * current user's id read from it.
     */
    public void onConfigurationLoaded() {
        UiUtils.showNoOverlay(getView());

        // listen for photos

        String myUserId = configuration.getUser().getId();
        Backend.galleryResource(myUserId, getActivity()).connect(new ListResource.Listener<PhotoGallery>() {
            @Override
            public void onLoadingMore() {}

            @Override
            public void onData(PhotoGallery data) {
                // Each delivery replaces the whole gallery object and redraws the list, including
                // the trailing loading row when more pages remain.
                photos = data;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(DataManagerException ex) {
                onLoadError(ex);
            }
        }, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listeners are connected again by refresh in onResume, so the list reloads each time the
        // fragment returns to the foreground.
        Backend.disconnect(this);

        // stop listening for sensors

        SensorProvider.getInstance().stopListening();
    }

    @Override
    public void onStop() {
        // cancel(true) may interrupt the background work. The dialog is hidden here because a
        // cancelled AsyncTask does not call onPostExecute, which would otherwise hide it.
        if (processPhotoAsyncTask != null) {
            processPhotoAsyncTask.cancel(true);
            UiUtils.hideProgressDialog(CameraFragment.this);
        }
        processPhotoAsyncTask = null;

        super.onStop();
    }

    /**
     * Menu
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The call still goes on to super, whose return value decides whether the event counts as
        // handled.
        if (item.getItemId() == R.id.action_my_profile) {
            parent.showMyProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nafotí fotku
     *
     * @param data              image data
     * @param cameraRotation    rotation of the camera to reach landscape
     * @param cameraInfo        info about camera which took the photo - used as fallback for rotation
     */
    @Override
    public void onPictureTaken(final byte[] data, final int cameraRotation, final Camera.CameraInfo cameraInfo) {

        // show progress dialog

        UiUtils.showProgressDialog(CameraFragment.this, getString(R.string.msg_photo_proccess));

        // report event

        Utils.logEvent("foceni");

        // process image

        if (processPhotoAsyncTask != null) {
            // A new picture supersedes an unfinished one; both would write to the same
            // newPhotoFile.
            processPhotoAsyncTask.cancel(true);
        }

        processPhotoAsyncTask = new AsyncTask<Object, Object, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    // get dimensions

                    int[] imageDimensions = new int[2];
                    ImageUtils.getImageDimensions(data, imageDimensions);
                    // The shorter side of the image, used only to choose the sample size.
                    final int squareLen = Math.min(imageDimensions[0], imageDimensions[1]);

                    // decode scaled down version of photo data

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferQualityOverSpeed = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // Integer division: 4000x3000 gives 3, which BitmapFactory rounds down to the
                    // power of two 2, so it decodes at 2000x1500. A shorter side under 2000 gives
                    // 0 or 1, and both mean full size.
                    options.inSampleSize = squareLen / 1000;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // Rotation uses the camera rotation, the camera info as fallback, and the
                    // device rotation from the sensor listening started in onResume.
                    bitmap = ImageUtils.processPhoto(bitmap, cameraRotation, cameraInfo, SensorProvider.getInstance().getDeviceRotation());

                    // save to jpeg

                    FileOutputStream fos = new FileOutputStream(newPhotoFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    } finally {
                        fos.close();
                    }

                    // warn if the saved file still carries an EXIF orientation

                    int orientation = new ExifInterface(newPhotoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    if (orientation != 0) {
                        LogExt.w(LOG_TAG, "!!!!! EXIF orientation is set: "+orientation);
                    }

                    // succesfully finished

                    return null;
                } catch (Exception ex) {
                    // Any failure, whether decoding, writing or reading EXIF, is returned instead
                    // of thrown, so onPostExecute can report it on the UI thread.
                    LogExt.e(LOG_TAG, "photo process failed", ex);
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {

                // hide dialog

                UiUtils.hideProgressDialog(CameraFragment.this);

                // error

                if (ex != null) {
                    // On failure the owner's comment screen is not opened.
                    UiUtils.showErrorDialog(getActivity(), ex, getString(R.string.err_photo_process_error));

                    return;
                }

                // zobraz komentář

                parent.showPhotoComment(newPhotoFile);
            }
        };

        // Once started, the task ends in onPostExecute, which either shows an error or passes the
        // saved file to the owner's comment screen.
        Utils.startAsyncTask(processPhotoAsyncTask);
    }

    /**
     * Action добавить фото из галереи
     */
    private void addGalleryPhoto() {
        parent.choiceExternalPhoto();
    }

    /**
     * Allow us to run methods even when the fragment is not resumed
     */

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        };
        // Results can arrive before the fragment is resumed, so handling waits for onResume, where
        // cameraEnabled and the listeners have been set up again.
        if (isResumed()) {
            runnable.run();
        } else {
            runWhenResumed.add(runnable);
        }
    }

    /**
     * Result from activity
     *
     * @param requestCode request code sent when calling the activity
     * @param resultCode result code returned by activity
     * @param data obtained data as result from the activity
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed here go to the base fragment's onActivityResult.
        switch (requestCode) {
            case MyPhotoStoryFragment.REQUEST_CODE_CHOICE_EXTERNAL_PHOTO:
                processChosenPhoto(resultCode, data);
                break;
            case MyPhotoStoryFragment.REQUEST_CODE_PHOTO_GALLERY:
                // The gallery screen reports edits as a serialized list under "changes"; the list
                // is redrawn even without it.
                if (data != null && data.hasExtra("changes")) {
                    applyPhotoChanges((ArrayList<PhotoGalleryActivity.Change>) data.getSerializableExtra("changes"));
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Apply changes found coming from Gallery activity
     * e.g. comment changes or deleted photos
     *
     * @param changes list of changes found
     */
    private void applyPhotoChanges(ArrayList<PhotoGalleryActivity.Change> changes) {
        // Changes that arrive before any gallery data has been delivered are dropped.
        if (photos != null) {

            // make a map for searching for changes

            Map<Long, PhotoGalleryActivity.Change> changeMap = new HashMap<>();
            // Keyed by photo id; when two changes share an id, the later one wins because put
            // replaces the earlier one.
            for (PhotoGalleryActivity.Change change : changes) {
                changeMap.put(change.id, change);
            }

            // apply changes to photos collection

            Iterator<Photo> it = photos.getPhotos().iterator();
            // Removal goes through the iterator, as the List contract allows during iteration. A
            // photo with no matching change, or with another action, is left unchanged.
            while (it.hasNext()) {
                Photo photo = it.next();
                PhotoGalleryActivity.Change change = changeMap.get(photo.getId());
                if (change != null) {
                    if ("delete".equals(change.action)) {
                        it.remove();
                    } else if ("comment".equals(change.action)) {
                        photo.setComment(change.data);
                    }
                }
            }
        }
    }

    /**
     * Show fullscreen photo, clicked in the list.
     *
     * @param photoIndex index of the displayed photo.
     */
    private void onPhotoClicked(int photoIndex) {
        // photoIndex has already been shifted past the camera row, so it indexes
        // photos.getPhotos() directly.
        String myUserId = configuration.getUser().getId();
        Intent intent = PhotoGalleryActivity.createIntent(getActivity(), myUserId, photos, photoIndex);
        Utils.startActivityForResultFromFragment(this, intent, MyPhotoStoryFragment.REQUEST_CODE_PHOTO_GALLERY);
    }

    /**
     * Action on list scrolled
     *
     * @param firstVisibleItem items is the first visible one
     * @param visibleItemCount count of visible items
     * @param totalItemCount total count of items in the list
     */
    private void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the final row. For example, first 4 plus 3 visible
        // equals a total of 7. This is checked on every scroll callback, so loadMore can be
        // requested repeatedly while the list stays at its end.
        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
        if (loadMore && photos != null && photos.isHasMore()) {
            Backend.galleryResource(configuration.getUser().getId(), getActivity()).loadMore();
        }
    }

    /**
     * Процесс добавления фотографии из галереи.
     *
     * @param resultCode result code from chose photo
     * @param data obtained data form activity
     */
    private void processChosenPhoto(int resultCode, Intent data) {
        // A cancelled pick is ignored, and the Uri must pass Utils.testImage before any dialog or
        // upload starts.
        if (resultCode == Activity.RESULT_OK) {
            Uri newPhotoUri = data.getData();
            if (Utils.testImage(getActivity(), newPhotoUri)) {
                Utils.logEvent("vlozeniFoto");
                UiUtils.showProgressDialog(CameraFragment.this, getString(R.string.msg_photo_upload));
                // The upload runs in a loader under LOADER_UPLOAD_PHOTO; restarting it replaces
                // any earlier upload under that id.
                getLoaderManager().restartLoader(LOADER_UPLOAD_PHOTO, UploadMyGalleryPhotoLoader.createArgs(newPhotoUri, null),
                        uploadPhotoLoaderCallback);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                // An empty result array, which means the request was interrupted, or a denial
                // leaves newPhotoFile null, so the camera row stays hidden.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    newPhoto();
                }
                break;
        }
    }

    /**
     * Vytvoř nový soubor pro novou fotku
     */

    private void newPhoto() {
        // Called on the UI thread before onResume computes cameraEnabled; every picture taken is
        // then saved into this one file.
        newPhotoFile = Utils.getNewPhotoFile(getActivity());
    }

    /**
     * Loader pozadi - fotku do galerie profilu
     *
     * @see cz.pelsatra.android.loader.UploadMyGalleryPhotoLoader
     */
    private SimpleLoaderCallback<Photo> uploadPhotoLoaderCallback = new SimpleLoaderCallback<Photo>() {
        @Override
        public Loader<Result<Photo>> onCreateLoader(int id, Bundle args) {
            return new UploadMyGalleryPhotoLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(final Loader<Result<Photo>> loader, Result<Photo> data) {
            // Destroyed as soon as its result arrives, so the loader does not keep holding the
            // finished result.
            getLoaderManager().destroyLoader(loader.getId());
            UiUtils.hideProgressDialog(CameraFragment.this);
            // Cast to reach getArgs, so a retry reuses the same arguments and uploads the same Uri
            // again.
            final UploadPhotoLoader uploadPhotoLoader = (UploadPhotoLoader) loader;

            if (data.getStatus() == Result.Status.ERROR) {
                UiUtils.showErrorOverlay(getView(), new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showProgressDialog(CameraFragment.this, getString(R.string.msg_photo_upload));
                        getLoaderManager().restartLoader(LOADER_UPLOAD_PHOTO, uploadPhotoLoader.getArgs(), uploadPhotoLoaderCallback);
                    }
                });
            } else {
                DialogManager.instance().showToast(R.string.msg_photo_upload_succesfull);
                // refetch whole gallery
                Backend.galleryResource(configuration.getUser().getId(), getActivity()).invalidate();
            }
        }
    };

    /**
     * Adapter for photo list
     */

    private class CameraAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public CameraAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getViewTypeCount() {
            // Three view types, namely camera, photo and loading. ListView recycles views per
            // type, so a photo row is never handed a loading view to reuse.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            // first item is camera

            if (position == 0 && cameraEnabled) {
                // Checked in this order: the camera takes position 0, then the last row is the
                // loading row when photos is null or more pages exist. With photos null and the
                // camera enabled, the count is 2 and the rows are camera, then loading.
                return ITEM_TYPE_CAMERA;
            }

            // last item is loading

            if (position == getCount() - 1 && (photos == null || photos.isHasMore())) {
                return ITEM_TYPE_LOADING;
            }

            // otherwise photo item

            return ITEM_TYPE_PHOTO;
        }

        @Override
        public int getCount() {
            int realPhotoCount = photos == null ? 0 : photos.size();
            boolean loadingItem = photos == null || photos.isHasMore();
            // Example: camera enabled, 5 photos and more pages give 1 + 5 + 1 = 7 rows; no camera
            // and no more pages give 5.
            return (cameraEnabled ? 1 : 0) + realPhotoCount + (loadingItem ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Because getItem returns null, clicks are handled by
            // the PhotoView listener set in getPhotoView.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View root, ViewGroup container) {
            View v;

            // get view

            int itemType = getItemViewType(position);
            if (itemType == ITEM_TYPE_CAMERA) {
                // The same cameraItem instance is returned every time, and any recycled view
                // passed in is ignored.
                v = cameraItem;
            } else if (itemType == ITEM_TYPE_PHOTO) {
                v = getPhotoView(position, root, container);
            } else if (itemType == ITEM_TYPE_LOADING) {
                v = getLoadingView(position, root, container);
            } else {
                // Unreachable while getItemViewType returns only the three constants.
                throw new AssertionError();
            }

            // return

            return v;
        }

        private View getPhotoView(final int position, View root, ViewGroup container) {
            if (root == null) {
                root = inflater.inflate(R.layout.item_photo, container, false);
            }

            // Removes the camera-row shift: with the camera shown, position 1 is photo 0.
            final int photoIndex = (cameraEnabled ? position - 1 : position);
            Photo photo = photos.getPhotos().get(photoIndex);
            final PhotoView photoView = Find.view(root, R.id.photo);
            // Reads the configuration resource's current data rather than the configuration field.
            photoView.setPhoto(photo, Backend.configurationResource().getData(), false);
            photoView.setOnPhotoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotoClicked(photoIndex);
                }
            });

            // comment

            TextView comment = Find.view(root, R.id.comment);
            comment.setText(Utils.html2text(photo.getComment()));
            // Hidden when the raw comment is empty, so such rows take no space.
            comment.setVisibility(ValueUtils.isEmpty(photo.getComment()) ? View.GONE : View.VISIBLE);

            return root;
        }

        private View getLoadingView(int position, View root, ViewGroup container) {
            if (root == null) {
                root = inflater.inflate(R.layout.item_my_photos_loading, container, false);
            }
            return root;
        }
    }

    /**
     * Externí požadavky
     */

    public interface Parent {
        /**
         * Implemented by the owner found in onAttach; called from the my-profile menu action.
         */
        public void showMyProfile();
        /**
         * Starts picking an outside photo; the result has to reach this fragment's
         * onActivityResult for the upload to start.
         */
        public void choiceExternalPhoto();
        /**
         * Receives the saved JPEG, only after processing has succeeded.
         */
        public void showPhotoComment(File photoFile);
    }
}
