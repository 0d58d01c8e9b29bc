/*
 * Gives all visible children one common size, the largest measured width and height among them. It
 * sets its own width to the sum of those widths plus horizontal margins and leaves positioning to
 * LinearLayout.
 */
package cz.pelsatra.android.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SegmentedButtonLayout extends LinearLayout {

    @TargetApi(11)
    public SegmentedButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    public SegmentedButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SegmentedButtonLayout(Context context) {
        super(context);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if(view != null && view.getVisibility() != View.GONE) {
                width = Math.max(width, view.getMeasuredWidth());

                int h = view.getMeasuredHeight();
                // Before API 11, vertical margins from FrameLayout.LayoutParams are counted into
                // the child height.
                if(Build.VERSION.SDK_INT < 11) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if(layoutParams instanceof FrameLayout.LayoutParams) {
                        h += ((FrameLayout.LayoutParams)layoutParams).topMargin;
                        h += ((FrameLayout.LayoutParams)layoutParams).bottomMargin;
                    }

                }
                height = Math.max(height, h);
            }
        }

        // Example: children measured 80, 120 and 100 wide are all remeasured to exactly 120,
        // giving a width of 360 plus their left and right margins.
        int wMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int hMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        int measuredWidth = 0;
        childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if(view != null && view.getVisibility() != View.GONE) {

                view.measure(wMs, hMs);
                measuredWidth += width;

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if(layoutParams instanceof LayoutParams) {
                    measuredWidth += ((LayoutParams)layoutParams).leftMargin;
                    measuredWidth += ((LayoutParams)layoutParams).rightMargin;
                }
            }
        }


        // The final size does not include this layout's own padding and does not follow the
        // incoming specs.
        setMeasuredDimension(measuredWidth, height);

    }
}
