/*
 * A FrameLayout that shows one gallery item at a time and keeps a window of up to three item views
 * (previous, shown, next) built by a GalleryAdapter around the current position. Touches pass
 * through a ScaleGestureDetector and a GestureDetector into doZoom, doScroll and doFling. doScroll
 * splits horizontal movement between panning the shown item's content and a swype offset that
 * slides a neighbour in. The offset lives in a view tag, and uiMode records which gesture owns the
 * view. Animator steps swype and fling animations on a Handler, and a committed swype calls
 * showItem, which rebuilds the window through dataSetChanged.
 */
package cz.evnorix.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.evnorix.gallery.adapters.GalleryAdapter;
import cz.evnorix.gallery.entities.GalleryItem;
import cz.evnorix.gallery.utils.IDisposable;

import java.util.ArrayList;

public class GalleryView extends FrameLayout implements IDisposable {
	
    public static final int POSITION_NONE = Integer.MIN_VALUE;
    
    /**
     * Fraction of the gallery width a released drag must pass to move to the neighbour; at width
     * 900 px the limit is 300 px, so a release at 250 px springs back.
     */
    private static final float SWYPE_TRASH_HOLD = 1f / 3f;
    /**
     * Length in milliseconds of every swype animation, whether it springs back or commits.
     */
    private static final int SWYPE_DURATION = 400;
    /**
     * Fling velocity is divided by this factor on every step of the fling animation.
     */
    private static final float FLING_DECELERATION = 1.5f;
    
    /**
     * The same singleton that initImageLoader configures.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    
    /**
     * Slot 0 holds the previous item, slot 1 the shown one and slot 2 the next; a slot is null
     * when its position lies outside the data.
     */
    private IGalleryItemView[] itemViews = new IGalleryItemView[3];
    /**
     * Evaluates to 1; the neighbour getters index one below and one above it.
     */
    private final int shownItemArrayIndex = itemViews.length / 2;
    /**
     * Stays -1 until the first showItem, and dataSetChanged does nothing while it is negative.
     */
    private int currentItemPosition = -1;
    
    /**
     * Null means no gesture holds the view; getUiMode then derives SCALE or NORMAL from the scale
     * detector.
     */
    private UiMode uiMode;
    
    private OnImageChangedListener onImageChangedListener;
    private OnPlayVideoClickListener onPlayVideoClickListener;
    
    private DisplayImageOptions options;
    private Drawable playVideoIconDrawable;
    
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    
    private GalleryAdapter adapter;
    /**
     * new Handler() binds to the looper of the thread that builds the view, so animation steps run
     * on that thread.
     */
    private Animator animator = new Animator(new Handler());
    
    /**
     * Dimension values compared directly with GestureDetector fling velocities; the swype one
     * applies while an item is displaced, the pan one while it is not.
     */
    private float flingSwypeVelocityThreshold;
    private float flingPanVelocityThreshold;
    
    private GestureListener gestureListener;
    
    /**
     * Stays null when the view is built without attributes and is handed to the adapter as it is.
     */
    private IGalleryItemView.Style galleryItemViewStyle;
    
    public GalleryView(Context context) {
		super(context);
		// No attributes, so no item style is built.
		initialize(context, null);
	}
    
