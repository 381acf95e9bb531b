package com.RenteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientTerminalTest {
	private static final String MAC = "11:22:33:44:55:66";
	private BluetoothGattCharacteristic ch;
	private BluetoothGatt gatt;

	@Before
	public void adapterOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
	}

	private showDetail open(boolean bHex) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("recvAsHex", bHex).putBoolean("sendAsHex", bHex).commit();
		Intent intent = new Intent().putExtra("NAME", "HM-10").putExtra("MAC", MAC);
		showDetail screen = Robolectric.buildActivity(showDetail.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(Common.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		ch = new BluetoothGattCharacteristic(Common.UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(ch);
		ShadowBluetoothGatt remote = shadowOf(gatt);
		remote.addDiscoverableService(service);
		remote.allowCharacteristicNotification(ch);
		remote.notifyConnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private void notifyFromDevice(showDetail screen, byte[] value) {
		ch.setValue(value);
		screen.mGattCallback.onCharacteristicChanged(gatt, ch);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsReceivesTextSendsTextAndLosesTheLink() {
		showDetail screen = open(false);
		assertTrue(screen.btnSend.isEnabled());
		notifyFromDevice(screen, "Hi".getBytes());
		assertTrue(screen.tvInfo.getText().toString().endsWith("Hi"));
		assertEquals("RX:2", screen.tvRX.getText().toString());

		screen.tvDevice.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("AT", screen.edtSend.getText().toString());
		screen.btnSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AT", new String(ch.getValue()));
		assertEquals("TX:2", screen.tvTX.getText().toString());

		screen.clear();
		assertEquals("RX:0", screen.tvRX.getText().toString());
		assertEquals("TX:0", screen.tvTX.getText().toString());

		shadowOf(gatt).notifyDisconnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.btnSend.isEnabled());
		assertTrue(screen.tvInfo.getText().toString().endsWith("Connection failed or lost\n"));
	}

	@Test
	public void hexModeShowsAndSendsBytesThroughCommon() {
		showDetail screen = open(true);
		notifyFromDevice(screen, new byte[] { 0x48, 0x69 });
		assertTrue(screen.tvInfo.getText().toString().endsWith("48 69 "));

		screen.edtSend.setText("0a1B");
		screen.tvDevice.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("0a1B", screen.edtSend.getText().toString());
		screen.btnSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0x0A, ch.getValue()[0]);
		assertEquals(0x1B, ch.getValue()[1]);
		assertEquals("TX:4", screen.tvTX.getText().toString());
	}

	@Test
	public void missingAddressGivesErrorAndFinishes() {
		showDetail screen = Robolectric.buildActivity(showDetail.class, new Intent().putExtra("NAME", "x")).setup().get();
		assertEquals("No device address was given", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
