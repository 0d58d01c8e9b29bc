/*
 * Lays out children as a grid of square cells: a fixed number of columns share the exact width,
 * and rows are added as needed. initAttributes reads the column count, the horizontal and vertical
 * gaps between cells and whether the gaps also run around the outer border. onMeasure derives the
 * cell width and height and the common square child size, and stores them in fields. onLayout then
 * reads those fields to place children row by row, centring each square inside its cell, so it
 * relies on onMeasure having run first.
 */
package cz.pelsatra.android.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.util.Preconditions;
import cz.obrirel.lide.R;

/**
 * This class provides functionality of layouting a squares grid - a table with
 * squared cells.
 *
 */
public class SquaresGridLayout extends ViewGroup {
    /**
     * Column count, 2 unless the attribute overrides it. It is used as a divisor in onMeasure and
     * onLayout.
     */
    private int cols = 2;
    private int cellPaddingHorizontal;
    private int cellPaddingVertical;
    /**
     * Width and height of one cell in pixels, computed in onMeasure. A cell can be larger than
     * childSize, and onLayout centres the child within it.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Set in onMeasure and read in onLayout.
     */
    private int childSize;
    /**
     * When true, gaps are added before the first and after the last column and row as well as
     * between them.
     */
    private boolean doBorderCellPadding;

    public SquaresGridLayout(Context context) {
        super(context);
    }

    public SquaresGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context.obtainStyledAttributes(attrs, R.styleable.SquaresGridLayout));
    }

    public SquaresGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context.obtainStyledAttributes(attrs, R.styleable.SquaresGridLayout, defStyle, 0));
    }

    /**
     * Handles only the attributes actually set, by their index in the styleable; any other index
     * is ignored and keeps its field default. The TypedArray is recycled here, so callers must not
     * use it afterwards.
     */
    private void initAttributes(TypedArray typedArray) {
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);

            // indices within the SquaresGridLayout styleable
            switch (attr) {
                case 3:
                    cols = typedArray.getInt(attr, 2);
                    break;
                case 1:
                    cellPaddingHorizontal = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 2:
                    cellPaddingVertical = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 0:
                    doBorderCellPadding = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // we only support width EXACTLY
        Preconditions.checkState(widthMode == MeasureSpec.EXACTLY, "unsupported width mode %s", widthMode);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        // Gap total across one row. For example, width 300, no view padding, 3 columns and a 10 px
        // gap give 2*10 = 20 between cells, or 4*10 = 40 with border gaps; that leaves cellWidth
        // 280/3 = 93 or 260/3 = 86 after integer division.
        int horPaddingSum = doBorderCellPadding ? ((cols + 1) * cellPaddingHorizontal) : (Math.max(0, cols - 1) * cellPaddingHorizontal);

        cellWidth = (availableWidth - horPaddingSum) / cols;

        // Ceiling of childCount/cols: 7 children in 3 columns give 6/3+1 = 3 rows. With no
        // children, Java truncates -1/3 to 0, so this still counts one row.
        int rows = ((getChildCount() - 1) / cols) + 1;
        int verPaddingSum = doBorderCellPadding ? ((rows + 1) * cellPaddingVertical) : (Math.max(0, rows - 1) * cellPaddingVertical);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST becomes wrap-to-content when the square cells fit, and fill-exactly otherwise.
        // For example, cellWidth 93, 3 rows and gaps of 20 need 299 px; a 250 px limit switches to
        // EXACTLY and shrinks the cells.
        if (heightMode == MeasureSpec.AT_MOST) {
            heightMode = height >= (cellWidth * rows + verPaddingSum) ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            childSize = cellWidth;
            cellHeight = cellWidth;
            setMeasuredDimension(width, (childSize * rows) + verPaddingSum);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // Continuing the example: (250 - 20) / 3 = 76, so cells are 93x76, and childSize is
            // the smaller side, 76, which keeps children square.
            cellHeight = (MeasureSpec.getSize(heightMeasureSpec) - verPaddingSum) / rows;
            childSize = Math.min(cellWidth, cellHeight);
            setMeasuredDimension(width, height);
        }

        // Every child is forced to exactly childSize on both axes, whatever its own layout params
        // say.
        int childMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);

        int l = getChildCount();
        for (int i = 0; i < l; ++i) {
            View ch = getChildAt(i);
            Preconditions.checkNotNull(ch, "no child at position %s", i).measure(childMeasureSpec, childMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Offsets that centre the square child in its cell: with a 93x76 cell and childSize 76, x
        // shifts by 8 and y by 0.
        int ox = getPaddingLeft() + (cellWidth - childSize) / 2;
        int y = getPaddingTop() + (cellHeight - childSize) / 2;

        if (doBorderCellPadding) {
            ox += cellPaddingHorizontal;
            y += cellPaddingVertical;
        }

        int x = ox;

        int im = getChildCount();
        for (int i = 0; i < im; ++i) {
            View ch = getChildAt(i);
            Preconditions.checkNotNull(ch, "no child at position %s", i).layout(x, y, x + childSize, y + childSize);

            // After the last column, x returns to the first column and y moves down one cell plus
            // the vertical gap. Otherwise x moves one cell plus the horizontal gap to the right.
            if ((i + 1) % cols == 0) {
                x = ox;
                y += cellHeight + cellPaddingVertical;
            } else {
                x += cellWidth + cellPaddingHorizontal;
            }
        }
    }
}
