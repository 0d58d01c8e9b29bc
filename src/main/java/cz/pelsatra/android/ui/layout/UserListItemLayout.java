/*
 * Lays out visible children as equal squares in repeating groups of three: two side by side
 * filling the width, then one centred on the next row. onMeasure picks the square size from the
 * width and adds up the height row by row. onLayout walks the children in the same order and uses
 * the same grouping, so both must keep the same rules. Children that are GONE are skipped and do
 * not use up a position.
 */
package cz.pelsatra.android.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.util.Preconditions;
import cz.obrirel.lide.R;

public class UserListItemLayout extends ViewGroup {
    /**
     * Side of every child square, set in onMeasure and read in onLayout.
     */
    private int childSize;
    private int childPaddingHorizontal = 0;
    private int childPaddingVertical = 0;

    public UserListItemLayout(Context context) {
        super(context);
    }

    public UserListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context.obtainStyledAttributes(attrs, R.styleable.UserListItemLayout));
    }

    public UserListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context.obtainStyledAttributes(attrs, R.styleable.UserListItemLayout, defStyle, 0));
    }

    /**
     * Index 0 of the styleable is the horizontal gap between the paired children and index 1 is
     * the vertical gap between rows; both default to 0.
     */
    private void initAttributes(TypedArray attr) {
        childPaddingHorizontal = attr.getDimensionPixelSize(0, 0);
        childPaddingVertical = attr.getDimensionPixelSize(1, 0);

        attr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int widthParallel = MeasureSpec.getSize(widthMeasureSpec);
        // The width must be bounded, because the square size is derived from it. An exact height
        // is also rejected, since the height always comes from the content.
        if (measureModeWidth == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException("unsupported width mode " + measureModeWidth);
        }

        final int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (measureModeHeight == MeasureSpec.EXACTLY) {
            throw new IllegalStateException("unsupported height mode " + MeasureSpec.getMode(heightMeasureSpec));
        }

        final int horPadding = getPaddingLeft() + getPaddingRight();
        final int availableSpace = widthParallel - horPadding - childPaddingHorizontal;
        // Two squares plus one gap fill the width: a width of 400 with 20 px of padding in total
        // and a 20 px gap gives (400 - 20 - 20) / 2 = 180.
        childSize = availableSpace / 2;

        int height = getPaddingTop() + getPaddingBottom();
        int childCount = getChildCount();
        int no = 0;
        final int childMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; ++i) {
            final View child = Preconditions.checkNotNull(getChildAt(i), "no child at position %s", i);
            if (child.getVisibility() != View.GONE) {
                child.measure(childMeasureSpec, childMeasureSpec);
                no++;
                // Positions 0 and 2 of each group of three start a new row, so only they add a row
                // height. Every row after the first also adds the vertical gap; three visible
                // children give 180 + 20 + 180 plus padding.
                int pos = (no - 1) % 3;
                if (pos == 0 || pos == 2) {
                    height += childSize;
                    if (no > 1) {
                        height += childPaddingVertical;
                    }
                }
            }
        }

        setMeasuredDimension(widthParallel, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        int x = getPaddingLeft();
        int no = 0;
        final int childCount = getChildCount();
        final int space = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // visible children go in groups of three: two side by side, then one centered below
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(x, y, x + childSize, y + childSize);
                int pos = no % 3;
                no++;
                if (pos == 0) {
                    x = x + childSize + childPaddingHorizontal;
                } else if (pos == 1) {
                    // The third child of a group is centred: with 380 px of inner width and
                    // childSize 180, it starts 100 px past the left padding.
                    x = getPaddingLeft() + (space - childSize) / 2;
                    y = y + childSize + childPaddingVertical;
                } else {
                    x = getPaddingLeft();
                    y = y + childSize + childPaddingVertical;
                }
            }
        }
    }
}
