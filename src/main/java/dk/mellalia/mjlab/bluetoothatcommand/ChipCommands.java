package dk.mellalia.mjlab.bluetoothatcommand;

import android.widget.ArrayAdapter;

import java.util.List;

// A interface that enables us to use different chip specific commands
public interface ChipCommands {

	// Used to fill out the the spinner with Get commands
	public void setSpinnerListGetCmds(ArrayAdapter<String> cmdArrayAdapter);
	
	// Used to fill out the the spinner with Set commands
	public void setSpinnerListSetCmds(ArrayAdapter<String> cmdArrayAdapter);
	
	// Do the supplied set command require a dialog for user to provide values
	public boolean shouldMakeEditDialog(String cmd);
	
	// Return a list of values that could be provided for the set command
	public List<String> getValueListForSetCmd(String cmd);
	
	// Return the get cmd to send for the supplied string
	public String getGetCmdFromString(String cmd);
	
	// Return the set cmd from the combination of set cmd, the value and if the value is typed in (else it is picked from the value list)
	public String getCmdFromValueAndCommand(String cmd, String value, boolean isEditTextInput);
}
