/*
 * Runs as a daemon thread started by its constructor, polling the socket's output pipe every 10 ms
 * and passing each char to receive. Every char is kept in heard, so tests can check what the app
 * sent. switchOff ends the loop and makes the app's next available() on its input stream throw
 * IOException.
 */
package rn;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for an RN-family Bluetooth serial module, a device that is not rebuilt here. It sits at
 * the far end of the RFCOMM socket that Robolectric's ShadowBluetoothSocket gives the app: bytes
 * before "$$$" are data and ignored, "$$$" answers "CMD", then each line is a command. "Sx,value"
 * keeps the value and answers "AOK", "Gx" answers the value kept for x, "D" and "E" list the values
 * kept, anything else answers "?". Answers end with "\r\n".
 */
public class RnModule extends Thread {
	private final PipedInputStream fromApp;
	private final PipedOutputStream toApp;
	private final Map<String, String> values = new TreeMap<String, String>();
	private final StringBuffer heard = new StringBuffer();
	private final StringBuilder line = new StringBuilder();
	private volatile boolean on = true;
	private boolean cmdMode = false;

	public RnModule(BluetoothSocket socket, String name) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		fromApp = shadow.getOutputStreamSink();
		toApp = shadow.getInputStreamFeeder();
		// The app reads through this, so a module switched off is a lost link to it
		InputStream pipe = ReflectionHelpers.getField(shadow, "inputStream");
		ReflectionHelpers.setField(shadow, "inputStream", new FilterInputStream(pipe) {
			@Override
			public int available() throws IOException {
				if (!on) {
					throw new IOException("Link lost");
				}
				return super.available();
			}
		});
		values.put("N", name);
		setDaemon(true);
		start();
	}

	public void switchOff() {
		on = false;
	}

	// All that the app has sent
	public String heard() {
		return heard.toString();
	}

	@Override
	public void run() {
		try {
			while (on) {
				// An empty pipe is not read: that waits for the app's thread that writes it
				int count = fromApp.available();
				if (count == 0) {
					Thread.sleep(10);
					continue;
				}
				byte[] bytes = new byte[count];
				count = fromApp.read(bytes);
				for (char c : new String(bytes, 0, count, StandardCharsets.UTF_8).toCharArray()) {
					receive(c);
				}
			}
		} catch (IOException | InterruptedException e) {
			on = false;
		}
	}

	private void receive(char c) throws IOException {
		heard.append(c);
		if (!cmdMode) {
			cmdMode = heard.toString().endsWith("$$$");
			if (cmdMode) {
				answer("CMD");
			}
		} else if (c == '\n') {
			answer(command(line.toString().trim()));
			line.setLength(0);
		} else {
			line.append(c);
		}
	}

	private String command(String cmd) {
		if (cmd.equals("D") || cmd.equals("E")) {
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String> value : values.entrySet()) {
				list.append(value.getKey()).append('=').append(value.getValue()).append("\r\n");
			}
			return list.toString().trim();
		} else if (cmd.startsWith("S") && cmd.indexOf(',') == 2) {
			values.put(cmd.substring(1, 2), cmd.substring(3));
			return "AOK";
		} else if (cmd.startsWith("G") && values.containsKey(cmd.substring(1))) {
			return values.get(cmd.substring(1));
		}
		return "?";
	}

	private void answer(String text) throws IOException {
		toApp.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		toApp.flush();
	}
}
