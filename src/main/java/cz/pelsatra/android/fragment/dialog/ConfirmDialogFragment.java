/*
 * Shows a yes/no confirmation dialog whose title, message, caller-chosen id and optional
 * Serializable payload travel in the fragment arguments, so they are rebuilt when the dialog is
 * recreated. instantiate packs the arguments, show adds the dialog under a fixed tag, and
 * onCreateDialog reads the arguments back. Pressing yes dismisses the dialog, finds the owning
 * ConfirmDialogFragmentListener through Utils.findFragmentOwner and hands it the id and payload;
 * pressing no only dismisses.
 */
package cz.pelsatra.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.io.Serializable;

public class ConfirmDialogFragment extends DialogFragment {

    public static final String ARG_DIALOG_ID = "dialogId";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_DATA = "data";

    public static final String TAG_CONFIRM_DIALOG = ConfirmDialogFragment.class.getName();

    public static ConfirmDialogFragment instantiate(int dialogId, String title, String message, Serializable data) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        // A null title, message or data is left out of the bundle, so onCreateDialog sets no title
        // or message and getData returns null.
        if (title != null) { args.putString(ARG_TITLE, title); }
        if (message != null) { args.putString(ARG_MESSAGE, message); }
        if (data != null) { args.putSerializable(ARG_DATA, data); }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // One listener serves both buttons, and the owner is looked up at click time
                // instead of being kept in a field.
                ConfirmDialogFragmentListener fragmentListener = Utils.findFragmentOwner(ConfirmDialogFragmentListener.class, ConfirmDialogFragment.this);
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The id lets a single owner that shows several confirm dialogs tell which
                        // one was accepted.
                        fragmentListener.onConfirm(getDialogId(), getData());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //ignore
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.btn_yes, listener);
        builder.setNegativeButton(R.string.btn_no, listener);
        return builder.create();
    }

    private Serializable getData() {
        return getArguments().containsKey(ARG_DATA) ? getArguments().getSerializable(ARG_DATA) : null;
    }

    private int getDialogId() {
        return getArguments().getInt(ARG_DIALOG_ID);
    }

    /**
     * The class-name tag means every dialog of this kind is added under the same tag in the
     * FragmentManager.
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG_CONFIRM_DIALOG);
    }

    /**
     * Receives only positive answers; id and data are the values given to instantiate.
     */
    public interface ConfirmDialogFragmentListener {
        void onConfirm(int id, Serializable data);
    }
}
