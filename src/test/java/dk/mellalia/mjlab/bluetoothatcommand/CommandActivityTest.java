/*
 * Drives CommandActivity against an RnModule thread on the same Robolectric RFCOMM socket the
 * activity connects with. Each test opens the screen through MainActivity's list and waits for the
 * headline to report CMD mode. It then acts through the radio buttons, the spinner, the Set dialog
 * or the menu, and checks what the module heard and what the received view shows. The module and
 * the link run on other threads, so checks poll with waitUntil, which moves the main looper on
 * while waiting.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rn.RnModule;

@RunWith(RobolectricTestRunner.class)
public class CommandActivityTest {
	/**
	 * The address open() taps at row 0, so the activity connects to the socket the module serves.
	 */
	static final String RN_ADDR = MainActivityTest.RN_ADDR;

	BluetoothSocket socket;
	RnModule module;
	ActivityController<CommandActivity> controller;
	CommandActivity activity;

	@Before
	public void moduleAtTheFarEnd() throws IOException {
		MainActivityTest.bluetooth().setEnabled(true);
		MainActivityTest.bluetooth().setBondedDevices(Collections.singleton(MainActivityTest.device("RN42-3456", RN_ADDR)));
		// Robolectric hands every RFCOMM connect the same socket: the module takes its far end
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RN_ADDR)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Made before open(), so the module thread is already polling when the activity connects.
		module = new RnModule(socket, "RN42-3456");
	}

	// Creates the command screen as tapping the module in MainActivity does
	void open() throws Exception {
		// tap returns the Intent MainActivity started, and only create() runs here, so a test can
		// look at the screen while it is still connecting.
		controller = Robolectric.buildActivity(CommandActivity.class, MainActivityTest.tap(MainActivityTest.launch().get(), 0)).create();
		activity = controller.get();
	}

	// Robolectric's link is up at once: the screen is shown after the link's answer, as with a real module
	void show() throws InterruptedException {
		waitUntil(() -> !headline().equals("RN-xx - Connecting"));
		controller.start().postCreate(null).resume().visible();
	}

	// Lets the main looper run, and its clock go on, until the condition holds
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds: each moves the looper clock 100 ms, 10 s in all, and sleeps 20 ms of
		// real time so the module and link threads can run.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checked again after the loop, so a condition still false after 100 rounds fails the test
		// here.
		assertTrue(condition.getAsBoolean());
	}

	String headline() {
		return ((TextView) activity.findViewById(R.id.commandActivity_headline)).getText().toString();
	}

	String received() {
		return ((TextView) activity.findViewById(R.id.edit_recv)).getText().toString();
	}

	void openInCmdMode() throws Exception {
		open();
		show();
		waitUntil(() -> headline().equals("RN-xx is in CMD mode"));
	}

	void pick(int position) {
		// Picking the same position twice must still send again, as getCommandsAreSentAndAnswered
		// checks with GN.
		activity.dropdownGet.setSelection(position);
	}

	@Test
	public void connectingPutsTheModuleInCmdMode() throws Exception {
		open();
		assertEquals("RN-xx - Connecting", headline());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Connecting", shadowOf((AlertDialog) progress).getTitle());
		// The spinner stays disabled until the module is in CMD mode, which is checked below.
		assertFalse(activity.dropdownGet.isEnabled());

		show();
		assertEquals("RN-xx - Connected", headline());
		waitUntil(() -> headline().equals("RN-xx is in CMD mode"));
		// $$$ is what puts RnModule into command mode, so the activity must have sent it.
		assertTrue(module.heard().endsWith("$$$"));
		assertFalse(progress.isShowing());
		assertTrue(activity.dropdownGet.isEnabled());
	}

	@Test
	public void aLinkThatIsLostOrCannotBeMadeFails() throws Exception {
		openInCmdMode();
		module.switchOff();
		waitUntil(() -> headline().equals("Bluetooth Connection Failed"));
		controller.pause().stop().destroy();

		// Robolectric's socket, closed by leaving, fails its next connect
		((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("no module"));
		open();
		waitUntil(() -> headline().equals("Bluetooth Connection Failed"));
		// The Connecting dialog is dismissed when the connect fails, too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void getCommandsAreSentAndAnswered() throws Exception {
		openInCmdMode();

		pick(2);
		waitUntil(() -> received().contains("RN42-3456"));
		// Position 2 of the Get list sends GN, which RnModule answers with the name it was given.
		assertTrue(module.heard().endsWith("$$$GN\n"));

		pick(2);
		waitUntil(() -> module.heard().endsWith("$$$GN\nGN\n"));
		// equals, not contains: after the second answer the view holds a single answer, so answers
		// do not pile up.
		waitUntil(() -> received().equals("RN42-3456\r\n"));
	}

	void pickSet(int position) {
		activity.radioSet.performClick();
		// idle lets the radio click refill the spinner with Set commands before the pick.
		shadowOf(Looper.getMainLooper()).idle();
		pick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog setDialog() {
		// The dialog is found by its fragment tag, so CommandActivity must show it under
		// setDialog.
		return (AlertDialog) ((DialogSet) activity.getFragmentManager().findFragmentByTag("setDialog")).getDialog();
	}

	void typeAndOk(String text) {
		AlertDialog dialog = setDialog();
		((EditText) dialog.findViewById(R.id.editText_dialog)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void typedSetCommandIsSent() throws Exception {
		openInCmdMode();

		pickSet(0);
		assertEquals("Set name", shadowOf(setDialog()).getTitle());
		typeAndOk("abc");
		// Setting N to abc changes what GN answers below, which shows that the value reached the
		// module and was stored.
		waitUntil(() -> module.heard().endsWith("SN,abc\n"));

		activity.radioGet.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pick(2);
		waitUntil(() -> received().contains("abc"));
	}

	@Test
	public void setCommandPickedFromAListIsSent() throws Exception {
		openInCmdMode();

		pickSet(1);
		AlertDialog dialog = setDialog();
		// Row 3 reads 9600 but the line sent is SU,96, so the text shown in the list is not what
		// goes out.
		assertEquals("9600", dialog.getListView().getItemAtPosition(3));
		shadowOf(dialog).clickOnItem(3);
		waitUntil(() -> module.heard().endsWith("SU,96\n"));
		waitUntil(() -> received().contains("AOK"));
	}

	@Test
	public void switchingGetAndSetRefillsTheSpinnerAndSendsNothing() throws Exception {
		openInCmdMode();
		pick(2);
		waitUntil(() -> received().contains("RN42-3456"));
		String heard = module.heard();

		activity.radioSet.performClick();
		// Half a second of looper time lets any delayed work from the switch run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Set name", activity.dropdownGet.getItemAtPosition(0));
		activity.radioGet.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Get basic", activity.dropdownGet.getItemAtPosition(0));
		// Real time for the module thread to take in anything that might have been sent; heard
		// must not have changed.
		Thread.sleep(200);
		assertEquals(heard, module.heard());
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("setDialog"));

		// The switch leaves nothing behind that would swallow the next pick
		pick(3);
		// Position 3 of the Get list sends GU.
		waitUntil(() -> module.heard().endsWith("GU\n"));
	}

	@Test
	public void advancedSendsATypedCommandLine() throws Exception {
		openInCmdMode();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_advanced));
		// Runs the fragment transaction now, so the Advanced dialog exists before typeAndOk looks
		// it up.
		activity.getFragmentManager().executePendingTransactions();
		typeAndOk("GN");
		// The typed GN arrives right after $$$ with only a newline added.
		waitUntil(() -> module.heard().endsWith("$$$GN\n"));
		waitUntil(() -> received().contains("RN42-3456"));
	}

	@Test
	public void helpShowsAndLeavingClosesTheLink() throws Exception {
		openInCmdMode();
		MainActivityTest.assertHelpShown(activity);

		controller.pause().stop().destroy();
		// Destroying the activity must close the RFCOMM socket.
		assertFalse(socket.isConnected());
	}
}
