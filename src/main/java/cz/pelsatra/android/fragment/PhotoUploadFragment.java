/*
 * Shows a photo file passed in the fragment arguments, lets the user add a comment and uploads
 * both through a loader, then asks the owner to show the camera again. The file is stored in the
 * arguments by instantiate and read back in onCreate. Each resume connects to the backend
 * configuration resource, which later triggers decoding the image and capping the comment length.
 * The Done menu action starts the upload loader, and its callback reports the outcome, requesting
 * camera and storage permissions first if they are missing.
 */
package cz.pelsatra.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.loader.UploadMyGalleryPhotoLoader;
import cz.pelsatra.android.ui.DialogManager;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.io.File;

public class PhotoUploadFragment extends BaseFragment {

    /**
     * Bundle key that instantiate writes the file under and onCreate reads it from.
     */
    private static final String ARG_FILE = "file";
    /**
     * restartLoader with this id replaces any running upload, so a second Done tap restarts the
     * upload instead of adding a parallel one.
     */
    private static final int LOADER_UPLOAD_PHOTO = 1;

    private File file;
    private ImageView imageView;
    private TextView commentView;
    private Configuration configuration;
    private PhotoCommentListener listener;

    private SimpleLoaderCallback<Photo> uploadPhotoLoaderCallback = new SimpleLoaderCallback<Photo>() {
        public Loader<Result<Photo>> onCreateLoader(int id, Bundle args) {
            return new UploadMyGalleryPhotoLoader(getActivity(), args);
        }

        // The loader is destroyed by id before anything else, so LoaderManager cannot deliver the
        // same finished result again and repeat the toast or camera step.
        @Override
        public void onLoadFinished(Loader<Result<Photo>> loader, Result<Photo> data) {
            // destroy loader
            getLoaderManager().destroyLoader(loader.getId());

            // hide progress dialog
            UiUtils.hideProgressDialog(PhotoUploadFragment.this);

            //handle error status
            if (data.getStatus() == Result.Status.ERROR) {
                Toast.makeText(getActivity(), "Nepovedlo se nahrát fotku", Toast.LENGTH_SHORT).show();
            } else {
                // show message
                DialogManager.instance().showToast(R.string.msg_photo_upload_succesfull);
                //Show new camera
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Posting defers the owner's showCamera call to a later message, so it runs
                    // after this loader callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.showCamera(true);
                        }
                    });

                } else {
                    // Set before the request so onRequestPermissionsResult can read it when the
                    // grant comes back.
                    refreshOnCamera = true;
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            17);
                }
            }
        }
    };
    /**
     * Only ever assigned true, so it is either null or true; onRequestPermissionsResult turns both
     * into showCamera(true).
     */
    private Boolean refreshOnCamera;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code 17 must match the request in the upload callback. Both grants are checked by
        // position, so the order must stay CAMERA, then WRITE_EXTERNAL_STORAGE. A denial of either
        // does nothing.
        if (requestCode == 17 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            listener.showCamera(refreshOnCamera == null || refreshOnCamera);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The owner must implement PhotoCommentListener; both the upload callback and the
        // permission result call it without a null check.
        this.listener = Utils.findFragmentOwner(PhotoCommentListener.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails at once if the fragment was created without instantiate and so has no arguments or
        // file.
        Bundle args = Preconditions.checkNotNull(getArguments(), "arguments are required");
        file = Preconditions.checkNotNull((File) args.getSerializable(ARG_FILE), "file must be set");
        // Needed for onCreateOptionsMenu to run and show the Done action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_upload, container, false);
        assert view != null;

        this.imageView = (ImageView) view.findViewById(R.id.photo);
        this.commentView = (TextView) view.findViewById(R.id.comment);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause disconnects from the backend, so every resume has to reconnect and load the data
        // again.
        refresh();
    }

    /**
     * Refreshes all data.
     */
    private void refresh() {
        // Drops any earlier listener registered for this fragment, such as one left from an error
        // retry, before connecting a new one.
        Backend.disconnect(this);
        UiUtils.showLoadingOverlay(getView());
        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
            @Override
            public void onData(Configuration data, boolean updated) {
                // The configuration is stored on every delivery, but the overlay is removed and
                // the image shown only when updated is true.
                configuration = data;
                if (updated)
                    onConfigurationLoaded();
            }

            @Override
            public void onError(DataManagerException exception) {
                onLoadError(exception);
            }
        }, this, getActivity());
    }

    public void onConfigurationLoaded() {
        UiUtils.showNoOverlay(getView());
        // decodeFile without options loads the bitmap at full size; onStop releases it and the
        // next resume decodes it again.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        // A maximum of zero or less leaves the comment unlimited; with a maximum of 200, input
        // stops at 200 characters. setFilters replaces any filters set earlier.
        if (configuration != null && configuration.getMaxCommentLength() > 0) {
            commentView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(configuration.getMaxCommentLength())});
        }
    }

    private void onLoadError(Exception exception) {
        // Disconnecting before the error overlay means the retry runnable's refresh starts from a
        // clean connection.
        Backend.disconnect(this);
        UiUtils.showErrorOverlay(getView(), exception, new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the connect in refresh.
        Backend.disconnect(this);
    }


    @Override
    public void onStop() {
        // Frees the bitmap set in onConfigurationLoaded.
        Utils.releaseDrawable(imageView);
        Utils.hideKeyboard(getActivity());
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_upload, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_done:
                Utils.hideKeyboard(getActivity());
                // onLoadFinished hides this dialog for both the error and the success outcome.
                UiUtils.showProgressDialog(this, getString(R.string.msg_photo_upload));
                // A null text becomes a null comment in the loader arguments.
                String comment = commentView.getText() == null ? null : commentView.getText().toString();
                getLoaderManager().restartLoader(LOADER_UPLOAD_PHOTO, UploadMyGalleryPhotoLoader.createArgs(Uri.fromFile(file), comment),
                        uploadPhotoLoaderCallback);
                break;
        }
        // Done also falls through to the superclass, and its return value is returned unchanged.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The file travels as a Serializable argument, so it is still available when the system
     * recreates the fragment.
     */
    public static PhotoUploadFragment instantiate(File file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);

        PhotoUploadFragment photoUploadFragment = new PhotoUploadFragment();
        photoUploadFragment.setArguments(args);

        return photoUploadFragment;
    }

    public boolean matches(File file) {
        // File.equals compares abstract pathnames, so a different File object for the same path
        // also matches; a null argument returns false.
        return this.file.equals(file);
    }

    public static interface PhotoCommentListener {
        void showCamera(boolean autoAskForPermission);
    }
}
