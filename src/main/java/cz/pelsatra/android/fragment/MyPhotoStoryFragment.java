/*
 * Hosts a child fragment stack for the camera, photo upload with comment, own profile and profile
 * edit screens, swapping them in one container. Each show method acts only while the fragment is
 * added and live. Otherwise it stores the request in pendingAction and pendingActionParam, and
 * onStart replays it. live is set in onStart and cleared in onSaveInstanceState, so requests made
 * after state is saved wait for the next start. The camera needs the CAMERA and
 * WRITE_EXTERNAL_STORAGE permissions. When either is missing they are requested, and a grant of
 * both sets afterPermission so that onResume opens the camera with the stored refresh flag.
 */
package cz.pelsatra.android.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.io.File;

public class MyPhotoStoryFragment extends BaseFragment implements BackPressInterceptor, CanNavigateBack, CameraFragment.Parent, PhotoUploadFragment.PhotoCommentListener, MyProfileFragment.Parent, MyProfileEditFragment.MyProfileEditFragmentInterface {

    private static int PERMISSION_REQUEST_CODE = 1234;
    static final int REQUEST_CODE_CHOICE_EXTERNAL_PHOTO = 1001;
    static final int REQUEST_CODE_PHOTO_GALLERY = 1002;
    /**
     * Request code matched in onRequestPermissionsResult for the camera permission pair.
     */
    static final int REQUEST_CODE_PERMISSION = 17;
    /**
     * Tags under which each child fragment is added, so the show methods can reuse an existing
     * instance from the child FragmentManager.
     */
    public static final String FRAGMENT_CAMERA = "camera";
    public static final String FRAGMENT_PHOTO_COMMENT = "photoComment";
    public static final String FRAGMENT_MY_PROFILE = "myProfile";
    public static final String FRAGMENT_MY_PROFILE_EDIT = "myProfileEdit";

    /**
     * Only one deferred navigation is kept; a later deferred call overwrites an earlier one. The
     * parameter is a Boolean refresh flag for SHOW_CAMERA, a File for SHOW_PHOTO_COMMENT and null
     * for the profile screens.
     */
    private PendingAction pendingAction;
    private Object pendingActionParam;
    /**
     * Refresh flag carried across the permission request until onResume opens the camera with it.
     */
    private Boolean refreshOnCamera;
    private boolean live = false;
    /**
     * True from a grant of both camera permissions until onResume has opened the camera. While
     * true, showCamera skips clearing the back stack.
     */
    private boolean afterPermission = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_fragment_container, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set before the replay so that the show methods below act instead of deferring again.
        live = true;

