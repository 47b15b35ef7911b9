package hk.dorlatra;

import android.app.DialogFragment;

/**
 * Implemented by an activity that shows an AlertDialogFragment, to hear which button was pressed.
 */
public interface AlertDialogListener {
	public void onDialogPositiveClick(DialogFragment dialog);

	public void onDialogNegativeClick(DialogFragment dialog);
}
