/*
 * A frame that inflates the profile layout into itself and fills it from a UserProfile: photo,
 * approval status, online marker, favourites label, info title, verified marker, motto and status
 * badge. The left and right button methods let the owner set each button's background, label,
 * enabled state and click listener. setProfile fills the fields from the profile data, and
 * setInactiveProfile replaces them with a placeholder for an inactive user. Every lookup goes
 * through findViewById on the inflated children, so each id used must exist in that layout.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.PhotoStatus;
import cz.pelsatra.android.domain.Status;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;
import cz.pelsatra.android.util.UiUtils;
import cz.obrirel.lide.R;

public class ProfileView extends FrameLayout {

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this frame as root, so the layout's views become its children and
        // findViewById here finds them.
        LayoutInflater.from(context).inflate(R.layout.profile, this);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        findViewById(R.id.button_left).setOnClickListener(listener);
    }

    /**
     * drawable and label are resource ids; the label is a separate text view, not text on the
     * button itself.
     */
    public void setLeftButton(int drawable, int label, boolean enabled) {
        View button = findViewById(R.id.button_left);
        button.setEnabled(enabled);
        button.setBackgroundResource(drawable);
        Find.textView(this, R.id.button_left_label).setText(label);
    }
    
    public void setRightButtonClickListener(OnClickListener listener) {
        findViewById(R.id.button_right).setOnClickListener(listener);
    }

    public void setRightButton(int drawable, int label, boolean enabled) {
        View button = findViewById(R.id.button_right);
        button.setEnabled(enabled);
        button.setBackgroundResource(drawable);
        Find.textView(this, R.id.button_right_label).setText(label);
    }

    /**
     * Changes only the background, and setRightButtonEnabled only the enabled state; the label
     * stays as it was.
     */
    public void setRightButtonDrawable(int drawable) {
    	findViewById(R.id.button_right).setBackgroundResource(drawable);	
    }
    
    public void setRightButtonEnabled(boolean enabled) {
    	findViewById(R.id.button_right).setEnabled(enabled);
    }

    /**
     * Hides everything except the placeholder photo and the inactive message. setProfile never
     * makes the button containers visible again.
     */
    public void setInactiveProfile() {
        ((ProfilePhotoView) Find.view(this, R.id.photo)).setImageResource(R.drawable.no_photo);
        findViewById(R.id.space_when_inactive).setVisibility(VISIBLE);
        Find.textView(this, cz.obrirel.auth.R.id.title).setText(R.string.err_user_not_active);
        findViewById(R.id.online).setVisibility(GONE);
        findViewById(R.id.buttons_container).setVisibility(GONE);
        findViewById(R.id.button_labels_container).setVisibility(GONE);
        findViewById(R.id.verified).setVisibility(GONE);
        findViewById(R.id.motto).setVisibility(GONE);
        findViewById(R.id.status).setVisibility(GONE);
    }

    public void setProfile(UserProfile profile, Configuration configuration) {
        UserProfile me = configuration.getUser();
        // profile must not be null, since its id is read here; with no signed-in user, no profile
        // counts as one's own.
        boolean isMyProfile = me != null && me.getId().equals(profile.getId());
        ProfilePhotoView photoView = (ProfilePhotoView) Find.view(this, R.id.photo);
        photoView.setProfilePhoto(profile, configuration);
        UiUtils.updatePhotoApprovalStatus(Find.textView(this, R.id.photo_approval_status), profile);

        // The online marker is hidden on one's own profile even when that user is online.
        findViewById(R.id.online).setVisibility(profile.isOnline() && !isMyProfile ? VISIBLE : GONE);
        // Only the left label follows the favourite state; the button's background and enabled
        // state are left to setLeftButton.
        setFavouriteButton(profile);
        setTextOrHide(Find.textView(this, cz.obrirel.auth.R.id.title), profile.getInfo());
        findViewById(R.id.verified).setVisibility(profile.getProfilePhotoStatus() == PhotoStatus.VERIFIED ? VISIBLE : GONE);
        // The motto is parsed as HTML, so markup in it is shown as styled text; an empty result
        // hides the view.
        setTextOrHide(Find.textView(this, R.id.motto), Html.fromHtml(profile.getMotto()));
        setStatus(profile);
    }

    private void setStatus(UserProfile profile) {
        Status status = profile.getStatus();
        TextView view = (TextView) Find.view(this, R.id.status);
        // A null status, or the one excluded name, hides the badge.
        if (status != null && ! status.getName().equals("nevyplněno")) {
            view.setVisibility(VISIBLE);
            view.setText(status.getName());
            String name = status.getName();
            // Names map to a style number first and the number maps to a background. A name not
            // listed keeps -1, which falls into the default branch and gets the orange background,
            // like 1.
            int styleId = -1;
            switch (name) {
                case "Teď nikoho nehledám":
                    // fall through
                case "Chci jen pokecat":
                    styleId = 1;
                    break;

                case "Hledám vztah":
                    styleId = 2;
                    break;

                case "Hledám flirt":
                    styleId = 3;
                    break;
            }
            switch (styleId) {
                default:
                case 0:
                    // fall through
                case 1:
                    view.setBackgroundResource(R.drawable.bg_profile_status_orange);
                    break;

                case 2:
                    view.setBackgroundResource(R.drawable.bg_profile_status_green);
                    break;

                case 3:
                    view.setBackgroundResource(R.drawable.bg_profile_status_red);
                    break;
            }
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * Sets only the label text; which label shows depends on whether a relation exists and is
     * marked favourite.
     */
    private void setFavouriteButton(UserProfile profile) {
        UserRelation myRelation = profile.getMyRelation();
        boolean favourite = myRelation != null && myRelation.isFavourite();
        int label = favourite ? R.string.btn_favourites_on : R.string.btn_favourites_off;
        Find.textView(this, R.id.button_left_label).setText(label);
    }

    /**
     * Hides the view for empty text and shows it otherwise, so a reused view reflects the current
     * profile.
     */
    private static void setTextOrHide(TextView textView, CharSequence text) {
        if (text == null || text.length() == 0) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }
}
