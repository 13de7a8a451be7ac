package dk.mellalia.mjlab.bluetoothatcommand;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Set;

public class MainActivity extends Activity{

	// TAG for use with Log functions
	final String TAG = MainActivity.class.getSimpleName();

	// Used as a common string for sending extra data in Intents
	public static final String BTADDR = "dk.mellalia.mjlab.BTADDR";

	/**
	 * Matched in onActivityResult to recognise the enable-Bluetooth reply.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private Button scanBtn;
	
	private ListView myListView;
	private Set<BluetoothDevice> pairedDevices;
	private ArrayAdapter<String> BTArrayAdapter;
	private BluetoothAdapter myBluetoothAdapter;
	
	ImageView startImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		startImage = (ImageView)findViewById(R.id.start_image);
		
		scanBtn = (Button) findViewById(R.id.button_find);
		
		// Get a handle to the Bluetooth
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A null adapter means no Bluetooth hardware. The receiver is then never registered, and
		// onDestroy checks the same condition.
		if (myBluetoothAdapter == null) {
			scanBtn.setEnabled(false);
			Toast.makeText(getApplicationContext(), "Your device does not support Bluetooth",Toast.LENGTH_LONG).show();
		} else {
            // Set a listener on the button
            scanBtn.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                    	// Disabled for the length of a scan and re-enabled on
                    	// ACTION_DISCOVERY_FINISHED. A scan that can't start (Bluetooth off) sends
                    	// no such broadcast, so the button then stays enabled.
                    	if (find()) {
                    		scanBtn.setEnabled(false);
                    	}
                    }
                }
            );
                  	
        	// get a handle of the Listview
            myListView = (ListView) findViewById(R.id.listView);
                    
            // Set item click listener
            myListView.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                	@Override
                	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Fetch the String item from the Array Adapter
                        String str = BTArrayAdapter.getItem(pos);
                		// Entries have the form "name\naddress", for example
                		// "Dev\n00:06:66:12:34:56".
                		String bluetoothMACAddr = getBTAddrFromString(str);
                		// RN unique ID is the first 8 chars. in the BT MAC address
                		if (bluetoothMACAddr.substring(0, 8).contains("00:06:66")) {
        	            	Intent intent = new Intent(view.getContext(), CommandActivity.class);
        	            	intent.putExtra(MainActivity.BTADDR, bluetoothMACAddr);
        	            	startActivity(intent);
                		} else {
        					Toast.makeText(getApplicationContext(),"Not a RN module", Toast.LENGTH_LONG).show();
                		}
                	}
                }
            );
            
            // Setup a new BT Array Adapter
            BTArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            myListView.setAdapter(BTArrayAdapter);
            
            // Turn blue tooth on if off
            blueToothOn();

            // Register the BroadcastReceiver for found units
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(bReceiver, filter);
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	// In landscape the start image will be hidden
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		// Only called when the activity handles orientation changes itself; otherwise the
    		// activity is recreated and onCreate runs instead.
    		startImage.setVisibility(ImageView.INVISIBLE);
    		// Change the height to 0
    		startImage.getLayoutParams().height = 0;
    		startImage.requestLayout();
    	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		startImage.setVisibility(ImageView.VISIBLE);
    		// 180 dp in pixels, e.g. 360 px at density 2.0.
    		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
    		startImage.getLayoutParams().height = px;
    		startImage.requestLayout();
    	}
    }

	public void blueToothOn() {
		if (!myBluetoothAdapter.isEnabled()) {
			Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(turnOnIntent, REQUEST_ENABLE_BT);
		} else {
			listBondedDevices();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  		
		// Check which request we're responding to
		if (requestCode == REQUEST_ENABLE_BT) {
			// Make sure the request was successful
			if (myBluetoothAdapter.isEnabled()) {
				listBondedDevices();
			}
		}
	}
	
	public void listBondedDevices() {
		// Entries are appended without clearing, so each call adds the paired devices again. A
		// scan (find) clears them.
		pairedDevices = myBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice bt : pairedDevices) {
			// getName() can return null, giving "null\n<address>", which getBTAddrFromString still
			// parses.
			BTArrayAdapter.add(bt.getName() + "\n" + bt.getAddress());
		}
		Toast.makeText(getApplicationContext(), "Shows Paired Devices",Toast.LENGTH_SHORT).show();
	}

    public boolean find() {
    	// Clear existing List
    	BTArrayAdapter.clear();
        // Start discovering devices; false when discovery can't start
        boolean started = myBluetoothAdapter.startDiscovery();
		Toast.makeText(getApplicationContext(), "Scanning...",Toast.LENGTH_SHORT).show();

		return started;
    }
    
	 // Create a BroadcastReceiver for ACTION_FOUND
    final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the name and address to an array adapter to show in a ListView
                BTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                BTArrayAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	scanBtn.setEnabled(true);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Don't forget to unregister the ACTION_FOUND receiver (only registered when Bluetooth exists).
        if (myBluetoothAdapter != null) {
            unregisterReceiver(bReceiver);
        }
    }
    
    private String getBTAddrFromString(String btString) {
		// Given string is a BT device namen and a newline, then the BT MAC address
		// Format 	12:34:56:12:34:56
		// Search after the newline so a ':' in the device name is skipped
		int index = btString.indexOf(':', btString.lastIndexOf('\n'));
		// substring(4, 21) gives the 17-char address. This assumes two digits before the first ':'
		// and a full-length address. With no ':', index is -1 and substring throws.
		return btString.substring(index-2, index + 15);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_help) {
    		HelpDialog hDialog = new HelpDialog();

    		hDialog.show(getFragmentManager(), "helpDialog");
        } else {
        	return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
