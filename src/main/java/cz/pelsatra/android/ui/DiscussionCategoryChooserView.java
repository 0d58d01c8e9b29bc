/*
 * Wraps a ReSelectingSpinner of discussion categories, with an "all categories" entry at the top,
 * and reports selections to a listener. It tells a new category apart from the same one picked
 * again by comparing with the last id seen. setCategories must run before setSelectedCategory has
 * any effect.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.DiscussionCategories;
import cz.pelsatra.android.domain.DiscussionCategory;
import cz.obrirel.lide.R;

public class DiscussionCategoryChooserView extends FrameLayout {
	private DiscussionCategoriesAdapter mAdapter;
	private int mSelectedItem = 0;
	/**
	 * -1 is also the id of the "all" entry, so picking "all" as the first selection is reported as
	 * a reselect.
	 */
	private long mLastCategoryId = -1;
	private OnCategoryChangedListener mListener;
	private ReSelectingSpinner mSpinner;

	public DiscussionCategoryChooserView(Context context) {
		super(context);
		initialize(context);
	}

	public DiscussionCategoryChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		mSpinner = new ReSelectingSpinner(context);
		mSpinner.setSelection(mSelectedItem);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				if (mListener != null) {
					DiscussionCategory discussionCategory = (DiscussionCategory) adapter.getItemAtPosition(position);
					final long catId = discussionCategory.getId();
					
					// The last id is tracked only while a listener is set, because the update sits
					// inside this check.
					if (catId == mLastCategoryId) {
						mListener.onCategoryReselected();
					} else {
						mListener.onCategoryChanged(catId, discussionCategory.getName());
					}
					
					mLastCategoryId = catId;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				if (mListener != null) {
					// Reports -1 with a null name, the same id the "all" entry carries.
					mListener.onCategoryChanged(-1, null);
				}
			}
		});

		Resources r = context.getResources();

		mSpinner.setBackgroundResource(R.drawable.filter_spinner_bg);

		int vPadding = r.getDimensionPixelSize(R.dimen.discussion_cattegories_padding_vertical);
		mSpinner.setPadding(0, vPadding, 0, vPadding);

		FrameLayout innerLayout = new FrameLayout(context);
		innerLayout.setBackgroundResource(R.drawable.bg_discussussion_category);
		innerLayout.addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setPadding(0, 0, 0, r.getDimensionPixelSize(R.dimen.favorites_discussion_padding_vertical));

		addView(innerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCategories(Configuration configuration) {
		DiscussionCategories cats = configuration.getDiscussionCategories();
		DiscussionCategory all = new DiscussionCategory().setId(-1).setName(getContext().getString(R.string.btn_discussion_all_categories));

		// The entry with id -1 goes to position 0 of the list returned by the configuration, so
		// adapter positions are one higher than in the configuration's order.
		cats.add(0, all);

		mAdapter = new DiscussionCategoriesAdapter(getContext(), cats);
		mSpinner.setAdapter(mAdapter);
	}

	public void setOnCategoryChangedListener(OnCategoryChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Selects catId and returns it. It returns -1 when there is no adapter yet or no category has
	 * that id, and an unknown id selects position 0. Example: for adapter ids [-1, 5, 7] and catId
	 * 9, getPosition gives -1, the spinner moves to 0, and -1 is returned.
	 */
	public long setSelectedCategory(long catId) {
		long result = -1;

		if (mAdapter != null) {
			// Stored before setSelection, so a selection event for this id is reported as a
			// reselect rather than a change.
			mLastCategoryId = catId;
			mSelectedItem = mAdapter.getPosition(catId);
			mSpinner.setSelection(Math.max(mSelectedItem, 0));
			result = mSelectedItem < 0 ? -1 : catId;
		}

		return result;
	}

	public static interface OnCategoryChangedListener {
		void onCategoryChanged(long id, String name);

		void onCategoryReselected();
	}
}
