/*
 * Loads filtered user profiles from the backend in pages of 15 for ListResource. The first page is
 * requested with only the filter. Each later page sends the ids of every profile already held so
 * the backend skips them, and the page is merged behind the existing ones. The TTL of
 * Integer.MAX_VALUE ms, about 24.8 days, leaves invalidate as the practical way to force a reload.
 */
package cz.pelsatra.android.backend.resources;

import android.content.Context;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetUserProfileListRequest;
import cz.pelsatra.android.domain.Profiles;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.domain.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class UserListResource extends ListResource<Profiles, List<String>> {
    
    private static final int BATCH_SIZE = 15; 
	private final UserFilter filter;

    public UserListResource(UserFilter filter, Context ctx) {
    	super(ctx);
        this.filter = filter;
    }
    
    @Override
	protected boolean canLoadMore(Profiles data) {
		return data.hasMore();
	}
    
    @Override
	protected Profiles append(Profiles to, Profiles newData) {
		// The old profiles are inserted at index 0 of the new page, so earlier entries stay first
		// and newData becomes the cached object.
		newData.addAll(0, to);
		return newData;
	}
    
    @Override
	protected int getTtl() {
		return Integer.MAX_VALUE;
	}
    
    @Override
	protected Profiles loadInBackground() throws DataManagerException {
    	GetUserProfileListRequest r = new GetUserProfileListRequest(filter, BATCH_SIZE);
        return Rpc.call(r);
	}
    
    @Override
	protected Profiles loadMoreInBackground(List<String> idsToExclude) throws DataManagerException {
    	GetUserProfileListRequest r = new GetUserProfileListRequest(filter, BATCH_SIZE, idsToExclude);
        return Rpc.call(r);
	}
    
    @Override
	protected List<String> paramForLoadMore(Profiles data) {
		// Example: after two pages of 15, this returns 30 ids.
		List<String> idsToExclude = new ArrayList<String>();
		for (UserProfile p : data) {
			idsToExclude.add(p.getId());
		}
		return idsToExclude;
	}
}
