/*
 * Shows a photo gallery fragment and collects the user's edits there, so the caller receives them
 * as the activity result. The createIntent methods choose between opening by photo id, with an
 * optional fallback photo, and opening a gallery at an index; onCreate reads the same extras to
 * build the fragment. Each deletion or comment change reported by the fragment is appended to
 * changes, the whole list is set as the result at once, and the list survives recreation through
 * saved state.
 */
package cz.pelsatra.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.fragment.PhotoGalleryFragment;
import cz.obrirel.lide.R;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoGalleryActivity extends BaseActivity implements
        PhotoGalleryFragment.PhotoGalleryListener {

    public static final String ARG_PHOTO_GALLERY = "photoGallery";
    public static final String ARG_SELECTED_PHOTO_IDX = "selectedPhotoIdx";
    public static final String ARG_SELECTED_PHOTO_ID = "selectedPhotoId";
    public static final String ARG_FALLBACK_PHOTO = "fallbackPhoto";
    public static final String ARG_USER_ID = "userId";

    /**
     * Every edit in order; "delete" entries carry null data, and "comment" entries carry the new
     * text.
     */
    private ArrayList<Change> changes = new ArrayList<Change>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity starts with no result set, so restored changes are set as the
        // result again.
        if (savedInstanceState != null && savedInstanceState.getSerializable("changes") != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Change> saved = (ArrayList<Change>) savedInstanceState.getSerializable("changes");
            changes = saved;
            if (!changes.isEmpty()) {
                saveResult();
            }
        }

        setContentView(R.layout.simple_fragment_container);

        // The fragment is created only on first start; after recreation, the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            PhotoGalleryFragment fragment;
            // The presence of ARG_SELECTED_PHOTO_ID picks the mode. The index extra is present in
            // both modes because every intent is built by the gallery variant, and a missing
            // gallery extra passes null.
            if (intent.hasExtra(ARG_SELECTED_PHOTO_ID)) {
                fragment = PhotoGalleryFragment.instantiate(intent.getStringExtra(ARG_USER_ID),
                        intent.getLongExtra(ARG_SELECTED_PHOTO_ID, 0),
                        intent.hasExtra(ARG_FALLBACK_PHOTO) ? (Photo) intent
                                .getSerializableExtra(ARG_FALLBACK_PHOTO) : null);
            } else {
                fragment = PhotoGalleryFragment.instantiate(intent.getStringExtra(ARG_USER_ID),
                        intent.hasExtra(ARG_PHOTO_GALLERY) ? (PhotoGallery) intent
                                .getSerializableExtra(ARG_PHOTO_GALLERY) : null,
                        intent.getIntExtra(ARG_SELECTED_PHOTO_IDX, 0));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public static Intent createIntent(Context context, String userId, Long selectedPhotoId) {
        return createIntent(context, userId, selectedPhotoId, null);
    }

    public static Intent createIntent(Context context, String userId, Long selectedPhotoId,
                                      Photo fallbackPhoto) {
        // Built on the gallery variant with no gallery and index 0. A null id leaves out the id
        // extra, so onCreate opens gallery mode with a null gallery.
        Intent intent = createIntent(context, userId, null, 0);
        if (selectedPhotoId != null) {
            intent.putExtra(ARG_SELECTED_PHOTO_ID, selectedPhotoId);
        }
        if (fallbackPhoto != null) {
            intent.putExtra(ARG_FALLBACK_PHOTO, fallbackPhoto);
        }
        return intent;
    }

    public static Intent createIntent(Context context, String userId, PhotoGallery photoGallery,
                                      int selectedPhotoIdx) {
        Intent intent = new Intent(context, PhotoGalleryActivity.class);
        intent.putExtra(ARG_USER_ID, userId);
        if (photoGallery != null) {
            intent.putExtra(ARG_PHOTO_GALLERY, photoGallery);
        }
        intent.putExtra(ARG_SELECTED_PHOTO_IDX, selectedPhotoIdx);
        return intent;
    }

    @Override
    public void onPhotoChanged(int position, int photoCount, boolean exactCount) {
        // The title counts from 1: position 0 of exactly 12 photos gives 1 and "12", while an
        // inexact count gives "12+".
        getSupportActionBar().setTitle(
                "  "
                        + getString(R.string.title_photo_gallery, position + 1, exactCount ? String
                        .valueOf(photoCount) : photoCount + "+"));
    }

    @Override
    public void onPhotoDeleted(long photoId) {
        changes.add(new Change(photoId, "delete", null));
        // The whole list replaces the result each time, so finishing at any point returns every
        // change made so far.
        saveResult();
    }

    @Override
    public void onPhotoCommentChanged(long photoId, String comment) {
        changes.add(new Change(photoId, "comment", comment));
        saveResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("changes", changes);
    }

    private void saveResult() {
        Intent intent = new Intent();
        intent.putExtra("changes", changes);
        setResult(RESULT_OK, intent);
    }

    /**
     * Serializable so the list can go into both a Bundle and an Intent extra.
     */
    public static class Change implements Serializable {
        public long id;
        public String action;
        public String data;

        public Change(long id, String action, String data) {
            this.id = id;
            this.action = action;
            this.data = data;
        }


    }
}