        // Every pending action is replayed here.
        if (pendingAction != null) {
            switch (pendingAction) {
                case SHOW_CAMERA: {
                    // pendingAction is cleared before the call, so a call that defers again can
                    // store its own action.
                    pendingAction = null;

                    if (ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            // Permissions already granted
                            showCamera((Boolean) pendingActionParam);
                    } else {
                        // Without both permissions the refresh flag is kept for onResume, and the
                        // camera opens only after a grant.
                        refreshOnCamera=(Boolean) pendingActionParam;
                        requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_PERMISSION);
                    }

                    break;
                }
                case SHOW_PHOTO_COMMENT: {
                    pendingAction = null;
                    showPhotoComment((File) pendingActionParam);
                    break;
                }
                case SHOW_MY_PROFILE: {
                    pendingAction = null;
                    showMyProfile();
                    break;
                }
                case SHOW_MY_PROFILE_EDIT: {
                    pendingAction = null;
                    showMyProfileEdit();
                    break;
                }
                default:
                    break;
            }
            pendingActionParam = null;
        } else if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            if (ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    // Permissions already granted
                    showCamera(false);
            } else {
                refreshOnCamera=false;
                requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_PERMISSION);
            }
        }
    }

    // Callback after Permission Grant or Deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only a grant of both permissions arms afterPermission. After a denial nothing
                // opens, and a later onStart with an empty back stack asks again.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    live = true;
                    afterPermission = true;
                }
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(afterPermission){
            // afterPermission is still true during this call, so showCamera keeps the back stack.
            // It is reset only afterwards.
            showCamera(refreshOnCamera);
            afterPermission = false;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared before saving, so any show call from here until the next onStart is stored as
        // pending rather than committing a transaction after state is saved.
        live = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showCamera(boolean refresh) {
        if (isAdded() && live) {
            if(!afterPermission) {
                try {
                    // Clearing can throw IllegalStateException; the camera request is then stored
                    // and replayed on the next start.
                    Utils.clearBackStack(getChildFragmentManager());
                } catch (IllegalStateException e) {
                    LogExt.e(LOG_TAG, "can't clear back stack", e);

                    pendingAction = PendingAction.SHOW_CAMERA;
                    pendingActionParam = refresh;
                    return;
                }
            }


            Utils.logEvent("zmenaScreeny", new String[]{"name", "Můj fotopříběh"});

            // An existing tagged CameraFragment is reused, so refresh acts on the instance already
            // in the container.
            CameraFragment fragment = (CameraFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_CAMERA);
            if (fragment == null) {
                fragment = new CameraFragment();
            }

            if (refresh) {
                fragment.refresh();
            }

            // Committed without a back stack entry, so the camera forms the base of the child
            // stack.
            showFragment(fragment, FRAGMENT_CAMERA,false);
        } else {
            pendingAction = PendingAction.SHOW_CAMERA;
            pendingActionParam = refresh;
        }
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackstack) {
        showFragment(getChildFragmentManager().beginTransaction(), fragment, tag, addToBackstack);
    }

    /**
     * Replaces whatever occupies R.id.fragment_container. With addToBackstack the replacement can
     * be undone by a pop, as onBackPressed, navigateBackIfPossible and onMyProfileSaved do.
     */
    private void showFragment(FragmentTransaction ft, Fragment fragment, String tag, boolean addToBackstack) {
        ft.replace(R.id.fragment_container, fragment, tag);
        if (addToBackstack) {
            ft.addToBackStack(null);
        }
        // commit() is asynchronous, so the replacement is applied later on the main thread.
        ft.commit();

        // force menu state update
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showPhotoComment(File photo) {
        if (isAdded() && live) {
            // Clearing first puts the comment screen directly above the base screen.
            Utils.clearBackStack(getChildFragmentManager());

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            PhotoUploadFragment fragment = (PhotoUploadFragment) fm.findFragmentByTag(FRAGMENT_PHOTO_COMMENT);
            // Example: an upload fragment for photo A, when photo B is requested, is removed in
            // the same transaction and replaced by a new one for B. A fragment matching the photo
            // is reused.
            if (fragment != null && !fragment.matches(photo)) {
                ft.remove(fragment);
                fragment = null;
            }

            if (fragment == null) {
                fragment = PhotoUploadFragment.instantiate(photo);
            }

            showFragment(ft, fragment, FRAGMENT_PHOTO_COMMENT, true);
        } else {
            pendingAction = PendingAction.SHOW_PHOTO_COMMENT;
            pendingActionParam = photo;
        }
    }

    @Override
    public void choiceExternalPhoto() {
        // Opens a content picker for any image type, directly and without the added and live
        // check. The result returns under REQUEST_CODE_CHOICE_EXTERNAL_PHOTO.
        Intent chooseFile = new Intent();
        chooseFile.setType("image/*");
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(chooseFile, REQUEST_CODE_CHOICE_EXTERNAL_PHOTO);
    }

    @Override
    public void showMyProfile() {
        if (isAdded() && live) {
            Utils.clearBackStack(getChildFragmentManager());

            Utils.logEvent("zmenaScreeny", new String[]{"name", "Můj profil"});

            MyProfileFragment fragment = (MyProfileFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_MY_PROFILE);
            if (fragment == null) {
                fragment = new MyProfileFragment();
            }

            // Pushed with a back stack entry after clearing, so one back press returns to the base
            // screen.
            showFragment(fragment, FRAGMENT_MY_PROFILE, true);
        } else {
            pendingAction = PendingAction.SHOW_MY_PROFILE;
            pendingActionParam = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when the child back stack is empty, and true after popping one entry.
        return getChildFragmentManager().popBackStackImmediate();
    }

    @Override
    public void showMyProfileEdit() {
        // No back stack clearing here, so the edit screen stacks on top of the profile and one pop
        // returns to it.
        if (isAdded() && live) {
            Utils.logEvent("zmenaScreeny", new String[]{"name", "Můj profil - edit"});

            MyProfileEditFragment fragment = (MyProfileEditFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_MY_PROFILE_EDIT);
            if (fragment == null) {
                fragment = new MyProfileEditFragment();
            }

            showFragment(fragment, FRAGMENT_MY_PROFILE_EDIT, true);
        } else {
            pendingAction = PendingAction.SHOW_MY_PROFILE_EDIT;
            pendingActionParam = null;
        }
    }

    @Override
    public void onMyProfileSaved(UserProfile profile) {
        // Pops the edit screen's entry asynchronously, returning to the screen beneath it.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void navigateBackIfPossible() {
        getChildFragmentManager().popBackStackImmediate();
    }

    private enum PendingAction {
        SHOW_CAMERA, SHOW_MY_PROFILE, SHOW_MY_PROFILE_EDIT, SHOW_PHOTO_COMMENT
    }
}
