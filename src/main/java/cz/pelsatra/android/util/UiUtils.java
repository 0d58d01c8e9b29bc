/*
 * Static UI helpers that resolve resources through the App singleton. A parent view holding
 * loading_overlay and error_overlay is switched between loading, error and no-overlay states, and
 * the error text is chosen from the exception type. The dialog helpers forward to DialogManager or
 * ProgressDialogFragment; hiding progress and showing errors are posted to the main looper, so
 * they can be called from any thread.
 */
package cz.pelsatra.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.ProfileNotValidException;
import cz.pelsatra.android.backend.exception.UserBannedException;
import cz.pelsatra.android.domain.Ban;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.fragment.dialog.ProgressDialogFragment;
import cz.pelsatra.android.ui.DialogManager;
import cz.pelsatra.android.ui.Find;
import cz.obrirel.lide.R;

import java.util.List;

public class UiUtils {

	public static int dpToPx(int dp) {
		Resources r = App.get().getResources();
		// The float result is truncated, not rounded, so 3 dp at density 1.5 gives 4.5 and returns
		// 4.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}
	
	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) 
				App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is dismissed for whatever window the given view is attached to, with no
		// extra flags.
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}
	
	public static void showErrorOverlay(final View parent, final Runnable retry) {
		showErrorOverlay(parent, null, retry);
	}
	
	public static void showErrorOverlay(final View parent, Exception e, final Runnable retry) {
		// The loading overlay is hidden first so the two overlays never show together.
		parent.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
		
		final View errorView = parent.findViewById(R.id.error_overlay);
		errorView.setVisibility(View.VISIBLE);
		
		Find.textView(errorView, R.id.error_text).setText(getErrorText(e));
		
		Button retryButton = (Button) errorView.findViewById(R.id.error_retry);
		// Each call replaces the listener, so only the most recent retry action is wired; retry
		// must be non-null by the time the button is clicked.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorView.setVisibility(View.GONE);
				retry.run();
			}
		});
	}
	
	public static void showLoadingOverlay(View parent) {
		parent.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.error_overlay).setVisibility(View.GONE);
	}
	
	public static void showNoOverlay(View parent) {
		parent.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
		parent.findViewById(R.id.error_overlay).setVisibility(View.GONE);
	}
	
	public static void showErrorToast(Activity activity, String msg, Exception e) {
		String message = msg;
		
		// A ProfileNotValidException replaces the caller's message; any other exception, or null,
		// shows msg unchanged.
		if (e instanceof ProfileNotValidException) {
			message = App.get().getString(R.string.err_profile_not_valid);
		}
		
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	private static String getErrorText(Exception e)
	{
		// A null or unrecognised exception falls through to the generic communication error.
		if (e instanceof ProfileNotValidException) {
			return App.get().getString(R.string.err_profile_not_valid);
		} else if (e instanceof UserBannedException) {
			StringBuilder message = new StringBuilder();
			List<Ban> bans = ((UserBannedException) e).getBans();
			for (Ban ban : bans) {
				String duration = Utils.renderDateTimeFriendly(ban.getDuration(), false);
				// Each ban adds "reason (do duration)" followed by a blank line.
				message.append(ban.getReason() + " (do " + duration + ")" + "\n\n");
			}
			if (!bans.isEmpty()) {
				// Drops the trailing two newlines, so two bans give "A (do x)\n\nB (do y)"; with
				// no bans the message stays empty.
				message.delete(message.length() - 2, message.length());
			}
			
			return App.get().getString(R.string.err_user_banned, message);
		}
		
		return App.get().getString(R.string.err_communication);
	}

	public static void updatePhotoApprovalStatus(TextView photoStatusView,
			UserProfile user) {
		Photo photo = user.getPhoto();
		
		if (photo == null) {
			photoStatusView.setVisibility(View.GONE);
		} else if (photo.isWaitingForApproval()) {
			photoStatusView.setVisibility(View.VISIBLE);
			photoStatusView.setText(R.string.msg_photo_waiting);
		} else if (photo.isRejected()) {
			photoStatusView.setVisibility(View.VISIBLE);
			photoStatusView.setText(R.string.msg_photo_rejected);
		} else {
			photoStatusView.setVisibility(View.GONE);
		}		
	}

	public static void showConfirmDialog(Fragment parent, String message, String labelConfirm,
			String labelCancel, DialogInterface.OnClickListener onConfirm) {
		DialogManager.instance().confirm(parent.getActivity(),
				message, labelConfirm, labelCancel, onConfirm);
	}

	public static void showProgressDialog(Fragment parent, String message) {
		FragmentManager fm = parent.getChildFragmentManager();
		ProgressDialogFragment.showProgress(fm, message);
	}

	public static void hideProgressDialog(final Fragment parent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The post runs later, when the fragment may already be detached, and its child
				// fragment manager can only be used while it is added.
				if (parent.isAdded()) {
					FragmentManager fm = parent.getChildFragmentManager();
					ProgressDialogFragment.hideProgress(fm);
				}				
			}
		});
		
	}

	public static void showErrorDialog(final Activity act, Exception ex) {
		UiUtils.showErrorDialog(act, ex, null);
	}

	public static void showErrorDialog(final Activity activity,
			final Exception ex, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no explicit message, the dialog is built from the exception itself.
				if (msg == null) {
					DialogManager.instance().showError(activity, ex);
				} else {
					DialogManager.instance().showError(activity, msg);
				}
			}
		});
	}	
}
