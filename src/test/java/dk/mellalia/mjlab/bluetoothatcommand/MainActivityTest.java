/*
 * Launches the manifest's launcher activity with Robolectric and checks the device list, the
 * Bluetooth enable request, the Find scan, taps on devices, the landscape layout and the help
 * dialog. Bluetooth is steered throughout through ShadowBluetoothAdapter. The static helpers
 * launch, device, bluetooth, tap and assertHelpShown are also used by CommandActivityTest, to
 * reach the command screen the way a user would.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The address each test gives the RN device; CommandActivityTest connects its module to it
	 * too.
	 */
	static final String RN_ADDR = "00:06:66:12:34:56";

	// Starts the app as Android does: the manifest's launcher activity
	static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is read from the manifest, so the tests follow whichever activity the app
		// starts with.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	static ShadowBluetoothAdapter bluetooth() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	static ListView deviceList(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	@Test
	public void pairedDevicesAreListedWhenBluetoothIsOn() throws Exception {
		bluetooth().setEnabled(true);
		bluetooth().setBondedDevices(Collections.singleton(device("Dev", RN_ADDR)));

		ListView list = deviceList(launch().get());

		assertEquals(1, list.getCount());
		// Each row is the name, a newline, then the address.
		assertEquals("Dev\n" + RN_ADDR, list.getItemAtPosition(0));
		assertEquals("Shows Paired Devices", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOffAsksToEnableAndListsOnTheReply() throws Exception {
		bluetooth().setBondedDevices(Collections.singleton(device("Dev", RN_ADDR)));
		Activity activity = launch().get();
		// With Bluetooth off the activity asks to enable it, and the list stays empty until the
		// result comes back.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertEquals(0, deviceList(activity).getCount());

		bluetooth().setEnabled(true);
		// The result is delivered only after Bluetooth is on, so the list is filled on the reply.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		assertEquals("Dev\n" + RN_ADDR, deviceList(activity).getItemAtPosition(0));
	}

	@Test
	public void withoutBluetoothFindIsDisabled() throws Exception {
		// Makes the default adapter report that Bluetooth is not supported.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		Activity activity = launch().get();

		assertFalse(activity.findViewById(R.id.button_find).isEnabled());
		assertEquals("Your device does not support Bluetooth", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findScansAndListsFoundDevices() throws Exception {
		bluetooth().setEnabled(true);
		bluetooth().setBondedDevices(Collections.singleton(device("Paired", RN_ADDR)));
		Activity activity = launch().get();
		View find = activity.findViewById(R.id.button_find);

		find.performClick();
		// Starting a scan empties the list, so the paired device is gone until found devices
		// arrive.
		assertEquals(0, deviceList(activity).getCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Find stays disabled while the scan runs, until ACTION_DISCOVERY_FINISHED enables it
		// again.
		assertFalse(find.isEnabled());
		assertEquals("Scanning...", ShadowToast.getTextOfLatestToast());

		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("Found", "00:11:22:33:44:55")));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Runs the posted receivers so the list and the button are updated before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, deviceList(activity).getCount());
		assertEquals("Found\n00:11:22:33:44:55", deviceList(activity).getItemAtPosition(0));
		assertTrue(find.isEnabled());
	}

	// Android's startDiscovery fails while Bluetooth is off; Robolectric's own shadow always starts
	@Implements(BluetoothAdapter.class)
	public static class DiscoveryNeedsBluetoothOn extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			return isEnabled() && super.startDiscovery();
		}
	}

	@Test
	@Config(shadows = DiscoveryNeedsBluetoothOn.class)
	public void findStaysEnabledWhenTheScanCannotStart() throws Exception {
		Activity activity = launch().get();
		// The user declines to turn Bluetooth on
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		View find = activity.findViewById(R.id.button_find);

		find.performClick();
		// Find must not stay disabled when startDiscovery returns false, since no
		// ACTION_DISCOVERY_FINISHED would come to enable it again.
		assertTrue(find.isEnabled());
	}

	// Opens CommandActivity for a device of the list, as tapping it does
	static Intent tap(Activity activity, int position) {
		ListView list = deviceList(activity);
		// Passes the row's own view, so the activity's item click listener runs as on a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Robolectric gives null here when the click started no activity, which the non-RN case
		// checks.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tappingAnRnModuleOpensTheCommandScreen() throws Exception {
		bluetooth().setEnabled(true);
		// A ':' in the name must not be taken for the address
		bluetooth().setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
				device("RN:42", RN_ADDR), device("Phone", "00:11:22:33:44:55"))));
		// The LinkedHashSet keeps this order, so row 0 is RN:42 and row 1 is Phone.
		Activity activity = launch().get();

		Intent intent = tap(activity, 0);
		assertEquals(CommandActivity.class.getName(), intent.getComponent().getClassName());
		// Only the address is passed on, and it is correct despite the ':' in the name.
		assertEquals(RN_ADDR, intent.getStringExtra(MainActivity.BTADDR));

		assertEquals(null, tap(activity, 1));
		// A device the activity does not take for an RN module starts nothing and shows a toast.
		assertEquals("Not a RN module", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void landscapeHidesTheStartImage() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		View image = controller.get().findViewById(R.id.start_image);

		RuntimeEnvironment.setQualifiers("+land");
		// The view found before the change is checked after it, so the activity must handle the
		// change itself rather than be recreated.
		controller.configurationChange();
		assertEquals(View.INVISIBLE, image.getVisibility());
		// Height 0 as well as INVISIBLE, so the hidden image takes no room.
		assertEquals(0, image.getLayoutParams().height);

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, image.getVisibility());
		// Portrait brings back a height of 180 dp, turned into pixels with the screen's density.
		assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
				image.getResources().getDisplayMetrics()), image.getLayoutParams().height);
	}

	@Test
	public void helpMenuShowsTheHelpDialog() throws Exception {
		Activity activity = launch().get();

		assertHelpShown(activity);
	}

	static void assertHelpShown(Activity activity) {
		// clickMenuItem is true only when the activity handles the Help item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
		// idle lets the dialog fragment's transaction run, so the dialog is showing.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The window's text must include help_text, so the dialog shows the help layout.
		assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText()
				.contains(activity.getString(R.string.help_text)));
	}
}
