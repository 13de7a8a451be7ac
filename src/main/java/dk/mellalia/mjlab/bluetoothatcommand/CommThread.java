package dk.mellalia.mjlab.bluetoothatcommand;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

//A  thread which takes care of the bluetooth send and receive
class CommThread extends Thread {
	/**
	 * Worker thread that opens the RFCOMM connection and polls for replies. Listener callbacks run
	 * on this thread, not on the UI thread.
	 */
	final String TAG = CommThread.class.getSimpleName();
    private final BluetoothAdapter myBluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    
    private InputStream istream;
    private OutputStream ostream;
    byte[] buffer = new byte[1024]; // buffer size
    ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
    private boolean hasSend = false;
    
    private boolean keepAlive = true;

    private String BTAddr = null;
    
    private List<CommThreadListener> listeners =  new ArrayList<CommThreadListener>();
    
    public CommThread(String bluetoothAddr) {
    	this.BTAddr = bluetoothAddr;

        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // get a handle on the bluetooth radio
    }
    
    /**
     * Duplicates are ignored. Add listeners before start(), because run() iterates the list from
     * the worker thread.
     */
    public void addListener(CommThreadListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CommThreadListener listener) {
        listeners.remove(listener);
    }

	/**
	 * connect() blocks, which is why it runs here. A failed connect reports
	 * bluetoothConnectionFailed and the thread ends.
	 */
	public void run() {
        device = myBluetoothAdapter.getRemoteDevice(BTAddr);
        
        try {
        	// Hardcoded UUID for SPP
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
        } catch (IOException e) {
            // Close the socket that failed to connect
            cancel();
            socket = null;
        }
        
    	if (socket != null && socket.isConnected()) {
            // Notify all listeners that we have been connected
            for (final CommThreadListener listener : listeners) {
                listener.bluetoothConnected();
            }
    		
	        // Get the input and output streams
	        try {
	            istream = socket.getInputStream();
	            ostream = socket.getOutputStream();
	        } catch (IOException e) { }
	        
	        // Keep listening to the InputStream while connected and we should be alive
	        while (keepAlive) {
	        	try {
	        		// Read from the InputStream
	        		if (istream.available() > 0 && keepAlive ) {
	            		// Reads at most 1024 bytes. Decoding waits until the flush, so a UTF-8
	            		// character split across two reads still decodes correctly.
	            		int bytes = istream.read(buffer);
	                    inBuffer.write(buffer, 0, bytes);
	                    hasSend = false;
	        		} else if (!hasSend ) {
	                    // Send the obtained bytes to UI Activity
	                    for (final CommThreadListener listener : listeners) {
	                        listener.bluetoothAnswer(inBuffer.toString("UTF-8"));
	                    }
	                    hasSend = true;
	                    inBuffer.reset();
	        		}
	        		try {
	        			// This poll interval is also the silence gap that ends an answer. A device
	        			// that pauses longer than 100 ms mid-reply produces several answers.
	        			Thread.sleep(100);
	        		} catch (InterruptedException e){
	        			e.printStackTrace();
	        		}
                } catch (IOException e) {
                	Log.e("TAG", "Failed mmInStream.read()");
                    // The link is lost: close the socket, so later writeString calls do nothing
                    cancel();
                    for (final CommThreadListener listener : listeners) {
                        listener.bluetoothNotConnected();
                    }
                    break;
                }
	        }
	    } else {		
		    for (final CommThreadListener listener : listeners) {
                listener.bluetoothConnectionFailed();
            }
        }
    }
    
    /* Send data to the remote device */
    private void write(byte[] bytes) {
        try {
            ostream.write(bytes);
        } catch (IOException e) {
            Log.e("writer", "ioe", e);
        }
    }
    
    /**
     * Quietly does nothing when there is no connected socket.
     */
    public void writeString(String message) {
    	try {
    		if (socket != null && socket.isConnected()) {
    			write(message.getBytes("UTF-8"));
    		}
    	} catch (UnsupportedEncodingException e) {
    	    e.printStackTrace();
        }
	 }
    
    /**
     * Closing the socket and clearing keepAlive ends the loop within about one poll interval.
     */
    public void cancel() {
    	try {
    		if (socket != null) {
    			socket.close();
    		}
    		keepAlive = false;
    	} catch (IOException e) { }
    }
}
