/*
 * Loads discussion categories via discussion.listCategories, which takes no arguments. Only
 * entries that the parser accepts and that are valid for listing go into DiscussionCategories,
 * which is then stamped with the load time.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.DiscussionCategories;
import cz.pelsatra.android.domain.DiscussionCategory;

public class GetDiscussionCategoryListRequest extends Request<DiscussionCategories> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = App.LOG_TAG_PREFIX + GetDiscussionCategoryListRequest.class.getSimpleName();

	private int count = 0;
	public GetDiscussionCategoryListRequest(final int count) {
		this.count = count;
	}
	
	@Override
	public String getMethodName() {
		return "discussion.listCategories";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { };
	}

	@Override
	public DiscussionCategories buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		DiscussionCategories categories = new DiscussionCategories();
		AnucArrayWrapper array = data.getFrpcStruct("data").getFrpcArray("discussion_categories");
		// A missing array yields an empty but still time-stamped result instead of an error.
		if (array != null) {
			for (int i = 0; i < array.getLength(); i++) {
				// Each entry is parsed in its own try, so a malformed category has its stack trace
				// printed and is skipped while the rest still load.
				try {
					DiscussionCategory category = Parser.parseDiscussionCategory(array.getFrpcStruct(i));
					// A null from the parser and a category not valid for listing are both left
					// out.
					if (category != null) {
						if (category.isValidForListing()) {
							categories.add(category);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		categories.setLoadedTime(System.currentTimeMillis());
		return categories;
	}
	
}
