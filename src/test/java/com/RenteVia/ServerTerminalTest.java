/*
 * Drives the listening side. MyBlueTooth's menu asks for discoverability and then opens
 * masterDetail, which after a second of looper time holds a GATT server with the same service and
 * notify characteristic the client uses. A central is simulated through the server's shadow for
 * connect, write and disconnect, while a descriptor write is fed straight to the screen's
 * callback. The private mGattServer is read by reflection to check which server is open or closed.
 */
package com.RenteVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTerminalTest {
	@Before
	public void adapterOn() {
		// Before each test the adapter is on, enabled and has an address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("aa:bb:cc:dd:ee:ff");
	}

	/**
	 * Reads the private field on every call, so after a re-listen it returns the new server, and
	 * null if none was ever opened.
	 */
	private static BluetoothGattServer server(masterDetail screen) throws Exception {
		Field f = masterDetail.class.getDeclaredField("mGattServer");
		f.setAccessible(true);
		return (BluetoothGattServer) f.get(screen);
	}

	@Test
	public void listenMenuOpensServerTerminalAfterDiscoverableResult() {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// The discoverable request must ask for 300 seconds, and Android passes the granted
		// duration back as the result code, which is why 300 is given as resultCode.
		main.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 4));
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals(18, request.requestCode);
		shadowOf(main).receiveResult(request.intent, 300, null);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(masterDetail.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void centralConnectsWritesReceivesNotificationAndDisconnects() throws Exception {
		masterDetail screen = Robolectric.buildActivity(masterDetail.class).setup().get();
		// A second of looper time passes so the server exists before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothGattServer server = server(screen);
		BluetoothGattCharacteristic ch = server.getService(Common.UUID_SERVICE).getCharacteristic(Common.UUID_NOTIFY);
		assertNotNull(ch);

		BluetoothDevice central = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
		shadowOf(central).setName("Phone");
		ShadowBluetoothGattServer remote = shadowOf(server);
		remote.notifyConnection(central);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.btnSend.isEnabled());
		assertEquals("Phone", ((TextView) screen.findViewById(R.id.tvDevice)).getText().toString());

		// The write asks for a response; the shadow returns whether the server handled it, and the
		// response sent back must echo the written bytes.
		assertTrue(remote.notifyOnCharacteristicWriteRequest(central, 1, ch, false, true, 0, "Hi".getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.tvInfo.getText().toString().endsWith("Hi"));
		assertEquals("RX:2", screen.tvRX.getText().toString());
		assertEquals("Hi", new String(remote.getResponses().get(0)));
		BluetoothGattDescriptor config = ch.getDescriptor(Common.UUID_CONFIG);
		// The descriptor write is passed to the callback directly, and its response must carry the
		// written value.
		screen.mGattServerCallback.onDescriptorWriteRequest(central, 2, config, false, true, 0,
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, remote.getResponses().get(1));

		screen.edtSend.setText("abc");
		screen.btnSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Sending from the server puts the bytes on the characteristic and leaves Send enabled
		// while the central stays connected.
		assertEquals("abc", new String(ch.getValue()));
		assertEquals("TX:3", screen.tvTX.getText().toString());
		assertTrue(screen.btnSend.isEnabled());

		remote.notifyDisconnection(central);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.btnSend.isEnabled());
		// After the central disconnects, Send must be off and the log must end with the loss
		// message.
		assertTrue(screen.tvInfo.getText().toString().endsWith("Connection lost\n"));
	}

	@Test
	public void reListenClosesTheOpenServerAndDestroyCancelsAPendingListen() throws Exception {
		masterDetail screen = Robolectric.buildActivity(masterDetail.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothGattServer first = server(screen);
		// Menu.FIRST + 2 must close the first server and open a fresh one.
		screen.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(first).isClosed());
		assertFalse(shadowOf(server(screen)).isClosed());

		ActivityController<masterDetail> early = Robolectric.buildActivity(masterDetail.class).setup();
		// Back and destroy come before the second has passed, so no server may ever be opened and
		// the field stays null.
		early.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		early.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(server(early.get()));
	}
}
