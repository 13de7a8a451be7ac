package dk.mellalia.mjlab.bluetoothatcommand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Connects to an RN-family module, switches it into command mode with "$$$", then sends Get/Set
 * commands picked from the spinner.
 */
public class CommandActivity extends Activity implements DialogSet.DialogEditListener{
	
	final String TAG = CommandActivity.class.getSimpleName();

	// A reference to Spinner is needed to clear the list
	private ArrayAdapter<String> cmdArrayAdapter;
	
	CommThread bluetoothThread = null;
	TextView text = null;
	TextView recvText = null;
	RadioButton radioGet = null;
	RadioButton radioSet = null;
	SelectAgainSpinner dropdownGet = null;
	Boolean inCmdMode = false;
	/**
	 * Refilling the adapter and calling setSelection(0) can fire onItemSelected. This flag makes
	 * that callback clear the flag instead of sending a command.
	 */
	Boolean radioButtonChange = false; // should avoid sending commands when radio buttons are clicked
	ProgressDialog progress = null;
	ChipCommands chip = null;
	String bluetoothAddr = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command);
        
        // Fetch references for item in the layout
        text =  (TextView) findViewById(R.id.commandActivity_headline);
        
        radioGet =  (RadioButton) findViewById(R.id.radioGet);
        radioSet =  (RadioButton) findViewById(R.id.radioSet);
        dropdownGet = (SelectAgainSpinner) findViewById(R.id.spinnerGet);
        
        // Setup the spinner up
        cmdArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        cmdArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdownGet.setAdapter(cmdArrayAdapter);
        // Stays disabled until the module answers "CMD" (see bluetoothAnswer).
        dropdownGet.setEnabled(false);
        
        // Get the inserted bluetooth address and check if it is a supported chip
        bluetoothAddr = getIntent().getStringExtra(MainActivity.BTADDR);
        // RN unique ID is the first 8 chars. in the BT MAC address
        if (bluetoothAddr.substring(0, 8).contains("00:06:66")) {
       		chip = new RNxxCommand();
       		text.setText("RN-xx - Connecting");
        }
        
        // Switching to Get fills the spinner with Get commands
        radioGet.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		if (chip != null) {
        			chip.setSpinnerListGetCmds(cmdArrayAdapter);
        			radioButtonChange = true;
        			dropdownGet.setSelection(0);
        		}
        	}
        });

        // Switching to Set fills the spinner with Set commands
        radioSet.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		if (chip != null) {
        			chip.setSpinnerListSetCmds(cmdArrayAdapter);
        			radioButtonChange = true;
        			dropdownGet.setSelection(0);
        		}
        	}
        });
        
        // A listener for the spinner
        dropdownGet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// Selection callbacks come after onCreate returns, by which time recvText has been
        		// assigned below.
        		recvText.setText("");
        		if (radioGet.isChecked() && !radioButtonChange) {
					// A Get command goes out at once. The reply lands in recvText through
					// bluetoothAnswer.
					bluetoothThread.writeString(chip.getGetCmdFromString(cmdArrayAdapter.getItem(position)));
				} else if (radioSet.isChecked() && !radioButtonChange) {
        			// A Set command needs a value first, so the dialog builds the final string and
        			// returns it through onDialogPositiveClick.
        			DialogSet mDialog = new DialogSet();

        			// Set the dialog title
        			mDialog.setDialogName(cmdArrayAdapter.getItem(position));
        			mDialog.setChipCommandClass(chip);
        			// Show the dialog
        			mDialog.show(getFragmentManager(), "setDialog");
				} else {
					radioButtonChange = false;
				}
        	}
        
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
		});
        
        recvText = (TextView) findViewById(R.id.edit_recv);
        if (bluetoothThread == null && chip != null) {
        	// Only current RN is supported (otherwise the 'if's will never be true)
			if(chip.getClass() == RNxxCommand.class) {
				showProgressAndConnect();
			}
		}

        // setChecked does not run the OnClickListener, so the Get list is filled explicitly below.
        radioGet.setChecked(true);
        // To avoid the checking toggled this is not done with toggle functions
        if (chip != null) {
        	chip.setSpinnerListGetCmds(cmdArrayAdapter);
        }
    }
    
    private void showProgressAndConnect() {
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setTitle("Connecting");
        progress.setMessage("Wait while connecting...");
        progress.show();
        // Create a new thread and pass it to the bluetooth device address 
        bluetoothThread = new CommThread(bluetoothAddr);
        // Connect listener
        bluetoothThread.addListener(mCommThreadListener);
        // Run the thread
        bluetoothThread.start();
    }

    //A listener for the bluetooth interaction
	private CommThreadListener mCommThreadListener = new CommThreadListener(){
        @Override
        public void bluetoothConnected() {
        	// Runs on the CommThread. The delayed "$$$" and the text update are both posted to the
        	// main thread.
        	if (progress.isShowing()) {
                // After one second send the chip specific command 
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Need to enter command mode (current only implemented for RN)
						if (chip.getClass() == RNxxCommand.class) {
							// Command-mode entry sequence. The reply containing "CMD" is checked
							// in bluetoothAnswer.
							bluetoothThread.writeString("$$$");
						}
					}
				}, 1000);

                // A way to update the UI from another thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        text.setText("RN-xx - Connected");
                    }
                });
            }
        }

        @Override
        public void bluetoothNotConnected() {
            // The progress dialog is only dismissed here, in bluetoothConnectionFailed, or once
            // "CMD" is seen.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // A way to update the UI from another thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	text.setText("Bluetooth Connection Failed");
                }
            });
        }
        
        @Override
        public void bluetoothConnectionFailed() {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // A way to update the UI from another thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	text.setText("Bluetooth Connection Failed");
                }
            });
        }
        
        @Override
        public void bluetoothAnswer(final String answer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
						// Need to enter command mode (current only implemented for RN)
						if (!inCmdMode && chip.getClass() == RNxxCommand.class) {
	                        if (answer.contains("CMD")) {
	                    		inCmdMode = true;
	                    		dropdownGet.setEnabled(true);
	                    		text.setText("RN-xx is in CMD mode");
	                            progress.dismiss();
	                        }
						} else {
							recvText.append(answer);
						}
                }
            });
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.command, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
    	boolean ok = true;
        int id = item.getItemId();

        if (id == R.id.action_advanced) {
			DialogSet mDialog = new DialogSet();

			// Set the dialog title
			mDialog.setDialogName("Advanced");
			mDialog.setChipCommandClass(chip);
			// Show the dialog
			mDialog.show(getFragmentManager(), "setDialog");
        } else if (id == R.id.action_help) {
    		HelpDialog hDialog = new HelpDialog();

    		hDialog.show(getFragmentManager(), "helpDialog");
        } else {
        	ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Disconnect and clear
        cmdArrayAdapter.clear();
        if (bluetoothThread != null) {
            // Stops the polling loop and closes the socket. Later writeString calls would need a
            // new thread.
            bluetoothThread.cancel();
            bluetoothThread = null;
        }
    }

	@Override
    // Callback from the dropdown DialogSet
	public void onDialogPositiveClick(String cmdToSend) {
		// cmdToSend is already the complete command built by the dialog.
		bluetoothThread.writeString(cmdToSend);
	}
}
