/*
 * Stacks exactly two children vertically, a bubble view on top and an image below. It splits the
 * inner height so the image gets the lower half whenever the bubble fits in the upper half.
 * onMeasure sizes both children against exact parent specs, and onLayout places them from those
 * measured sizes, so both depend on the child order.
 */
package cz.pelsatra.android.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.util.Preconditions;

/**
 * Sets the bottom image so it fills the bottom of the layout (0.5 constraint)
 *
 */
public class ErrorLayout extends ViewGroup {


    public ErrorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    public ErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ErrorLayout(Context context) {
        super(context);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any other child count, or a width or height spec that is not EXACTLY, throws here
        // instead of measuring.
        Preconditions.checkState(getChildCount() == 2, "only 2 children are supported");
        Preconditions.checkState(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY, "only exactly mode is supported");
        Preconditions.checkState(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY, "only exactly mode is supported");

        View bubbleView = getChildAt(0);
        View imageView = getChildAt(1);

        assert bubbleView != null;
        assert imageView != null;

        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() -  getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        bubbleView.measure(widthMeasureSpec2, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        // The image gets half the inner height, or less if the bubble leaves less. With 800 px
        // inner height, a 300 px bubble gives the image 400, and a 500 px bubble gives it 300.
        int h2 = Math.min(height / 2, height - bubbleView.getMeasuredHeight());
        imageView.measure(widthMeasureSpec2, MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Preconditions.checkState(getChildCount() == 2, "only 2 children are supported");

        View bubbleView = getChildAt(0);
        View imageView = getChildAt(1);

        assert bubbleView != null;
        assert imageView != null;

        int height = b - t - getPaddingTop() -  getPaddingBottom();
        int divideHeight;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + bubbleView.getMeasuredWidth();

        int bottom;
        // A bubble taller than half is pinned to the top with the image right below it; otherwise
        // its bottom sits on the midline. With height 800 and a 300 px bubble, the bubble spans
        // 100 to 400 below the top padding and the image spans 400 to 800.
        if(bubbleView.getMeasuredHeight() > height / 2) {
            bottom = top + bubbleView.getMeasuredHeight();
            bubbleView.layout(left, top, right, bottom);
        }else {
            divideHeight = height / 2;
            bottom = top + divideHeight;
            top = bottom - bubbleView.getMeasuredHeight();
            bubbleView.layout(left, top , right, bottom);
        }

        right = left + imageView.getMeasuredWidth();
        top = bottom;
        bottom = bottom + imageView.getMeasuredHeight();
        imageView.layout(left, top, right, bottom);

    }


}