    public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, context.obtainStyledAttributes(attrs, R.styleable.GalleryView));
	}
    
    @SuppressLint("NewApi")
    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, context.obtainStyledAttributes(attrs, R.styleable.GalleryView, defStyle, 0));
	}
    
    /**
     * Runs on every pinch step and scales the shown item around the focus point, but only when
     * that item allows zooming.
     */
    private void doZoom(float scaleFactor, float x, float y) {
		IGalleryItemView itemView = getShownItemView();
		if (itemView != null && itemView.canZoom())
			itemView.scaleBy(scaleFactor, x, y);
    }
    
    /**
     * Returns true only when it starts an animation: either a committing swype or a decelerating
     * pan of the shown item's content.
     */
    private boolean doFling(final float velocityX, final float velocityY) {
    	final IGalleryItemView itemView = getShownItemView();
    	if (itemView == null) {
    		return false;
    	}
    	// A non-zero offset means the item is already dragged sideways by doScroll.
    	final float itemViewOffset = getItemViewOffset(itemView);
    	
    	Log.d("!!!", "fling, velocityX=" + velocityX + ", velocityY=" + velocityY + ", swypeOffset=" + itemViewOffset + ", swypeVelocityThreshold = " + flingSwypeVelocityThreshold);
    	
    	final float absVelocityX = Math.abs(velocityX);
    	final float absVelocityY = Math.abs(velocityY);
    	
    	if (itemViewOffset != 0) {
    		// current image already swyped, let it finish first
    		if (absVelocityY > absVelocityX || absVelocityX < flingSwypeVelocityThreshold) {
    			// Vertical or slow flings leave the displaced item to the ACTION_UP handling in
    			// the touch listener, which judges it against the one-third threshold.
    			return false;
    		}
    		// otherwise perform fling of the swyping item view
    		uiMode = UiMode.FLING_SWYPE;
    		// A 1 px threshold commits to the neighbour for any offset. FLING_SWYPE is set first
    		// because the touch listener's ACTION_UP switch runs after the gesture detector and
    		// would otherwise start a second swype animation.
    		doSwypeAnimation(1);
    		return true;
    	}
    	
    	// Only scrollable content can be flung; otherwise the fling is not consumed.
    	if (!itemView.canScroll())
    		return false;
    	
    	// The fling is ignored only when both axes are below the threshold, so a fast fling on one
    	// axis alone is enough.
    	if (absVelocityX < flingPanVelocityThreshold && absVelocityY < flingPanVelocityThreshold)
    		return false;
    	
    	// otherwise perform scrolling of the pannning item view
		final float maxTime = 5f; //seconds
		
		uiMode = UiMode.PAN;
		// The animated value is elapsed time in seconds, running linearly from 0 to 5 over 5000
		// ms.
		animator.startAnimation(new Animation() {
			private double prevTime;
			private float vX = velocityX;
			private float vY = velocityY;
			private RectF rect = new RectF();
			
			@Override
			protected boolean animate(double time, boolean isStart, boolean isFinish) {
				if (isStart) {
					prevTime = time;
					return true;
				}
				// dT is in seconds, so velocity in px/s times dT gives pixels: at 3000 px/s and a
				// 15 ms step the content moves 45 px, then 30 px at the next step.
				double dT = time - prevTime;
				prevTime = time;
				
				// Returning false here makes Animator cancel the animation.
				if (!itemView.scrollBy((float) (vX * dT), (float)(vY * dT))) {
					// scroll is disabled by item view
					uiMode = null;
					return false;
				}
				
				// calculate new velocity
				vX = vX / FLING_DECELERATION;
				// Each step divides velocity by 1.5, so after ten steps it is under 2% of the
				// start and the content has all but stopped well before the 5 s end.
				vY = vY / FLING_DECELERATION;
				
				return true;
			}
		}, 0, maxTime, (int)(maxTime * 1000), new LinearInterpolator(), new Runnable() {
			
			@Override
			public void run() {
				uiMode = null;
			}
		}, null);
    	
		return true;
    }
    
    /**
     * Animates the magnitude of the current offset either back to 0, keeping the item, or out to
     * the full gallery width, which then moves to the neighbour.
     */
    private void doSwypeAnimation(final float trashHoldPx) {
    	final IGalleryItemView itemView = getShownItemView();
    	// A negative offset means the shown item sits to the right, with the previous item
    	// entering from the left; a positive one means the next item enters from the right.
    	float offset = getItemViewOffset(itemView);
    	
    	final int galleryWidth = getWidth();
    	Log.i("!!!", "preparing swype animation");
    	
    	Animation swypeAnimation;
		float endOffset;
		
		// Default ending for a spring-back or a missing neighbour: the offset is cleared, both
		// neighbours hidden and the mode released.
		Runnable onFinishCallback = new Runnable() {
			
			@Override
			public void run() {
				clearItemViewOffset(itemView);
				hideItemView(getPrevItemView());
				hideItemView(getNextItemView());
				uiMode = null;
			}
			
		};
		
		if (offset < 0) { // it is swyping to the left!
			// Works with the magnitude so the value runs from the offset toward 0 or toward the
			// width.
			offset = -offset;
			
			final IGalleryItemView prevItemView = getPrevItemView();
			if (prevItemView == null) {
				onFinishCallback.run();
				return;
			}
			swypeAnimation = new Animation() {
				
				@Override
				protected boolean animate(double value, boolean isStart, boolean isFinish) {
					final int left = (int) Math.round(value);
					setItemLeft(itemView, left);
					setItemViewOffset(itemView, (float) -value);
					// The previous item stays one full width left of the shown item so their edges
					// touch: at width 1000 and value 400 they sit at -600 and 400.
					setItemLeft(prevItemView, -galleryWidth + left);
					return true;
				}
				
			};
			// Below the threshold the item springs back; otherwise it slides fully aside and
			// showItem then rebuilds the window with the previous item shown at zero offset.
			if (offset < trashHoldPx) {
				endOffset = 0;
			}
			else {
				endOffset = galleryWidth;
				onFinishCallback = new Runnable() {
					
					@Override
					public void run() {
						showItem(currentItemPosition - 1);
						uiMode = null;
					}
				};
			}
		}
		else { // it is swyping to the right!
			// An offset of exactly zero also lands here; being below any positive threshold, it
			// animates from 0 to 0 and then runs the default ending.
			final IGalleryItemView nextItemView = getNextItemView();
			if (nextItemView == null) {
				onFinishCallback.run();
				return;
			}
			swypeAnimation = new Animation() {
				
				@Override
				protected boolean animate(double value, boolean isStart, boolean isFinish) {
					final int left = (int) Math.round(value);
					Log.v("!!!", "animation swype left = " + left);
					setItemViewOffset(itemView, (float) value);
					setItemLeft(itemView, -left);
					// At width 1000 and value 300 the shown item sits at -300 and the next one at
					// 700.
					setItemLeft(nextItemView, galleryWidth - left);
					return true;
				}
				
			};
			if (offset < trashHoldPx) {
				endOffset = 0;
			}
			else {
				endOffset = galleryWidth;
				onFinishCallback = new Runnable() {
					
					@Override
					public void run() {
						showItem(currentItemPosition + 1);
						uiMode = null;
					}
				};
			}
		}
		
		// startAnimation first cancels whatever animation is running.
		animator.startAnimation(swypeAnimation, offset, endOffset, SWYPE_DURATION, new DecelerateInterpolator(), onFinishCallback, null);
    }
    
    private boolean isItemViewVisible(IGalleryItemView itemView) {
    	return itemView instanceof View && ((View)itemView).getVisibility() == VISIBLE;
    }
    
    /**
     * GestureDetector distances are opposite to finger motion, so positive distanceX means the
     * finger moved left. Horizontal distance first unwinds any existing swype, then pans the
     * content, and whatever would push a content edge past the gallery edge becomes swype.
     */
    private boolean doScroll(float distanceX, float distanceY) {
    	// The local copy shadows the field; pinching, double-tap zoom and a fling swype all refuse
    	// scrolling here.
    	UiMode uiMode = getUiMode();
    	
    	switch (uiMode) {
    	case NORMAL:
    	case PAN:
    	case SWYPE:
    		break;
    	default:
    		return false;
    	}
    	
    	// Dragging stops any running fling or swype animation.
    	animator.cancelAnimation();
    	
		final IGalleryItemView itemView = getShownItemView();
		if (itemView == null)
			return false;
		
		// Whole pixels keep the int margins and the stored offset in step.
		distanceX = Math.round(distanceX);
		distanceY = Math.round(distanceY);
		float itemViewSwypeX = getItemViewOffset(itemView);
		final IGalleryItemView prevItemView = getPrevItemView();
		final IGalleryItemView nextItemView = getNextItemView();

		
		// An existing swype toward the previous item is unwound first: with a swype of -50 and
		// distanceX 80, the swype reaches 30 and flips sign, so 30 px go on as distance and the
		// swype restarts from 0.
		if (itemViewSwypeX < 0) {
			itemViewSwypeX += distanceX;
			distanceX = 0;
			if (itemViewSwypeX > 0) {
				distanceX = itemViewSwypeX;
				itemViewSwypeX = 0;
			}
		}
		else if (itemViewSwypeX > 0) {
			itemViewSwypeX += distanceX;
			distanceX = 0;
			if (itemViewSwypeX < 0) {
				distanceX = itemViewSwypeX;
				itemViewSwypeX = 0;
			}
		}
		
		final int galleryWidth = getWidth();
		final int galleryHeight = getHeight();
		
		// Non-scrollable items count as content exactly the gallery's size, so all horizontal
		// motion turns into swype and vertical motion into nothing.
		RectF contentRect = itemView.canScroll() ? itemView.getContentRect() : null;
		final Rect galleryView = new Rect(0, 0, galleryWidth, galleryHeight);
		
		if (contentRect == null) {
			contentRect = new RectF(0, 0, galleryWidth, galleryHeight);
		}
		
		// Shifts the rect the way a pan of this distance would move the content.
		contentRect.offset(-distanceX, -distanceY);
		
		
		// Content that would stay inside the gallery on both sides does not pan horizontally at
		// all; the whole distance becomes swype.
		if (contentRect.left >= galleryView.left && contentRect.right <= galleryView.right) {
			itemViewSwypeX += distanceX;
			distanceX = 0;
		}
		else if (contentRect.left > galleryView.left) {
			// The part that would open a gap on the left becomes swype: with left at -20 and
			// distanceX -50, the shifted left is 30, so the content pans 20 px to the edge and the
			// swype becomes -30.
			float dX = galleryView.left - contentRect.left;
			distanceX -= dX;
			itemViewSwypeX += dX;
		}
		else if (contentRect.right < galleryView.right) {
			// The mirror case for a gap opening on the right edge.
			float dX = galleryView.right - contentRect.right;
			distanceX -= dX;
			itemViewSwypeX += dX;
		}
		
		// Vertical panning is clamped so an edge stops at the gallery edge: with top -10 and
		// distanceY -40, the shifted top is 30, distanceY becomes -10, and the content moves 10 px
		// to top 0.
		if (contentRect.height() <= galleryView.height()) {
			distanceY = 0;
		}
		else if (contentRect.top > galleryView.top) {
			distanceY += contentRect.top - galleryView.top;
		}
		else if (contentRect.bottom < galleryView.bottom) {
			distanceY += contentRect.bottom - galleryView.bottom;
		}
		
		if (distanceX != 0 || distanceY != 0) {
			// scrollBy takes the content's own movement, hence the negation.
			itemView.scrollBy(-distanceX, -distanceY);
		}
		
		int itemViewSwypeXInt = Math.round(itemViewSwypeX);
		// Without a neighbour on that side, the item stays in place instead of sliding, and keeps
		// no swype for the next scroll to undo first.
		if (itemViewSwypeXInt < 0 && prevItemView == null) {
			itemViewSwypeXInt = 0;
			itemViewSwypeX = 0;
		}
		else if (itemViewSwypeXInt > 0 && nextItemView == null) {
			itemViewSwypeXInt = 0;
			itemViewSwypeX = 0;
		}
		
		// The ACTION_UP handling reads this mode: PAN just releases the view, while SWYPE starts
		// the swype animation.
		this.uiMode = itemViewSwypeXInt == 0 ? UiMode.PAN : UiMode.SWYPE;
		
		// Neighbours are placed one gallery width from the shown item's left edge, and only the
		// neighbour on the side being revealed is visible.
		if (itemViewSwypeXInt == 0) {
			setItemLeft(itemView, 0);
			if (prevItemView != null)
				hideItemView(prevItemView);
			if (nextItemView != null)
				hideItemView(nextItemView);
		}
		else if (itemViewSwypeXInt < 0) {
			setItemLeft(itemView, -itemViewSwypeXInt);
			if (prevItemView != null) {
				setItemLeft(prevItemView, -galleryWidth - itemViewSwypeXInt);
				showItemView(prevItemView);
			}
			if (nextItemView != null)
				hideItemView(nextItemView);
		}
		else if (itemViewSwypeXInt > 0) {
			setItemLeft(itemView, -itemViewSwypeXInt);
			if (nextItemView != null) {
				setItemLeft(nextItemView, galleryWidth - itemViewSwypeXInt);
				showItemView(nextItemView);
			}
			if (prevItemView != null)
				hideItemView(prevItemView);
		}
		// Stored so the next scroll, a fling or the release continues from this offset.
		setItemViewOffset(itemView, itemViewSwypeX);
		return true;
    }
    
    /**
     * Kept as a view tag so the offset moves with the view when dataSetChanged reorders slots.
     */
    private void setItemViewOffset(IGalleryItemView itemView, float offset) {
    	((View)itemView).setTag(R.id.tag_swype_offset, offset);
    }
    
    /**
     * A missing or non-numeric tag reads as zero offset.
     */
    private float getItemViewOffset(IGalleryItemView itemView) {
    	Object offset = ((View)itemView).getTag(R.id.tag_swype_offset);
    	if (offset instanceof Number) {
    		return ((Number)offset).floatValue();
    	}
    	return 0;
    }
    
    private void clearItemViewOffset(IGalleryItemView itemView) {
    	((View)itemView).setTag(R.id.tag_swype_offset, null);
    }
    
    /**
     * Double tap toggles zoom in NORMAL mode only: at scale 1 it zooms to max(2, maxZoom / 2)
     * around the tap, for example 3 when maxZoom is 6, and otherwise back to 1, both over 200 ms.
     * It returns false in every case.
     */
    private boolean doZoom(float x, float y) {
    	if (getUiMode() == UiMode.NORMAL) {
    		IGalleryItemView itemView = getShownItemView();
    		if (itemView != null && itemView.canZoom()) {
    			uiMode = UiMode.ZOOM;
    			final float scale = itemView.getScale();
    			Runnable onFinishCallback = new Runnable() {
					
					@Override
					public void run() {
						uiMode = null;
					}
				};
    			if (Math.abs(scale - 1F) < 0.0001F) {
    				itemView.zoomTo(Math.max(2, itemView.getMaxZoom() / 2), x, y, 200, onFinishCallback);
    			}
    			else {
    				itemView.zoomTo(1, 200, onFinishCallback);
    			}
    		}
    	}
    	return false;
    }
    
    public static void initImageLoader(ImageLoaderConfiguration config) {
        ImageLoader.getInstance().init(config);
    }
    
    public void setOnImageChangedListener(OnImageChangedListener l) {
		this.onImageChangedListener = l;
	}
    
    public void setOnPlayVideoClickListener(OnPlayVideoClickListener l) {
		this.onPlayVideoClickListener = l;
	}
    
    public void setDisplayImageOptions(DisplayImageOptions options) {
    	this.options = options;
    }
    
    public static ImageLoader getImageLoader() {
    	return imageLoader;
    }
    
    private void initialize(final Context context, TypedArray attrs) {
    	
    	// Attributes are read into the item style and recycled right away.
    	if (attrs != null) {
    		galleryItemViewStyle = new IGalleryItemView.Style(
    				attrs.getColor(R.styleable.GalleryView_itemDescriptionTextColor, Color.WHITE), 
    				attrs.getDimensionPixelSize(R.styleable.GalleryView_itemDescriptionTextTextSize, 0), 
    				attrs.getDimensionPixelSize(R.styleable.GalleryView_itemDescriptionTextMarginTop, -1), 
    				attrs.getDimensionPixelSize(R.styleable.GalleryView_itemDescriptionTextMarginBottom, -1), 
    				attrs.getDimensionPixelSize(R.styleable.GalleryView_itemDescriptionTextMarginLeft, -1), 
    				attrs.getDimensionPixelSize(R.styleable.GalleryView_itemDescriptionTextMarginRight, -1)
    				);
    		attrs.recycle();
    	}
    	
    	// The listener fields are instance initializers, which run before the constructor calls
    	// this method, so both are already set here.
    	mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    	mGestureDetector = new GestureDetector(context, mGestureListener, null, true);
    	
    	Resources resources = context.getResources();
    	flingSwypeVelocityThreshold = resources.getDimension(R.dimen.gallery_fling_swype_velocity_threshold);
    	flingPanVelocityThreshold = resources.getDimension(R.dimen.gallery_fling_pan_velocity_threshold);
    	
    	setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// cancelAnimation is true only if something was running; dropping the mode
					// lets the new gesture start from NORMAL.
					if (animator.cancelAnimation()) {
						uiMode = null;
					}
				}
				
				boolean handled = mScaleDetector.onTouchEvent(event);
				// The non-short-circuit |= feeds the event to the gesture detector even when the
				// scale detector has handled it.
				handled |= mGestureDetector.onTouchEvent(event);
				
				// This runs after the gesture detector has delivered onFling for this release, so
				// a fling that set FLING_SWYPE falls to default.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					UiMode uiMode = GalleryView.this.getUiMode();
					switch (uiMode) {
					case PAN:
						GalleryView.this.uiMode = null;
						return true;
					case SWYPE:
						// A drag released past one third of the width moves to the neighbour;
						// otherwise it springs back.
						GalleryView.this.doSwypeAnimation(getWidth() * SWYPE_TRASH_HOLD);
						return true;
					case ZOOM:
						GalleryView.this.uiMode = null;
						return true;
					default:
						break;
					}
				}
				
				return handled;
			}
		});
    }
    
    public void setData(ArrayList<GalleryItem> dataSource) {
    	setData(dataSource, 0);
	}
    
    /**
     * Existing item views are destroyed, and a new adapter is built from the current options, icon
     * and style. The forced showItem notifies the listener even when the index is unchanged, and
     * an empty list clamps the position to -1, so dataSetChanged builds nothing.
     */
    public void setData(ArrayList<GalleryItem> dataSource, int selectedIndex) {
    	removeAllGalleryItemViews();
    	adapter = new GalleryAdapter(getContext(), options, playVideoIconDrawable, dataSource, galleryItemViewStyle);
    	showItem(selectedIndex, true);
    	adapter.setOnPlayVideoClickListener(new GalleryAdapter.OnPlayVideoClickListener() {
			@Override
			public void playVideoClick(GalleryItem item) {
				if (GalleryView.this.onPlayVideoClickListener != null)
					GalleryView.this.onPlayVideoClickListener.playVideoClick(item);
			}
		});
    }
    
	/**
	 * Stored for adapters built later and forwarded to the current one.
	 */
	public void setPlayVideoIconDrawable(Drawable d) {
		playVideoIconDrawable = d;
		if (adapter != null) {
			adapter.setPlayVideoIconDrawable(d);
		}
	}
    
    private void showItem(int itemPosition) {
    	showItem(itemPosition, false);
    }
    
    /**
     * Clamps to the data range, so with 5 items a request for 7 shows 4 and a request for -2 shows
     * 0. Without force, the same position does nothing.
     */
    private void showItem(int itemPosition, boolean force) {
    	int count = adapter.getCount();
		if (itemPosition < 0)
			itemPosition = 0;
		if (itemPosition >= count)
			itemPosition = count - 1;
		if (itemPosition != currentItemPosition || force) {
			currentItemPosition = itemPosition;
			dataSetChanged();
			if (onImageChangedListener != null) {
				IGalleryItemView shownItemView = getShownItemView();
				// The listener receives the clamped position and a null item when no view fills
				// the shown slot.
				onImageChangedListener.imageChanged(shownItemView == null ? null : shownItemView.getGalleryItem(), itemPosition);
			}
		}
    }
    
    private IGalleryItemView getShownItemView() {
    	return itemViews[shownItemArrayIndex];
    }
    
    private IGalleryItemView getPrevItemView() {
    	return itemViews[shownItemArrayIndex - 1];
    }
    
    private IGalleryItemView getNextItemView() {
    	return itemViews[shownItemArrayIndex + 1];
    }
    
    public void setGestureListener(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}
    
    /**
     * Rebuilds the window around currentItemPosition: at position 4 it covers 3 to 5. After moving
     * from 4 to 5, the old view for 3 is destroyed, those for 4 and 5 move to slots 0 and 1, and 6
     * is instantiated.
     */
    private void dataSetChanged() {
    	if (currentItemPosition < 0 || adapter == null)
    		return;
    	int minPosition = currentItemPosition - shownItemArrayIndex;
		int maxPosition = minPosition + itemViews.length - 1;
		
		IGalleryItemView[] newViews = new IGalleryItemView[itemViews.length];
		for (IGalleryItemView itemView : itemViews) {
			if (itemView == null)
				continue;
			int position = adapter.getItemPosition(itemView);
			if (position >= minPosition && position <= maxPosition) {
				newViews[position - minPosition] = itemView;
			}
			else {
				adapter.destroyItem(this, itemView);
			}
		}
		int count = adapter.getCount();
		// Only empty slots whose position exists in the data are instantiated, so the first and
		// last items leave one neighbour slot null.
		for (int i = 0, position = minPosition; i < newViews.length; i++, position++) {
			if (newViews[i] != null) {
				continue;
			}
			if (position < 0 || position >= count) {
				continue;
			}
			newViews[i] = adapter.instantiateItem(this, position);
		}
		
		for (int i = 0; i < newViews.length; i++) {
			IGalleryItemView itemView = newViews[i];
			if (itemView == null) {
				continue;
			}
			// Every kept view loses its swype offset; only the centre one is placed at zero and
			// made visible.
			clearItemViewOffset(itemView);
			if (i == shownItemArrayIndex) {
				setItemLeft(itemView, 0);
				showItemView(itemView);
			}
			else {
				hideItemView(itemView);
			}
		}
		
		// Swapped in last, so the getters still return the old window while the loops run.
		this.itemViews = newViews;
    }
    
	private void hideItemView(IGalleryItemView itemView) {
		// The instanceof check also lets null pass silently.
		if (itemView instanceof View)
			((View) itemView).setVisibility(GONE);
	}
	
	private void showItemView(IGalleryItemView itemView) {
		((View) itemView).setVisibility(VISIBLE);
	}
	
	/**
	 * Moves the view sideways with equal left margin and negative right margin, so a MATCH_PARENT
	 * view keeps the gallery's width. LEFT gravity makes FrameLayout place it at that margin.
	 */
	private void setItemLeft(IGalleryItemView itemView, int left) {
		View view = (View) itemView;
		FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LayoutParams(-1, -1);
		}
		layoutParams.leftMargin = left;
		layoutParams.rightMargin = -left;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		view.setLayoutParams(layoutParams);
	}
	
	public void add(ArrayList<GalleryItem> dataSource) {
		if (adapter != null) {
			adapter.add(dataSource);
			// Refreshes the window so a neighbour that now exists gets a view; before setData this
			// does nothing.
			dataSetChanged();
		}
	}
	
	public void remove(int position) {
		if (adapter != null) {
			adapter.remove(position);
			// Removing at or after the current index keeps the same index, now holding the
			// following item. Removing earlier shifts it down, so removing 2 while showing 5 shows
			// 4, the same item as before.
			if (position >= currentItemPosition) {
				// reshow current item
				showItem(currentItemPosition, true);
			}
			else {
				showItem(currentItemPosition - 1, true);
			}
		}
	}
	
	@Override
	public void dispose() {
		// As on a new touch, a cancelled animation's mode is dropped, so setData starts from NORMAL.
		if (animator.cancelAnimation()) {
			uiMode = null;
		}
		removeAllGalleryItemViews();
		// add and remove do nothing until the next setData.
		adapter = null;
		
		System.gc();
	}
	
	private void removeAllGalleryItemViews() {
		// Hands each slot of the window to the adapter for destruction; before the first setData
		// there is no adapter and nothing happens.
		if (adapter != null) {
			for (IGalleryItemView itemView : itemViews) {
				adapter.destroyItem(this, itemView);
			}
		}
	}
	
	private UiMode getUiMode() {
		// A stored gesture mode wins; otherwise an active pinch counts as SCALE, which makes
		// doScroll refuse.
		return uiMode != null ? uiMode : mScaleDetector.isInProgress() ? UiMode.SCALE : UiMode.NORMAL;
	}
	
	
	/**
	 * Returning true from onScale makes each scale factor relative to the previous step, which
	 * suits the incremental scaleBy.
	 */
	private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			doZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	};
	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return doScroll(distanceX, distanceY);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return doZoom(e.getX(), e.getY());
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			return doFling(velocityX, velocityY);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The tap reaches the outside listener only once it is known not to be part of a
			// double tap.
			return gestureListener == null ? false : gestureListener.onSingleTapConfirmed();
		}
	};
	
	
	/**
	 * NORMAL and SCALE only come from getUiMode; the other values are stored while a drag, zoom or
	 * animation owns the view.
	 */
	private enum UiMode {
		NORMAL,
		SCALE,
		ZOOM,
		PAN,
		SWYPE,
		FLING_SWYPE
	}
	
	/**
	 * Receives the interpolated value; returning false stops the animation through
	 * cancelAnimation.
	 */
	private static abstract class Animation {
		protected abstract boolean animate(double value, boolean isStart, boolean isFinish);
	}
	
	/**
	 * Runs one animation at a time on the handler, stepping every ANIM_DELAY milliseconds until
	 * the duration has passed.
	 */
	private static class Animator {
		public static final int ANIM_DELAY = 15;

		private Runnable animationTask;
		private Animation animation;
		private Runnable onFinishCallback;
		private Runnable onCancelCallback;
		private int duration;
		private double startValue;
		private double endValue;
		private Interpolator timeInterpolator;
		private long startTime;
		private Handler handler;
		
		private Animator(Handler handler) {
			this.handler = handler;
		}
		
		/**
		 * Any running animation is cancelled first. The new one then gets a start call at
		 * startValue before its first timed step.
		 */
		public void startAnimation(final Animation animation, double startValue, double endValue, int duration, Interpolator timeInterpolator, Runnable onFinishCallback, Runnable onCancelCallback) {
			cancelAnimation();
			
			startTime = SystemClock.elapsedRealtime();
			this.duration = duration;
			this.animation = animation;
			this.startValue = startValue;
			this.endValue = endValue;
			this.onFinishCallback = onFinishCallback;
			this.onCancelCallback = onCancelCallback;
			this.timeInterpolator = timeInterpolator;
			
			animation.animate(startValue, true, false);
			
			animationTask = new Runnable() {
				@Override
				public void run() {
					// Steps still queued from a cancelled or replaced animation end here, since
					// cancelAnimation only clears the fields.
					if (Animator.this.animation != animation)
						return;
					long now = SystemClock.elapsedRealtime();
					long time = now - startTime;
					
					if (time >= Animator.this.duration) {
						Log.i("!!!", "finishing " + animation + ", time = " + time);
						// The last step always lands exactly on endValue, whatever the
						// interpolator returned before.
						animation.animate(Animator.this.endValue, false, true);
						if (Animator.this.onFinishCallback != null) {
							Animator.this.onFinishCallback.run();
							Animator.this.onFinishCallback = null;
						}
						Animator.this.animation = null;
						Animator.this.animationTask = null;
						Animator.this.onCancelCallback = null;
					}
					else {
						// Reposting comes before the step, so a step that cancels leaves a queued
						// task that exits at the identity check.
						Animator.this.handler.postDelayed(Animator.this.animationTask, ANIM_DELAY);
						// animate
						float timeFactor = Animator.this.timeInterpolator.getInterpolation((float) time / Animator.this.duration);
						// Linear mix of the endpoints: from 300 to 1000 at factor 0.5 the value is
						// 650.
						double value = Animator.this.startValue + (Animator.this.endValue - Animator.this.startValue) * timeFactor;
						if (!animation.animate(value, false, false)) {
							// animation returns false when it should stop
							cancelAnimation();
						}
					}
				}
			};
			
			handler.postDelayed(animationTask, ANIM_DELAY);
		}
		
		/**
		 * An animation whose duration has already passed counts as finished, so it gets its final
		 * step and finish callback rather than the cancel callback. Returns true whenever an
		 * animation was running.
		 */
		public boolean cancelAnimation() {
			if (animation != null) {
				Log.i("!!!", "canceling previous " + animation);
				
				long now = SystemClock.elapsedRealtime();
				long time = now - startTime;
				if (time >= duration) {
					animation.animate(endValue, false, true);
					if (onFinishCallback != null) {
						onFinishCallback.run();
					}
				}
				else {
					if (onCancelCallback != null) {
						onCancelCallback.run();
					}
				}
				animation = null;
				animationTask = null;
				onCancelCallback = null;
				onFinishCallback = null;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Called from showItem with the item in the shown slot, or null if there is none, and its
	 * clamped position.
	 */
	public static interface OnImageChangedListener {
		public void imageChanged(GalleryItem galleryItem, int position);
	}
	
	public static interface OnPlayVideoClickListener {
		void playVideoClick(GalleryItem item);
	}
	
	public static interface GestureListener {
		public boolean onSingleTapConfirmed();
	}
}
