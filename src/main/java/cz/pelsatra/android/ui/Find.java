/*
 * Static helpers that look up a view by id under an activity or a parent view and return it
 * already cast to the wanted type. The two generic view methods do the lookup, and each typed
 * method fixes the type by its return type and delegates to them.
 */
package cz.pelsatra.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Find {

	/**
	 * The cast is unchecked and erased, so a view of another type throws ClassCastException where
	 * the caller uses the result; an id that is not found gives null.
	 */
	public static <T extends View> T view(final Activity activity, final int id) {
		return (T) activity.findViewById(id);
	}

    public static <T extends View> T view(final View parent, final int id) {
        return (T) parent.findViewById(id);
    }
    
    public static TextView textView(final View parent, final int id) {
    	return view(parent, id);
    }

    public static TextView textView(final Activity activity, final int id) {
    	return view(activity, id);
    }
    
    public static ImageView imageView(final View parent, final int id) {
    	return view(parent, id);
    }
    
    public static EditText editText(final View parent, final int id) {
    	return view(parent, id);
    }

    public static ListView listView(final Activity activity, final int id) {
        return view(activity, id);
    }

    public static ListView listView(final View parent, final int id) {
        return view(parent, id);
    }

    public static ProfilePhotoView profilePhotoView(final View parent, final int id) {
        return view(parent, id);
    }

    public static ViewGroup viewGroup(final View parent, final int id) {
        return view(parent, id);
    }
}
