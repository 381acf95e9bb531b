/*
 * Drives the client terminal screen, showDetail, against Robolectric's Bluetooth shadows. open()
 * stores both hex preferences, builds the screen and lets a second of main-looper time pass. It
 * then takes the one GATT client found on the device and gives it a service holding the notify
 * characteristic and its config descriptor, and only after that reports the link up. Device
 * notifications are handed straight to the screen's mGattCallback, and each step idles the main
 * looper so posted UI work runs before the assertions. The tests cover text and hex traffic, the
 * byte counters, link loss, destroy before and after connecting, and a missing address.
 */
package com.RenteVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientTerminalTest {
	/**
	 * Passed as the MAC extra, and used again to look up the same remote device the screen
	 * connects to, so the shadow's client list and connection events all refer to one device.
	 */
	private static final String MAC = "11:22:33:44:55:66";
	/**
	 * Set by open() and then shared with notifyFromDevice and the test bodies, so every helper
	 * call after open() acts on the latest connection.
	 */
	private BluetoothGattCharacteristic ch;
	private BluetoothGatt gatt;
	private ActivityController<showDetail> controller;

	@Before
	public void adapterOn() {
		// Runs before each test so the default adapter reports STATE_ON by the time the screen is
		// built.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
	}

	/**
	 * The screen takes the device from the NAME and MAC extras;
	 * missingAddressGivesErrorAndFinishes builds its own intent without MAC.
	 */
	private static Intent intent() {
		return new Intent().putExtra("NAME", "HM-10").putExtra("MAC", MAC);
	}

	private showDetail open(boolean bHex) {
		// commit() writes at once, so the screen sees both flags when it starts; the one argument
		// sets both the receive and the send hex mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("recvAsHex", bHex).putBoolean("sendAsHex", bHex).commit();
		controller = Robolectric.buildActivity(showDetail.class, intent()).setup();
		showDetail screen = controller.get();
		// A second of looper time passes before the client is looked up, so a delayed connect has
		// already run; get(0) below throws if no client was made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(Common.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Notify lets the screen subscribe and write lets it send on this same characteristic; the
		// first test checks the descriptor write that subscribing makes.
		ch = new BluetoothGattCharacteristic(Common.UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(Common.UUID_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		ShadowBluetoothGatt remote = shadowOf(gatt);
		remote.addDiscoverableService(service);
		// Lets the shadow accept a notification request for ch.
		remote.allowCharacteristicNotification(ch);
		// The link is reported up only after the service is in place, and the idle that follows
		// lets the screen's reaction run before open() returns.
		remote.notifyConnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private void notifyFromDevice(showDetail screen, byte[] value) {
		// The value goes on the shared characteristic and the callback is called directly on the
		// test thread, as the stack would on a notification; idling then runs any UI work it
		// posted.
		ch.setValue(value);
		screen.mGattCallback.onCharacteristicChanged(gatt, ch);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsReceivesTextSendsTextAndLosesTheLink() {
		showDetail screen = open(false);
		assertTrue(screen.btnSend.isEnabled());
		// Subscribing must have written ENABLE_NOTIFICATION_VALUE to the config descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		notifyFromDevice(screen, "Hi".getBytes());
		assertTrue(screen.tvInfo.getText().toString().endsWith("Hi"));
		// The counters count bytes, so "Hi" gives 2.
		assertEquals("RX:2", screen.tvRX.getText().toString());

		screen.tvDevice.performLongClick();
		// The long click on the device name opens a list, and item 0 is expected to put AT into
		// the send box.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("AT", screen.edtSend.getText().toString());
		screen.btnSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The sent bytes end up as the value of the characteristic object the test holds, so they
		// can be read back here.
		assertEquals("AT", new String(ch.getValue()));
		assertEquals("TX:2", screen.tvTX.getText().toString());

		screen.clear();
		assertEquals("RX:0", screen.tvRX.getText().toString());
		assertEquals("TX:0", screen.tvTX.getText().toString());

		shadowOf(gatt).notifyDisconnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.btnSend.isEnabled());
		// Once the shadow reports the disconnection, Send must be off and the log must end with
		// the loss message.
		assertTrue(screen.tvInfo.getText().toString().endsWith("Connection failed or lost\n"));
	}

	@Test
	public void linkLossWithFailedStatusDisablesSendAndAllowsReconnect() throws Exception {
		showDetail screen = open(false);
		// The stack has dropped the link before it reports the failure, so disconnect() reports nothing.
		Field link = ShadowBluetoothGatt.class.getDeclaredField("isConnected");
		link.setAccessible(true);
		link.set(shadowOf(gatt), false);
		// Status 8 with STATE_DISCONNECTED is fed straight to the callback, unlike the shadow's
		// notifyDisconnection used in the first test.
		screen.mGattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.btnSend.isEnabled());
		assertTrue(screen.tvInfo.getText().toString().endsWith("Connection failed or lost\n"));
		// The item at Menu.FIRST + 2 must open a second client on the same device, so the device
		// then holds two.
		screen.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
	}

	@Test
	public void destroyCancelsThePendingConnectAndClosesTheClient() {
		ActivityController<showDetail> early = Robolectric.buildActivity(showDetail.class, intent()).setup();
		// Back is pressed and the screen destroyed before the one second has passed; after idling
		// past it no client may exist, so the pending connect must have been dropped.
		early.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		early.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

		// A second screen that did connect must close its client when destroyed.
		open(false);
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void hexModeShowsAndSendsBytesThroughCommon() {
		showDetail screen = open(true);
		notifyFromDevice(screen, new byte[] { 0x48, 0x69 });
		// Hex receive must show bytes as Common.bytesToString does, two upper-case digits and a
		// space each.
		assertTrue(screen.tvInfo.getText().toString().endsWith("48 69 "));

		screen.edtSend.setText("0a1B");
		screen.tvDevice.performLongClick();
		// Item 1 is expected to leave the typed text unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("0a1B", screen.edtSend.getText().toString());
		screen.btnSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Lower- and upper-case digits must both parse: "0a" and "1B" become the first two bytes
		// sent.
		assertEquals(0x0A, ch.getValue()[0]);
		assertEquals(0x1B, ch.getValue()[1]);
		assertEquals("TX:4", screen.tvTX.getText().toString());
	}

	@Test
	public void missingAddressGivesErrorAndFinishes() {
		// Without MAC the screen must show the toast and finish while it is being set up.
		showDetail screen = Robolectric.buildActivity(showDetail.class, new Intent().putExtra("NAME", "x")).setup().get();
		assertEquals("No device address was given", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
