/*
 * Sizes a square photo from the available width, derives a button size from the photo radius and
 * the side space, and places each child according to its type. onMeasure stores profilePhotoRadius
 * and buttonSize in fields that onLayout then reads, so layout depends on the previous measure
 * pass. Buttons, labels and a progress bar are placed along the bottom edge of the photo. Which
 * slot a button or label takes depends on its position among the children.
 */
package cz.pelsatra.android.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.pelsatra.android.ui.ProfilePhotoView;
import cz.obrirel.lide.R;

/**
 * Lays out the profile photo, {@link ProfilePhotoView}, with buttons and labels placed around its circle.
 *
 */
public class ProfileDetailLayout extends ViewGroup {

    private int profilePhotoPadding;
    private int buttonsPadding;
    private int profilePhotoRadius;
    private int buttonSize;
    private int leftButtonOffsetX;
    private int leftButtonOffsetY;
    private int rightButtonOffsetX;
    private int rightButtonOffsetY;
    /**
     * Defaults in pixels; init replaces them with styled attribute values when attributes are
     * given.
     */
    private int labelsPadding = 40;

    private int progressSize = 40;

    public ProfileDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        profilePhotoPadding = 100;
        buttonsPadding = 30;
        init(context, attrs);
    }

    public ProfileDetailLayout(Context context) {
        super(context);
        profilePhotoPadding = 100;
        buttonsPadding = 30;
        init(context, null);
    }

    /**
     * Values are read by raw index into the ProfileDetailLayout styleable, so these indices must
     * follow its attribute order. The constructors set the two paddings beforehand so that the
     * no-attributes path keeps them.
     */
    private void init(Context context, AttributeSet attrs) {

        if(attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProfileDetailLayout);

            assert attributes != null;
            profilePhotoPadding = attributes.getDimensionPixelSize(4, 100);
            buttonsPadding = attributes.getDimensionPixelSize(0, 30);

            leftButtonOffsetX = attributes.getDimensionPixelSize(2, 0);
            leftButtonOffsetY = attributes.getDimensionPixelSize(3, 0);

            rightButtonOffsetX = attributes.getDimensionPixelSize(5, 0);
            rightButtonOffsetY = attributes.getDimensionPixelSize(6, 0);

            labelsPadding = attributes.getDimensionPixelSize(1, 40);

            attributes.recycle();
        }




    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int childCount = getChildCount();
        if(childCount == 0) {
            return ;
        }

        // the width of the layout without padding
        int paddedWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();


        // profile photo indent on left and right side
        int profilePhotoSize = paddedWidth - profilePhotoPadding * 2;

        int center = paddedWidth / 2;
        int maxButtonSize = center - buttonsPadding;
        // we want to compute button size so that we know the location of labels.

        profilePhotoRadius = profilePhotoSize / 2;
        // b and c are coefficients of a quadratic in the button size. Its discriminant d
        // simplifies to 16·R·(R + m), with R the radius and m the maximum button size, so it is
        // never negative for non-negative R and m. Example: a padded width of 600 with default
        // paddings gives R 200, m 270, b −1340 and d 1504000. buttonSize is then round(1340 −
        // 1226.4) = 114.
        double b = -2 * maxButtonSize - 4 * profilePhotoRadius;
        double c = (Math.pow(maxButtonSize, 2));
        double d = Math.pow(b, 2) - 4 * c;

        buttonSize = (int) Math.round( -b - Math.sqrt(d));
        // When the smaller root rounds to zero or below, the other root is used.
        if(buttonSize <= 0) {
            buttonSize = (int) Math.round(-b + Math.sqrt(d));
        }

        int photoMeasuredSize = MeasureSpec.makeMeasureSpec(profilePhotoSize, MeasureSpec.EXACTLY);
        int buttonsMeasureSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        // Labels may be at most maxButtonSize minus half the label padding wide, 250 px in the
        // example above, and choose their own height.
        int labelsMeasureSpec = MeasureSpec.makeMeasureSpec(maxButtonSize - labelsPadding / 2, MeasureSpec.AT_MOST);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int labelHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);

            if(view == null || view.getVisibility() == View.GONE) {
                continue;
            }
            // Button extends TextView, so the Button and ProgressBar checks must come before the
            // TextView check. Children of any other type are not measured, and the tallest label
            // adds to the layout height.
            if(view instanceof ImageView || "image".equals(view.getTag())) {
                view.measure(photoMeasuredSize, photoMeasuredSize);
            } else if(view instanceof Button) {
                view.measure(buttonsMeasureSpec, buttonsMeasureSpec);
            }  else if(view instanceof ProgressBar) {
                view.measure(buttonsMeasureSpec, buttonsMeasureSpec);
            } else if(view instanceof TextView) {
                view.measure(labelsMeasureSpec, unspecified);
                labelHeight = Math.max(labelHeight, view.getMeasuredHeight());
            } else if(view instanceof RelativeLayout) {
                view.measure(photoMeasuredSize, photoMeasuredSize);
            }

        }

        // Width stays whatever the default measure gave; height is the photo plus the tallest
        // label plus vertical padding.
        setMeasuredDimension(getMeasuredWidth(), profilePhotoSize + labelHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int centerX = width / 2;
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int bottom = height - getPaddingBottom();
        int right = width - getPaddingRight();

        // Counts the buttons seen so far, with -1 meaning none yet. Each label is matched to the
        // button that precedes it.
        int buttonIndent = -1;

        // Bottom edge of the photo. Buttons hang with their bottoms at this line plus their
        // offsets, and labels start at it.
        int perimeterY = top + profilePhotoRadius * 2;

        for (int i = 0; i < childCount; i++) {

            View view = getChildAt(i);
            if(view == null || view.getVisibility() == View.GONE) {
                continue;
            }

            if(view instanceof ProfilePhotoView || "image".equals(view.getTag())) {
                // Placed below the top padding, horizontally centered in the full measured width.
                view.layout(centerX - profilePhotoRadius, top, centerX + profilePhotoRadius, perimeterY);
            } else if(view instanceof Button) {
                // The first button goes to the left; every later button is placed in the same
                // right slot.
                buttonIndent++;

                // left button
                if(buttonIndent == 0) {
                    int x = left + buttonsPadding + leftButtonOffsetX;
                    int y = perimeterY + leftButtonOffsetY;
                    view.layout(x, y - buttonSize , x + buttonSize, y);
                } else {
                    // right button

                    int x = right - buttonsPadding - rightButtonOffsetX;
                    int y = perimeterY + rightButtonOffsetY;
                    view.layout(x - buttonSize, y - buttonSize, x, y);
                }
            } else if(view instanceof  ProgressBar) {
                // right button

                int x = right - buttonsPadding - rightButtonOffsetX;
                int y = perimeterY + rightButtonOffsetY;
                view.layout(x - buttonSize, y - buttonSize, x, y);
            } else if(view instanceof TextView) {
                // A label right after the first button is centered under it. With buttonsPadding
                // 30 and buttonSize 114, the button center is 87 px from the left edge plus
                // offset, so a 100 px label starts at 37; it is clamped at 0. A label before any
                // button, or after a third one, is not laid out.
                if(buttonIndent == 0) {
                    int halfMeasureWidth = view.getMeasuredWidth() / 2;
                    int halfScreen = buttonsPadding + buttonSize / 2;
                    int x = Math.max(left + leftButtonOffsetX + halfScreen - halfMeasureWidth, 0);

                    view.layout(x, perimeterY, x + view.getMeasuredWidth(), bottom);
                } else if(buttonIndent == 1) {

                    // Mirror of the left label: it is centered under the right button and clamped
                    // so its right edge stays within the right padding.
                    int halfMeasureWidth = view.getMeasuredWidth() / 2;
                    int halfScreen = buttonsPadding + buttonSize / 2;
                    int x = Math.min(right - rightButtonOffsetX - halfScreen + halfMeasureWidth, right);

                    view.layout(x - view.getMeasuredWidth(), perimeterY, x, bottom);
                }
            } else if(view instanceof RelativeLayout) {
                view.layout(centerX - profilePhotoRadius, top, centerX + profilePhotoRadius, perimeterY);
            }
        }
    }
}
