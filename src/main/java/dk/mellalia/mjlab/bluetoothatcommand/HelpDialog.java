/*
 * Shows the dialog_help layout under the help title, with one OK button whose null listener means
 * a click only closes the dialog.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

// A dialog that tells what the app does, shown from the Help item of the menus
public class HelpDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.action_help);
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null));
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
