/*
 * Builds a confirm dialog with two buttons whose message is kept in the fragment arguments, which
 * the framework restores when the fragment is recreated. Each button calls the hosting activity
 * through AlertDialogListener and passes the fragment itself.
 */
package hk.dorlatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import hk.dorlatra.teacher.R;

/**
 * Asks the question in its message with OK and cancel buttons, and reports the answer to the
 * hosting activity, which must implement AlertDialogListener.
 */
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Use this rather than the constructor: onCreateDialog reads the message only from the
	 * arguments.
	 */
	public static AlertDialogFragment newInstance(String message) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast throws ClassCastException when the dialog is created if the host activity does
		// not implement AlertDialogListener.
		final AlertDialogListener listener = (AlertDialogListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogPositiveClick(AlertDialogFragment.this);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogNegativeClick(AlertDialogFragment.this);
					}
				})
				.create();
	}
}
