/*
 * Shows one user's photos in a swipeable gallery, fetching further pages on demand and letting the
 * owner edit a photo's comment or delete it. Each resume reloads the configuration; once it
 * arrives, the fragment either shows the gallery it already holds or starts a loader for the first
 * page, optionally positioned at a requested photo id. Paging, deletion and comment edits each run
 * through a loader with its own id, and their callbacks update photoGallery and the GalleryView
 * together so that item positions stay aligned. Selection changes, deletions and comment changes
 * are reported to a PhotoGalleryListener owner.
 */
package cz.pelsatra.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.activity.SimpleInputActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.DeletePhotoRequest;
import cz.pelsatra.android.backend.request.EditPhotoRequest;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.fragment.dialog.ConfirmDialogFragment;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.loader.AsyncLoader;
import cz.pelsatra.android.loader.MorePhotosLoader;
import cz.pelsatra.android.loader.SimpleLoaderCallback;
import cz.pelsatra.android.util.UiUtils;
import cz.pelsatra.android.util.Utils;
import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;
import cz.evnorix.gallery.GalleryView;
import cz.evnorix.gallery.entities.GalleryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoGalleryFragment extends BaseFragment implements GalleryView.OnImageChangedListener, ConfirmDialogFragment.ConfirmDialogFragmentListener {

	public static final String FRAGMENT_CONFIRM_DIALOG = "confirm_dialog";

	public static final String ARG_USER_ID = "userId";
	public static final String ARG_PHOTO_GALLERY = "photoGallery";
	public static final String ARG_SELECTED_PHOTO_IDX = "selectedPhotoIdx";
	public static final String ARG_SELECTED_PHOTO_ID = "selectedPhotoId";
	public static final String ARG_FALLBACK_PHOTO = "fallbackPhoto";
	public static final String STATE_LOADING_MORE_PHOTOS = "loadingMorePhotos";

	/**
	 * Distinct loader ids let a page load, a delete and an edit be pending at once and be
	 * reattached separately after recreation.
	 */
	public static final int LOADER_PHOTOS = 1;
	public static final int LOADER_PHOTO_DELETE = 2;
	public static final int LOADER_PHOTO_EDIT = 3;

	public static final int DIALOG_PHOTO_DELETE = 1;
	/**
	 * Also used as the request code for the comment-editing activity, checked in onActivityResult.
	 */
	public static final int DIALOG_PHOTO_COMMENT = 2;

	private GalleryView galleryView;
	private Configuration configuration;
	private String userId;
	private PhotoGallery photoGallery;
	/**
	 * May equal photoGallery.size() when the trailing "load more" item is selected, so it is not
	 * always a valid photo index.
	 */
	private int selectedPhotoIdx;
	/**
	 * Photo id requested at creation; once the first page arrives it is turned into
	 * selectedPhotoIdx and set back to null.
	 */
	private Long selectedPhotoId;
	private int photoSize;
	/**
	 * Checked by loadMorePhotos, cleared when a page arrives and kept across recreation in saved
	 * state.
	 */
	private boolean loadingMorePhotos;
	/**
	 * True only when the signed-in user's id equals userId; it gates the menu and both edit
	 * actions through canEditPhoto.
	 */
	private boolean editable;
	private PhotoGalleryListener listener;

	/**
	 * Use when the gallery is already known; with a null gallery nothing is stored and the
	 * fragment fetches the first page itself.
	 */
	public static PhotoGalleryFragment instantiate(String userId, PhotoGallery photoGallery, int selectedPhotoIdx) {
		PhotoGalleryFragment ret = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		args.putInt(ARG_SELECTED_PHOTO_IDX, selectedPhotoIdx);
		if (photoGallery != null) {
			args.putSerializable(ARG_PHOTO_GALLERY, photoGallery);
		}
		ret.setArguments(args);
		return ret;
	}

	/**
	 * Use to open at a photo id; fallbackPhoto is shown alone if the server returns no gallery.
	 */
	public static PhotoGalleryFragment instantiate(String userId, long selectedPhotoId, Photo fallbackPhoto) {
		PhotoGalleryFragment ret = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		args.putLong(ARG_SELECTED_PHOTO_ID, selectedPhotoId);
		if (fallbackPhoto != null) {
			args.putSerializable(ARG_FALLBACK_PHOTO, fallbackPhoto);
		}
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		userId = args.getString(ARG_USER_ID);		
		
		// A fresh start reads the arguments, while recreation reads the state written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState == null) {
			photoGallery = args.containsKey(ARG_PHOTO_GALLERY) ? (PhotoGallery) args.getSerializable(ARG_PHOTO_GALLERY) : null;
			selectedPhotoIdx = args.getInt(ARG_SELECTED_PHOTO_IDX, 0);
			if (args.containsKey(ARG_SELECTED_PHOTO_ID)) {
				selectedPhotoId = args.getLong(ARG_SELECTED_PHOTO_ID);
			}
			loadingMorePhotos = false;
		}
		else {
			photoGallery = savedInstanceState.containsKey(ARG_PHOTO_GALLERY) ? (PhotoGallery) savedInstanceState.getSerializable(ARG_PHOTO_GALLERY) : null;
			selectedPhotoIdx = savedInstanceState.getInt(ARG_SELECTED_PHOTO_IDX, 0);
			if (savedInstanceState.containsKey(ARG_SELECTED_PHOTO_ID)) {
				selectedPhotoId = savedInstanceState.getLong(ARG_SELECTED_PHOTO_ID);
			}
			loadingMorePhotos = savedInstanceState.getBoolean(STATE_LOADING_MORE_PHOTOS, false);
		}
		
		// Keeps the index inside the gallery, e.g. a saved index 5 with 3 photos becomes 2, and an
		// empty gallery gives max(0, -1) = 0.
		if (photoGallery == null) {
			selectedPhotoIdx = 0;
		}
		else if (selectedPhotoIdx >= photoGallery.size()) {
			selectedPhotoIdx = Math.max(0, photoGallery.size() - 1);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The owner found here receives every onPhotoChanged, onPhotoDeleted and
		// onPhotoCommentChanged call.
		listener = Utils.findFragmentOwner(PhotoGalleryListener.class, this);		
		// Pixel width passed to configuration.getGalleryPhotoUrl for every photo URL.
		photoSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_full_width);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.photo_gallery, container, false);
		assert ret != null;
		
		galleryView = (GalleryView) ret.findViewById(R.id.gallery);
		
		galleryView.setDisplayImageOptions(Utils.getDefaultDisplayImageOptionsBuilder()
			.cacheInMemory(false)
			.showStubImage(0)
			.showImageForEmptyUri(0)
			.build());
			
		return ret;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause disconnects from the backend, so each resume connects again and reruns the whole
		// load path.
		refresh();
	};
	
	private void refresh() {
		// Drops any earlier connection for this fragment before connecting, so a retry does not
		// stack listeners.
		Backend.disconnect(this);
		UiUtils.showLoadingOverlay(getView());
		Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {

			@Override
			public void onData(Configuration data, boolean success) {
				// The configuration is stored even for an unsuccessful delivery, but only a
				// successful one continues the load.
				configuration = data;
				if (success) {
					onConfigurationLoaded();
				}
			}
			
			@Override
			public void onError(DataManagerException e) {
				onLoadError(e);
			}
		}, this, getActivity());
	}

	/**
	 * With a gallery in hand, it reattaches callbacks to any delete or edit loader left running
	 * and shows the gallery. Otherwise it reattaches to a running photos loader, and when
	 * initStartedLoaderCallback returns false it starts one, asking for the page around
	 * selectedPhotoId if one was requested.
	 */
	public void onConfigurationLoaded() {
		// E.g. a signed-in user with id "42" viewing userId "42" may edit; a visitor, or no
		// signed-in user, may not.
		editable = configuration.getUser() != null && userId.equals(configuration.getUser().getId());
		
		LoaderManager lm = getLoaderManager();
		if (photoGallery != null) {
			Utils.initStartedLoaderCallback(lm, LOADER_PHOTO_DELETE, photoDeleteLoaderCallback);
			Utils.initStartedLoaderCallback(lm, LOADER_PHOTO_EDIT, photoEditLoaderCallback);
			showGallery();
		} 
		else if (!Utils.initStartedLoaderCallback(lm, LOADER_PHOTOS, photoLoaderCallback)) {
			if (selectedPhotoId != null) {
				lm.restartLoader(LOADER_PHOTOS, MorePhotosLoader.createRequestedPhotoArgs(userId, selectedPhotoId), photoLoaderCallback);
			}
			else {
				lm.restartLoader(LOADER_PHOTOS, MorePhotosLoader.createArgs(userId), photoLoaderCallback);
			}
		}
	}
	
	/**
	 * The error overlay's retry action runs the whole refresh again, configuration included.
	 */
	private void onLoadError(Exception e) {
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
		Backend.disconnect(this);
	}
	
	private void showGallery() {
		UiUtils.showNoOverlay(getView());	
		galleryView.setOnImageChangedListener(this);
		galleryView.setData(photoGallery2galleryViewData(photoGallery), selectedPhotoIdx);
	}

	/**
	 * Before appending, the trailing "load more" item sits at index photoGallery.size(), e.g. 20
	 * photos put it at 20. Only when append reports a change is that item removed and the new page
	 * (with its own trailing item if more remain) added, keeping view positions equal to gallery
	 * positions.
	 */
	private void extendedGallery(PhotoGallery photoGalleryExtend) {
		int loaderIndex = photoGallery.size();
		if (photoGallery.append(photoGalleryExtend)) {
			// remove loader
			galleryView.remove(loaderIndex);
			galleryView.add(photoGallery2galleryViewData(photoGalleryExtend));
			selectedPhotoChanged();
		}
	}

	/**
	 * Builds one image item per photo and, when more pages exist, a trailing Loader item, so the
	 * view then holds size() + 1 items.
	 */
	private ArrayList<GalleryItem> photoGallery2galleryViewData(PhotoGallery photoGallery) {
		ArrayList<GalleryItem> data = new ArrayList<GalleryItem>(photoGallery.size());
		for (Photo photo : photoGallery.getPhotos()) {
			String photoUrl = configuration.getGalleryPhotoUrl(photo, photoSize);
			data.add(new GalleryItem(photoUrl, photo.getComment(), null, GalleryItem.ItemType.Image));
		}				
		if (photoGallery.isHasMore()) {
			data.add(new GalleryItem("", "", null, GalleryItem.ItemType.Loader));
		}
		
		return data;
	}
	
	@Override
	public void onStop() {
		// Releases the view's resources when stopped; the refresh run by the next onResume sets
		// its data again once configuration loads.
		galleryView.dispose();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(ARG_PHOTO_GALLERY, photoGallery);
		outState.putInt(ARG_SELECTED_PHOTO_IDX, selectedPhotoIdx);
		if (selectedPhotoId != null) {
			outState.putLong(ARG_SELECTED_PHOTO_ID, selectedPhotoId);
		}
		outState.putBoolean(STATE_LOADING_MORE_PHOTOS, loadingMorePhotos);		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu appears only for the owner with a real photo selected, which also keeps
		// selectedPhotoIdx in range for the lookup below; the comment action reads "create" when
		// the comment is empty and "edit" otherwise.
		if (canEditPhoto()) {
			inflater.inflate(R.menu.photo_gallery, menu);
			
			MenuItem itemComment = menu.findItem(R.id.action_comment);
			if (itemComment != null) {
				itemComment.setTitle(ValueUtils.isEmpty(photoGallery.getPhotos().get(selectedPhotoIdx).getComment()) ? R.string.action_comment_create : R.string.action_comment_edit);				
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
    	case R.id.action_comment:
    		editPhoto();
    		break;
    	case R.id.action_delete:
    		deletePhoto();
    		break;
    	default:
    		ret = super.onOptionsItemSelected(item);
    		break;
		}

		return ret;
	}
	
	/**
	 * Asks for confirmation first; the selected photo travels inside the dialog and comes back in
	 * onConfirm, so a later swipe does not change which photo is deleted.
	 */
	private void deletePhoto() {
		if (canEditPhoto()) {
			Photo selectedPhoto = getSelectedPhoto();
			FragmentManager fm = getChildFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			Fragment prev = fm.findFragmentByTag(FRAGMENT_CONFIRM_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}

			ConfirmDialogFragment.instantiate(DIALOG_PHOTO_DELETE, getString(R.string.title_delete_photo), getString(R.string.msg_confirm_photo_delete), selectedPhoto)
				.show(ft, FRAGMENT_CONFIRM_DIALOG);
		}
	}

	/**
	 * The progress dialog stays up until the delete callback hides it on success or error.
	 */
	private void doDeletePhoto(Photo photo) {
		ProgressDialogFragment.showProgress(getChildFragmentManager(), getString(R.string.msg_waiting));
		getLoaderManager().restartLoader(LOADER_PHOTO_DELETE, PhotoDeleteLoader.createArgs(photo), photoDeleteLoaderCallback);
	}
	
	/**
	 * Deferred through the handler, so the progress dialog and loader start on a later pass of the
	 * message loop rather than inside onActivityResult.
	 */
	private void doEditPhoto(final long photoId, final String comment) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ProgressDialogFragment.showProgress(getChildFragmentManager(), PhotoGalleryFragment.this.getString(R.string.msg_waiting));
				getLoaderManager().restartLoader(LOADER_PHOTO_EDIT, PhotoEditLoader.createArgs(photoId, comment), photoEditLoaderCallback);
			}
		});
	}

	private void editPhoto() {
		if (canEditPhoto()) {
			Photo selectedPhoto = getSelectedPhoto();
			FragmentManager fm = getChildFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			Fragment prev = fm.findFragmentByTag(FRAGMENT_CONFIRM_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}

			// the comment is edited in SimpleInputActivity, the result arrives in onActivityResult
			startActivityForResult(SimpleInputActivity.createIntent(getActivity(), selectedPhoto.getComment(), 
					getString(R.string.title_edit_comment), selectedPhoto, configuration.getMaxCommentLength()), DIALOG_PHOTO_COMMENT);
		}
	}

	/**
	 * Returns null without a gallery or when the index points at the trailing item, e.g. index 10
	 * in a 10-photo gallery.
	 */
	private Photo getSelectedPhoto() {
		return photoGallery != null && selectedPhotoIdx >= 0 && selectedPhotoIdx < photoGallery.size() ? photoGallery.getPhotos().get(selectedPhotoIdx) : null;
	}
	
	private boolean canEditPhoto() {
		return editable && getSelectedPhoto() != null;
	}
	
	/**
	 * Also called by the delete and edit callbacks with a null item to re-report the current
	 * selection. A position at or past size() means the trailing item is showing: the owner is
	 * told it is not the last and the next page is requested.
	 */
	@Override
	public void imageChanged(GalleryItem item, int position) {
		selectedPhotoIdx = position;
		if (position >= photoGallery.size()) {
			listener.onPhotoChanged(position, photoGallery.size(), false);
			loadMorePhotos();
		}
		else {
			Photo photo = photoGallery.getPhotos().get(position);
			if (ValueUtils.isEmpty(photo.getComment())) {
				
			}
			selectedPhotoChanged();
		}
	}

	/**
	 * The last flag is true only when no further pages exist; invalidating the menu recomputes its
	 * visibility and the comment title for the new photo.
	 */
	private void selectedPhotoChanged() {
		listener.onPhotoChanged(selectedPhotoIdx, photoGallery.size(), !photoGallery.isHasMore());
		getActivity().supportInvalidateOptionsMenu();
	}

	private void loadMorePhotos() {
		if (!loadingMorePhotos) {
			// The next page is requested after the id of the last photo already held.
			getLoaderManager().restartLoader(LOADER_PHOTOS, MorePhotosLoader.createArgs(userId, photoGallery.getLastPhotoId()), photoLoaderCallback);
		}
	}

	/**
	 * Serves both the first page and later pages, told apart by whether photoGallery is still
	 * null.
	 */
	private SimpleLoaderCallback<PhotoGallery> photoLoaderCallback = new SimpleLoaderCallback<PhotoGallery>() {

		@Override
		public Loader<Result<PhotoGallery>> onCreateLoader(int id, Bundle bundle) {
			return new MorePhotosLoader(getActivity(), bundle);
		}

		@Override
		public void onLoadFinished(Loader<Result<PhotoGallery>> loader, Result<PhotoGallery> result) {
			// Destroyed once consumed, so a later reinit of the same id does not redeliver this
			// result.
			getLoaderManager().destroyLoader(loader.getId());

			if (result.getStatus() == Result.Status.ERROR) {
				onLoadError(result.getException());
			} 
			else {
				if (photoGallery == null) {
					photoGallery = result.getData();
					if (photoGallery == null) {
						Bundle args = getArguments();
						if (args.containsKey(ARG_FALLBACK_PHOTO)) {
							// A one-photo gallery with no further pages; the requested id is
							// dropped because the fallback is the only photo.
							photoGallery = new PhotoGallery(Arrays.asList(new Photo[] { (Photo) args.getSerializable(ARG_FALLBACK_PHOTO) }), false, userId);
							selectedPhotoId = null;
						}
						else {
							// Without a fallback photo there is nothing to show, so the load
							// counts as failed and the retry loads it again.
							onLoadError(null);
							return;
						}
					}
					// E.g. ids [7, 9, 12] with 9 requested select index 1; an id not in the page
					// leaves index 0.
					if (selectedPhotoId != null) {
						selectedPhotoIdx = 0;
						int idx = -1;
						for (Photo photo : photoGallery.getPhotos()) {
							idx++;
							if (selectedPhotoId.equals(photo.getId())) {
								selectedPhotoIdx = idx;
								break;
							}
						}
						selectedPhotoId = null;
					}
					showGallery();
				}
				else {
					loadingMorePhotos = false;
					extendedGallery(result.getData());
				}
			}
		}
	};
	
	/**
	 * On success it informs the owner, then removes the photo from both the gallery and the view
	 * at the same index.
	 */
	private SimpleLoaderCallback<Boolean> photoDeleteLoaderCallback = new SimpleLoaderCallback<Boolean>() {

		@Override
		public Loader<Result<Boolean>> onCreateLoader(int id, Bundle bundle) {
			return new PhotoDeleteLoader(getActivity(), bundle);
		}

		@Override
		public void onLoadFinished(Loader<Result<Boolean>> loader, Result<Boolean> result) {
			getLoaderManager().destroyLoader(loader.getId());

			UiUtils.hideProgressDialog(PhotoGalleryFragment.this);
			if (result.getStatus() == Result.Status.ERROR) {
				UiUtils.showErrorDialog(getActivity(), result.getException());
			} 
			else {
				if (Boolean.TRUE.equals(result.getData())) {
					long photoId = ((PhotoDeleteLoader) loader).getPhotoId();
					listener.onPhotoDeleted(photoId);					
					if (photoGallery != null) {
						int photoIdx = photoGallery.findIndexById(photoId);
						if (photoIdx >= 0) {
							// Deleting the only remaining photo closes the activity instead of
							// leaving an empty gallery.
							if (photoGallery.getPhotos().size() <= 1) {
								getActivity().finish();
							}
							else {
								photoGallery.remove(photoIdx);
								galleryView.remove(photoIdx);
								// E.g. 5 photos with index 4 deleted leaves size 4: with more
								// pages, index 4 is the trailing item and triggers a page load;
								// otherwise it becomes 3.
								if (selectedPhotoIdx >= photoGallery.size()) {
									selectedPhotoIdx = photoGallery.isHasMore() ? photoGallery.size() : photoGallery.size() - 1;
								}
								imageChanged(null, selectedPhotoIdx);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * On success it stores the new comment locally and rebuilds the whole view data, keeping the
	 * current selection.
	 */
	private SimpleLoaderCallback<Boolean> photoEditLoaderCallback = new SimpleLoaderCallback<Boolean>() {

		@Override
		public Loader<Result<Boolean>> onCreateLoader(int id, Bundle bundle) {
			return new PhotoEditLoader(getActivity(), bundle);
		}

		@Override
		public void onLoadFinished(Loader<Result<Boolean>> loader, Result<Boolean> result) {
			getLoaderManager().destroyLoader(loader.getId());

			UiUtils.hideProgressDialog(PhotoGalleryFragment.this);
			if (result.getStatus() == Result.Status.ERROR) {
				UiUtils.showErrorDialog(getActivity(), result.getException());
			} 
			else {
				if (Boolean.TRUE.equals(result.getData())) {
					PhotoEditLoader photoEditLoader = (PhotoEditLoader) loader;
					listener.onPhotoCommentChanged(photoEditLoader.getPhotoId(), photoEditLoader.getComment());					
					// update local data
					long photoId = photoEditLoader.getPhotoId();
					int photoIdx = photoGallery.findIndexById(photoId);
					if (photoIdx >= 0) {
						photoGallery.getPhotos().get(photoIdx).setComment(photoEditLoader.getComment());
						galleryView.setData(photoGallery2galleryViewData(photoGallery), selectedPhotoIdx);
						// refresh current comment in title
						if (photoIdx == selectedPhotoIdx) {
							imageChanged(null, selectedPhotoIdx);
						}
					}
				}
			}
		}
	};

	@Override
	public void onConfirm(int dialogId, Serializable object) {
		switch (dialogId) {
		case DIALOG_PHOTO_DELETE:
			doDeletePhoto((Photo) object);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// The photo sent as the tag to SimpleInputActivity comes back in the "tag" extra with the
		// edited text in "text".
		if (requestCode == DIALOG_PHOTO_COMMENT) {
			if (resultCode == Activity.RESULT_OK) {
				Photo photo = (Photo) data.getSerializableExtra("tag");
				String comment = data.getStringExtra("text");
				doEditPhoto(photo.getId(), comment);
			}
		} 
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Implemented by the owner found in onAttach; position and total let it show progress such as
	 * "3 of 20".
	 */
	public interface PhotoGalleryListener {
		void onPhotoChanged(int position, int total, boolean last);
		void onPhotoDeleted(long photoId);
		void onPhotoCommentChanged(long photoId, String comment);
	}

	/**
	 * Deletes one photo by id and upload hash through a blocking Rpc call on the loader's
	 * background thread; any exception becomes an error Result. The args are kept so the callback
	 * can read back which photo was deleted.
	 */
	public static class PhotoDeleteLoader extends AsyncLoader<Boolean> {

		public static final String ARG_PHOTO_ID = "photoId";
		public static final String ARG_UPLOAD_HASH = "uploadHash";
		
		private Bundle args;

		public PhotoDeleteLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		@Override
		public Bundle getArgs() {
			return args;
		}

		@Override
		public Result<Boolean> loadInBackground() {
			Result<Boolean> ret;

			try {
				ret = Result.ok(Rpc.call(new DeletePhotoRequest(getPhotoId(), getUploadHash())));
			} 
			catch (Exception e) {
				ret = Result.error(e, "photo delete failed");
			}

			return ret;
		}

		private long getPhotoId() {
			return args.getLong(ARG_PHOTO_ID);
		}

		private String getUploadHash() {
			return args.getString(ARG_UPLOAD_HASH);			
		}
		
		/**
		 * Carries both values the delete request needs, read back by getPhotoId and getUploadHash.
		 */
		public static Bundle createArgs(Photo photo) {
			Bundle args = new Bundle();
			args.putLong(ARG_PHOTO_ID, photo.getId());
			args.putString(ARG_UPLOAD_HASH, photo.getUploadHash());
			return args;
		}
	}

	/**
	 * Sends a new comment for one photo through a blocking Rpc call, turning any exception into an
	 * error Result; the callback reads the id and comment back from the same args.
	 */
	public static class PhotoEditLoader extends AsyncLoader<Boolean> {

		public static final String ARG_PHOTO_ID = "photoId";
		public static final String ARG_COMMENT = "comment";

		private Bundle args;

		public PhotoEditLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		@Override
		public Bundle getArgs() {
			return args;
		}

		@Override
		public Result<Boolean> loadInBackground() {
			Result<Boolean> ret;

			try {
				ret = Result.ok(Rpc.call(new EditPhotoRequest(getPhotoId(), getComment())));
			} 
			catch (Exception e) {
				ret = Result.error(e, "photo delete failed");
			}

			return ret;
		}

		private long getPhotoId() {
			return args.getLong(ARG_PHOTO_ID);
		}

		private String getComment() {
			return args.getString(ARG_COMMENT);			
		}
		
		public static Bundle createArgs(long photoId, String comment) {
			Bundle args = new Bundle();
			args.putLong(ARG_PHOTO_ID, photoId);
			args.putString(ARG_COMMENT, comment);
			return args;
		}
	}
}
