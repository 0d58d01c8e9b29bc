/*
 * Shows errors, confirmations and toasts from a single shared instance. Errors appear as an alert
 * dialog when the context is a live Activity and as a status-bar notification otherwise.
 * Exceptions are first turned into user text by renderException, which maps a few backend
 * exception types to localized messages. Toasts use the application context from App.get, so they
 * need no Activity.
 */
package cz.pelsatra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.exception.UserBannedException;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.domain.Ban;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.List;

public class DialogManager {

	/** Singleton instance */
	private static final DialogManager instance = new DialogManager();

	/** ID of Error Notification */
	private static final int NOTIFICATION_ID_ERROR = 1;

	// private constructor preventing to create an instance of a singleton
	private DialogManager() {
	}

	/**
	 * Get instance of singleton
	 * 
	 * @return DialogManager
	 */
	public static DialogManager instance() {
		return instance;
	}

	/**
	 * Helper method to display error
	 * 
	 * @param context
	 * @param informationMessage
	 */
	private void _showError(Context context, String informationMessage) {

		// A finishing Activity is treated like a non-Activity context, because a dialog cannot be
		// shown there; the error goes to a notification instead.
		if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
			//context is Activity
			// display error dialog
			AlertDialog alertDlg;
			alertDlg = (new AlertDialog.Builder(context)).setTitle(R.string.title_error) //
					.setMessage(informationMessage) //
					.setIcon(R.drawable.ico_error) //
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			alertDlg.show();
		} else {
			//context is another application Context
			Context applicationContext = Preconditions.checkNotNull(context.getApplicationContext(), "context %s returned NULL application context");
			NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new NotificationCompat.Builder(applicationContext)
					.setContentTitle(applicationContext.getString(cz.telsavan.core.R.string.app_name) + ": " + applicationContext.getString(R.string.title_error)).setContentText(informationMessage)
					.setSmallIcon(android.R.drawable.stat_notify_error).build();

			// The fixed id 1 makes each new error notification replace the previous one instead of
			// stacking.
			notificationManager.notify(NOTIFICATION_ID_ERROR, notification);
		}
	}

	/**
	 * Displays error dialog in active activity
	 * 
	 * @param context
	 * @param informationMessage
	 */
	public void showError(Context context, String informationMessage) {
		LogExt.e(LOG_TAG, informationMessage);
		_showError(context, informationMessage);
	}

	/**
	 * Displays error dialog in active activity
	 * 
	 * @param context
	 * @param exception
	 */
	public void showError(Context context, Exception exception) {
		// The rendered text is logged together with the stack trace, then rendered again for
		// display.
		LogExt.e(LOG_TAG, renderException(context, exception), exception);
		_showError(context, renderException(context, exception));
	}

	public void confirm(Context context, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveListener) {
		// Without a live Activity nothing is shown and positiveListener never runs; the negative
		// button has no listener, so pressing it only dismisses the dialog.
		if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
			AlertDialog dialog = (new AlertDialog.Builder(context))
					.setTitle(R.string.title_confirm)
					.setMessage(message)
					.setPositiveButton(positiveButton, positiveListener)
					.setNegativeButton(negativeButton, null)
					.create();
			dialog.show();
		}
	}

	/**
	 * Checks the cases in order: bans, rate-limited pairing requests, data errors, and finally
	 * generic rendering for everything else.
	 */
	public String renderException(final Context context, Exception exception) {
		String result;

		if (exception instanceof UserBannedException) {
			StringBuilder reasons = new StringBuilder();

			List<Ban> bans = ((UserBannedException) exception).getBans();
			for (Ban ban : bans) {
				// Joins ban reasons with ", ", so reasons "spam" and "abuse" give "spam, abuse";
				// an empty ban list gives an empty reason text.
				if (reasons.length() > 0) {
					reasons.append(", ");
				}
				reasons.append(ban.getReason());
			}

			result = context.getString(R.string.err_user_banned, reasons);
		}
		else if (exception instanceof WrongStatusException && ((WrongStatusException) exception).getStatusCode() == 420 && "relation.pair.request".equals(((WrongStatusException) exception).getMethod())) {
			Sex.Id sex = Backend.configurationResource().getData().getUserSexSimplified();

			// A null sex gets the neutral text, MAN gets the man's text, and any other value gets
			// the woman's text.
			result = context.getString(sex == null ? R.string.err_too_much_partnership_requests
					: sex == Sex.Id.MAN ? R.string.err_too_much_partnership_requests_man : R.string.err_too_much_partnership_requests_woman);
		}
		else if (exception instanceof DataManagerException) {
			result = context.getString(R.string.err_communication);
		}
		else {
			result = Utils.renderException(exception, false);
		}

		return result;
	}
	
	/**
	 * Formats the string resource with args and shows it through the String overload.
	 */
	public void showToast(int strId, Object ... args){
		Context c = App.get();
		
		DialogManager.instance().showToast(c.getString(strId, args));
	}
	
	public void showToast(String message){
		Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
	}

	/** Tag used by logger */
	protected final String LOG_TAG = App.LOG_TAG_PREFIX + this.getClass().getSimpleName();
}
