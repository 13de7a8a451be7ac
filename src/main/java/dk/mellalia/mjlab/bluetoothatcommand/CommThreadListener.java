package dk.mellalia.mjlab.bluetoothatcommand;

// A interface for callbacks from the CommThread for bluetooth callback (connection and recieve)
public interface CommThreadListener {
    /**
     * These are called from the CommThread worker thread, so any UI work must be posted to the UI
     * thread.
     */
    public void bluetoothConnected();    	   // Bluetooth connection OK
    public void bluetoothNotConnected();       // Bluetooth not connected with success
    public void bluetoothConnectionFailed();   // Bluetooth connection error
    public void bluetoothAnswer(String answer);// Bluetooth input

}
