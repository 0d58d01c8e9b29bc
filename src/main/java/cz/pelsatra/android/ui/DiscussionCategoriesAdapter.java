/*
 * Lists discussion categories with the discussion_categories_item row layout, tightens each row
 * vertically, and looks up a row position by category id.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.pelsatra.android.domain.DiscussionCategory;
import cz.obrirel.lide.R;

import java.util.List;

public class DiscussionCategoriesAdapter extends ArrayAdapter<DiscussionCategory> {

	public DiscussionCategoriesAdapter(Context context, List<DiscussionCategory> data) {
		super(context, R.layout.discussion_categories_item, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows that are TextViews are centered vertically and lose their top and bottom padding;
		// left and right padding stay.
		View v = super.getView(position, convertView, parent);

		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(tv.getPaddingLeft(), 0, tv.getPaddingRight(), 0);
		}

		return v;
	}

	/**
	 * Linear search by id that returns the first matching position, or -1 when no category has
	 * that id.
	 */
	public int getPosition(long catId) {
		for (int i = 0, count = getCount(); i < count; ++i) {
			if (getItem(i).getId() == catId) {
				return i;
			}
		}

		return -1;
	}
}
