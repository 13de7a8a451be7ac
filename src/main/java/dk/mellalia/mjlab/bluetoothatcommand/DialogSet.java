/*
 * The choice between a text field and a list is made once, in onCreateDialog, from dialogName and
 * chip. So setDialogName and setChipCommandClass must be called before the fragment is shown. The
 * listener stored in onAttach is read only when a button or row is clicked. A typed value goes
 * through chip.getCmdFromValueAndCommand with true and a picked one with false, except for
 * Advanced, which skips the chip.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

/**
 * The dialog for a Set command: the value is typed in or picked from a list, and the complete
 * command goes back to the activity through DialogEditListener. "Advanced" sends a typed line as it is.
 */
public class DialogSet extends DialogFragment {

	// The activity that shows the dialog implements this to get the command to send
	public interface DialogEditListener {
		public void onDialogPositiveClick(String cmdToSend);
	}

	DialogEditListener mListener = null;
	String dialogName = null;
	ChipCommands chip = null;

	public void setDialogName(String name) {
		dialogName = name;
	}

	public void setChipCommandClass(ChipCommands chipCommands) {
		chip = chipCommands;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement DialogEditListener, so
		// every activity that shows this dialog must implement it.
		mListener = (DialogEditListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogName);
		builder.setNegativeButton(android.R.string.cancel, null);

		// "Advanced" is no Set command of the chip, so it is checked first
		final boolean advanced = dialogName.equals("Advanced");
		// A null dialogName throws NullPointerException at the equals above; chip is read only
		// when the name is not Advanced.
		if (advanced || chip.shouldMakeEditDialog(dialogName)) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
			final EditText editText = (EditText) view.findViewById(R.id.editText_dialog);
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = editText.getText().toString();
					if (advanced) {
						// The line goes out as typed plus a newline: typing GN sends "GN\n".
						mListener.onDialogPositiveClick(value + "\n");
					} else {
						mListener.onDialogPositiveClick(chip.getCmdFromValueAndCommand(dialogName, value, true));
					}
				}
			});
		} else {
			// Picking a value sends the command at once
			final List<String> values = chip.getValueListForSetCmd(dialogName);
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_list, values),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row, and values is the very list the adapter shows,
						// so the index picks the value the user saw.
						mListener.onDialogPositiveClick(chip.getCmdFromValueAndCommand(dialogName, values.get(which), false));
					}
				});
		}
		return builder.create();
	}
}
