/*
 * A toggle button that acts like a radio button in its group. Checking it makes it unclickable and
 * unchecks every other FilterButton in the group, which is found by walking up the ancestors to
 * one tagged "filter_container". Inside a LinearLayout it also adjusts its margins on each measure
 * pass so the button becomes a centered square.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import cz.pelsatra.android.util.ValueUtils;

/**
 * Custom toggle button which reset state of other button in its view group
 */
public class FilterButton extends ToggleButton {
	
	private static final String TAG_FILTER_CONTAINER = "filter_container";

	public FilterButton(Context context) {
		super(context);
	}

	public FilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FilterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Walks the ancestors, skipping parents that are not ViewGroups. It remembers the first
	 * ViewGroup and stops at the first one tagged filter_container, then passes both candidates to
	 * ValueUtils.nvl.
	 */
	private ViewGroup findFilterGroup() {
		ViewGroup parentContainer = null;
		ViewGroup filterContainer = null;
		
		ViewParent parent = getParent();
		
		while(parent != null) {
			if(!(parent instanceof ViewGroup)) {
				parent = parent.getParent();
				continue;
			}
			
			if(parentContainer == null) {
				parentContainer = (ViewGroup) parent;
			}
			
			if(TAG_FILTER_CONTAINER.equals(((ViewGroup)parent).getTag())) {
				filterContainer = (ViewGroup) parent;
				break;
			}

			parent = parent.getParent();
		}
		
		return ValueUtils.nvl(filterContainer, parentContainer);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		// A checked button cannot be clicked, so tapping it cannot uncheck it; only checking
		// another button clears it, and unchecking makes it clickable again.
		setClickable(!checked);
		
		if(!checked) {
			return;
		}

		// The other buttons are cleared with setChecked(false), which returns before reaching this
		// line, so the group is not walked again.
		disableFilterButtons(findFilterGroup());
	}

	/**
	 * Depth-first over the whole subtree. FilterButton is not a ViewGroup, so buttons are reached
	 * in the else branch; a null group does nothing.
	 */
	private void disableFilterButtons(ViewGroup viewGroup) {		
		if(viewGroup == null) {
			return;
		}
		
		int childCount = viewGroup.getChildCount();
		for(int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			if(view instanceof ViewGroup) {
				disableFilterButtons((ViewGroup)view);
			} else if(view != this && view instanceof FilterButton) {
				((FilterButton)view).setChecked(false);
			}
		}
	}
	
	/**
	 * Margins shrink the button to a centered square. Example: a 200x120 area (the spec plus the
	 * margins already set) gives square 120, horizontal margins of 40 and vertical margins of 0.
	 * This applies only inside a LinearLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if(layoutParams instanceof LinearLayout.LayoutParams) {
			
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
			// Adding the current margins back recovers the full area, so every pass computes the
			// same square even after the margins have shrunk the spec.
			int availableWidth = width + linearParams.leftMargin + linearParams.rightMargin;
			int availableHeight = height + linearParams.topMargin + linearParams.bottomMargin;
			int square = Math.min(availableWidth, availableHeight);
			int horizontalMargin = (availableWidth - square) / 2;
			int verticalMargin = (availableHeight - square) / 2;
			
			// setLayoutParams requests another layout, so the margins are reset only when they
			// differ; this keeps measuring from looping.
			if(linearParams.leftMargin != horizontalMargin || linearParams.rightMargin != horizontalMargin
					|| linearParams.topMargin != verticalMargin || linearParams.bottomMargin != verticalMargin) {
				linearParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
				this.setLayoutParams(linearParams);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
