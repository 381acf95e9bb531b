/*
 * Runs a terminal screen for one BLE device whose name and MAC address arrive as intent extras.
 * Once the adapter checks pass, a delayed handler message opens a GATT connection. The GATT
 * callback runs off the main thread and passes its results to mHandler as numbered messages, and
 * only the handler updates views and flags. Service discovery leads to findService, which enables
 * notifications on the matching characteristic. Message 7 then sets bConnect and enables Send.
 * Notifications become message 10, which appends text and adds to RX. send() writes the edit box
 * to that same characteristic and posts 15 to add to TX. Preferences choose hex display, hex send
 * and keyboard hiding.
 */
package com.RenteVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class showDetail extends Activity {
	Button btnSend;
	TextView tvDevice, tvInfo;
	EditText edtSend;
	ScrollView svResult;
	TextView tvTX,tvRX;

	BluetoothAdapter btAdapt = null;
	/**
	 * The single open GATT client. Every teardown path disconnects it, closes it and nulls it, so
	 * reconnecting never leaves an older client open.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set by findService and used both to receive notifications and as the write target in send().
	 * It stays null until discovery matches it. send() only uses it when bConnect is true, and
	 * only message 7 from findService sets that flag.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	String strName = null;
	String strAddress=null;
	/**
	 * bConnect is true only between message 7 and the next closeAll. It gates both send() and the
	 * Reconnect menu item.
	 */
	Boolean	bConnect = false,
			bHexDisplay = false,
			bHexSend = false,
			bAutoHide = false
			;
	/**
	 * nRecv adds received byte counts. nSend adds the edit box character count, so typing 0A1B in
	 * hex mode adds 4.
	 */
	int nRecv = 0, 
		nSend = 0
		;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);

		Common.Log("showDetail onCreate",false);

		btnSend = (Button) this.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new ClickEvent());
		// Send stays disabled until message 7 reports that notifications are enabled.
		btnSend.setEnabled(false);

		tvDevice = (TextView) this.findViewById(R.id.tvDevice);
		tvDevice.setOnLongClickListener(new OnLongClickListener());

		// The launching intent must carry NAME and MAC extras. A null or empty MAC shows an error
		// and closes the screen before any Bluetooth work.
		Bundle bd = this.getIntent().getExtras();
		strName = bd.getString("NAME");
		strAddress = bd.getString("MAC");
		tvDevice.setText(strName);
		Common.Log(strAddress,false);
		if (strAddress==null || strAddress.equals("")) {
			Toast.makeText(this, getString(R.string.sErrorParameter),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		else{
			final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		 	btAdapt = bluetoothManager.getAdapter();
			if (btAdapt==null) {
				Toast.makeText(this, getString(R.string.sNoAdapter),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			else if (btAdapt.getState()!= BluetoothAdapter.STATE_ON) {
				Toast.makeText(this, getString(R.string.sSataueError),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				
				// These views are looked up only on this path, so they remain null when the screen
				// finishes early.
				edtSend = (EditText) this.findViewById(R.id.edtSend);
				edtSend.addTextChangedListener(new SearchWather(edtSend)); 
				tvInfo = (TextView) this.findViewById(R.id.tvInfo);
				tvInfo.setOnClickListener(new ClickEvent());
				tvInfo.setOnLongClickListener(new OnLongClickListener());
				svResult = (ScrollView) this.findViewById(R.id.svResult);
				tvTX = (TextView)this.findViewById(R.id.tvTX);
				tvRX = (TextView)this.findViewById(R.id.tvRX);
		
				SharedPreferences mySharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(this.getApplicationContext());
				bHexDisplay = mySharedPreferences.getBoolean("recvAsHex", false);
				bHexSend = mySharedPreferences.getBoolean("sendAsHex", false);
				bAutoHide = mySharedPreferences.getBoolean("autoHidKeyboard", false);
		
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				// The receiver only logs ACL events. Connection state that drives the UI comes
				// through mGattCallback instead.
				registerReceiver(socketDevices, filter);
				
				tvInfo.append(getString(R.string.sConnecting) + strName + "......\n");
				Toast.makeText(this, getString(R.string.sLongPressTitle),
						Toast.LENGTH_SHORT).show();
				// Message 6 opens the connection one second later. It is the same path the
				// Reconnect menu item uses.
				mHandler.sendEmptyMessageDelayed(6, 1000);
			}
		}
	}
	// Looks for the known service and its notify characteristic, then enables notifications on it.
	public void findService(List<BluetoothGattService> gattServices) {
	    String uuid = null;
	    BluetoothGattService usefulService = null;
	    BluetoothGattCharacteristic notifyCharacteristic= null;
	    Common.Log("Count is:"+gattServices.size(),false);
	    // Loops through available GATT Services.
	    for (final BluetoothGattService gattService : gattServices) {
	    	uuid = gattService.getUuid().toString();
	    	Common.Log(uuid,false);
	    	Common.Log(Common.UUID_SERVICE.toString(),false);
	        // UUIDs are compared as strings, ignoring case. Services that do not match are
	        // skipped.
	        if (!uuid.equalsIgnoreCase(Common.UUID_SERVICE.toString())) continue;

	        usefulService = gattService;  //get the TX and RX characteristic from this gattservice
	        List<BluetoothGattCharacteristic> gattCharacteristics =  usefulService.getCharacteristics();
		    Common.Log("Count is:"+gattCharacteristics.size(),false);
	        // Loops through available Characteristics.
	        for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	        	uuid = gattCharacteristic.getUuid().toString();
	        	if (!uuid.equalsIgnoreCase(Common.UUID_NOTIFY.toString())) continue;
	        	
		    	Common.Log(uuid,false);
		    	Common.Log(Common.UUID_NOTIFY.toString(),false);

	            notifyCharacteristic = gattCharacteristic;
	            mNotifyCharacteristic = notifyCharacteristic;
	        	// The write type follows the characteristic's properties. If it advertises
	        	// write-without-response, send() writes go unacknowledged; otherwise they use the
	        	// default write with response.
	        	if ((mNotifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
	        		mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	        	}
	        	else
	        	{
	        		mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	        	}
	        	// Message 7, which enables sending, is posted only when this call returns true. A
	        	// false result leaves the screen connected but unable to send. The peer only sends
	        	// notifications once its client configuration descriptor has been written.
	        	if (mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic,true))
	        	{
	        		BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(Common.UUID_CONFIG);
	        		if (descriptor != null) {
	        			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        			mBluetoothGatt.writeDescriptor(descriptor);
	        		}
	        		mHandler.sendEmptyMessage(7);
	        	}
	        	// Only the first matching characteristic in the service is used.
	        	break;  //get the TX characteristic
	        }
	        // Without a notify characteristic, keep searching the next services.
	        if (notifyCharacteristic != null) break;
	    }

	}

	private BroadcastReceiver socketDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(strAction)) {
				Common.Log("Recv:" + strAction, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
					.equals(strAction)) {
				Common.Log("Recv:" + strAction, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(strAction)) {
				Common.Log("Recv:" + strAction, true);
				}
		}
	};

	// Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Common.Log("oldStatus=" + status + " NewStates=" + newState, false);

            // Any state other than connected or disconnected closes the GATT object here without
            // posting to mHandler. A failed status, such as a lost link, also posts message 25, so
            // closeAll resets bConnect and the Send button.
            if (status == BluetoothGatt.GATT_SUCCESS) {
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                // The discovery result arrives later in onServicesDiscovered.
	                Common.Log("Attempting to start service discovery:" + gatt.discoverServices(),false);
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            	// Message 25 shows the connection error and runs closeAll on the main thread.
	            	mHandler.sendEmptyMessage(25);
	                Common.Log("Disconnected from GATT server.",false);
	            }
	            else 
	            {
	                gatt.disconnect();
	                gatt.close();
	            }	            	
            }
            else
            {
            	gatt.disconnect();
            	gatt.close();
            	mHandler.sendEmptyMessage(25);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Common.Log("onServicesDiscovered received: ok", false);
    			// findService runs on the callback thread. It touches no views itself and reaches
    			// the UI only by posting message 7.
    			findService(gatt.getServices());
            } else {
                Common.Log("onServicesDiscovered received: " + status, false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Common.Log("onCharacteristicRead received: ok",false);
            } else {
                Common.Log("onCharacteristicRead received: " + status,false);
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        	byte[] data = characteristic.getValue();
        	// Null or empty values are dropped. The array goes in obj and its length in arg1,
        	// which the handler uses as the count to convert.
        	if (data != null && data.length > 0)
            {
                mHandler.obtainMessage(10, data.length, -1, data).sendToTarget();
                Common.Log("onCharacteristicChanged received: ok",false);
            }
            
        }
        // The remaining callbacks only log. Write completion is not used to confirm a send.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
    			BluetoothGattCharacteristic characteristic,
    			int status) {
    		Common.Log("onCharacteristicWrite received: ok",false);
    	}
        @Override
    	public void onDescriptorRead(BluetoothGatt gatt,
    			BluetoothGattDescriptor bd,
    			int status) {
    		Common.Log("onDescriptorRead received: ok",false);
    	}
        @Override
    	public void onDescriptorWrite(BluetoothGatt gatt,
    			BluetoothGattDescriptor bd, 
    			int status) {
    		Common.Log("onDescriptorWrite received: ok",false);
    	}
        @Override
    	public void onReadRemoteRssi(BluetoothGatt gatt,
    			int rssi,
    			int status) {
    		Common.Log("onReadRemoteRssi received: ok",false);
    	}
        @Override
    	public void onReliableWriteCompleted(BluetoothGatt gatt,
    			int status) {
    		Common.Log("onReliableWriteCompleted received: ok",false);
    	}

    };
    
	@Override
	protected void onDestroy() {
		Common.Log("showDetail On onDestroy",false);
		try {
			unregisterReceiver(socketDevices);
		} catch (IllegalArgumentException e) {
			// The receiver is only registered once the connection setup was started.
		}
		// A connect still pending from onCreate is dropped, and an open client is closed.
		mHandler.removeMessages(6);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		System.gc();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back tears down the connection and finishes. Returning true consumes the key so the
		// default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeAndExit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids FIRST+1 to FIRST+4 are matched by onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, getString(R.string.comTitle))
				.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, getString(R.string.sReconnect))
				.setIcon(android.R.drawable.ic_menu_upload);
		menu.add(Menu.NONE, Menu.FIRST + 3, 3, getString(R.string.sClear))
		.setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, Menu.FIRST + 4, 4, getString(R.string.sClose))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			intent.setClass(this, comSetting.class);
			// Request code 19 is checked again in onActivityResult.
			startActivityForResult(intent, 19);
			break;
		case Menu.FIRST + 2:
			// Reconnect only works while disconnected. Message 6 closes any previous GATT client
			// before connecting again.
			if ( !bConnect )
			{
				addInfo(getString(R.string.sReconnect) + strName + "......\n");
				mHandler.sendEmptyMessage(6);
			}
			break;
		case Menu.FIRST + 3:
			Toast.makeText(this, getString(R.string.sLongPressClear),
					Toast.LENGTH_SHORT).show();
			clear();
			break;
		case Menu.FIRST + 4:		
			// Same teardown as closeAll, but without the delay or the button reset, since the
			// screen is finishing anyway.
			if (mBluetoothGatt != null) {
        		mBluetoothGatt.disconnect();
        		mBluetoothGatt.close();
        		mBluetoothGatt = null;
            }
            finish();
			break;
		}

		return true;
	}

	/**
	 * Wipes the log and resets both counters, together with their labels.
	 */
	public void clear() {
		tvInfo.setText("");
		nRecv = 0;
		tvRX.setText("RX:0");
		nSend = 0;
		tvTX.setText("TX:0");
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode. A screen that finishes without setting a result returns
		// RESULT_CANCELED, so preferences are reloaded on that branch.
		switch (resultCode) {
		case RESULT_CANCELED:
			Common.Log("After Setup canceled",false);

			SharedPreferences mySharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this.getApplicationContext());
			bHexDisplay = mySharedPreferences.getBoolean("recvAsHex", false);
			bHexSend = mySharedPreferences.getBoolean("sendAsHex", false);
			bAutoHide = mySharedPreferences.getBoolean("autoHidKeyboard", false);
			// If hex send is now on, existing text is cut down to hex digits. For example, "a1 zz"
			// becomes "a1".
			if (bHexSend && edtSend.length() > 0) {
				String str = edtSend.getText().toString();
				String strFilter = stringFilter(str);
				try {
					if (!str.equals(strFilter)) {
						edtSend.setText(strFilter);
						edtSend.setSelection(strFilter.length());
					}
				} catch (Exception e) {
					edtSend.setText("");
				}
			}

			break;
		// RESULT_OK only logs, and preferences are not reloaded on that branch.
		case RESULT_OK:
			if (requestCode == 19) {
				Common.Log("After Setup",false);
			}
			break;
		}
	}

	/**
	 * bConnect is cleared first so send() stops writing before the client goes away. The 100 ms
	 * sleep blocks the calling thread, which is the main thread on every path shown. The finally
	 * block disables Send and clears bConnect even if closing throws.
	 */
	public void closeAll() {
		try {
			bConnect = false;
			Thread.sleep(100);
			if (mBluetoothGatt != null) {
        		mBluetoothGatt.disconnect();
        		mBluetoothGatt.close();
        		mBluetoothGatt = null;
            }
		} catch (Exception e) {
			Common.Log("CloseAll error...",false);
			Common.Log(e.getMessage(),true);

		} finally {
			if (btnSend.isEnabled()) {
				btnSend.setEnabled(false);
			}
			bConnect = false;
		}
	}

	public void closeAndExit() {
		closeAll();
		finish();
	}

	/**
	 * Once the log grows past 1000 characters it is wiped before the new text is added. The scroll
	 * is posted so it runs after the view lays out the appended text.
	 */
	public void addInfo(String str) {
		if (tvInfo.length() > 1000) {
			tvInfo.setText("");
		}
		tvInfo.append(str);

		svResult.post(new Runnable() {
			@Override
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Empty input shows a toast. While disconnected, nothing happens. In hex mode the text goes
	 * through Common.HexStringToBytes; otherwise it uses String.getBytes with the platform default
	 * charset.
	 */
	public void send() {
		if (edtSend.length() < 1) {
			Toast.makeText(this, getString(R.string.sNoContent),
					Toast.LENGTH_SHORT).show();
		} else {
			if (bConnect) {
				try {
					Message msg = new Message();
					// Message 15 carries the edit box character count for the TX counter.
					msg.what = 15;
					msg.arg1 = edtSend.length();
					if (bHexSend) {
						mNotifyCharacteristic.setValue(Common.HexStringToBytes(edtSend.getText().toString()));
					} else {
						mNotifyCharacteristic.setValue(edtSend.getText().toString().getBytes());
					}
					// A write that the stack refuses, for example while an earlier one is pending,
					// is reported and not counted.
					if (mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic)) {
						mHandler.sendMessage(msg);
					} else {
						addInfo(getString(R.string.sSendException));
					}
				} catch (Exception e) {
					// Any exception while preparing or writing posts message 16, which reports the
					// failure and closes the connection.
					mHandler.sendEmptyMessage(16);
					Common.Log("send exception:" + e.getMessage(),true);
				}
			}
		}
	}

	/**
	 * Each of the first nLen bytes becomes one char of the same unsigned value. For example, 0x48
	 * 0x69 gives "Hi". nLen must not exceed b.length.
	 */
	public static String bytesToString(byte[] b, int nLen) {
		StringBuffer result = new StringBuffer("");
		for (int i = 0; i < nLen; i++) {
			result.append((char) (b[i] & 0xFF));
		}
		return result.toString();
	}

	/**
	 * Removes every character outside 0-9, a-f and A-F. For example, "0x1G" becomes "01". The
	 * pattern is compiled again on each call.
	 */
	public static String stringFilter(String str) throws PatternSyntaxException {
		String regEx = "[^0-9a-fA-F]"; // Only allow hex digits
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/**
	 * Tapping the log area only hides the keyboard, and only when auto-hide is on.
	 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnSend) {
				if (bAutoHide) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
				send();
			} else if (v == tvInfo) {
				if (bAutoHide) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * A long press on the log clears it. A long press on the device name offers preset strings
	 * from R.array.intervals.
	 */
	class OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			if (v == tvInfo) { // clear screen
				clear();
			} else if (v == tvDevice) {// choose send data.
				final String[] arrayItems = getResources().getStringArray(
						R.array.intervals);

				Dialog alertDialog = new AlertDialog.Builder(showDetail.this)
						.setTitle(
								getResources().getString(R.string.sChoose))
						.setIcon(R.drawable.small)
						.setItems(arrayItems, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// In hex mode a chosen preset is ignored, so the edit box always
								// holds only hex digits.
								if (!bHexSend) {
									edtSend.setText(arrayItems[which]);
									edtSend.requestFocus();
									edtSend.setSelection(arrayItems[which].length());
								}
							}
						})
						.setNegativeButton(
								getResources().getString(R.string.sCancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();

				alertDialog.show();
			}
			return false;
		}
	}

	/**
	 * In hex mode, each edit is reduced to hex digits and the cursor moves to the end. The setText
	 * call re-enters this watcher, but the second pass finds the text already filtered and stops,
	 * so recursion ends after one level.
	 */
	class SearchWather implements TextWatcher {
		private EditText editText;

		public SearchWather(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (bHexSend) {
				Common.Log("in onTextChanged",false);
				String str = editText.getText().toString();
				String strFilter = stringFilter(str);
				Common.Log(strFilter,false);
				try {
					if (!str.equals(strFilter)) {
						editText.setText(strFilter);
						editText.setSelection(strFilter.length());
					}
				} catch (Exception e) {
					Common.Log("Filter Error",false);
					Common.Log(e.getMessage(),true);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there. Every view change triggered from the GATT callback goes through
	 * these message codes.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 16: // send failed
				addInfo(getString(R.string.sSendException));
				closeAll();
				break;
			case 5: // show toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"), Toast.LENGTH_SHORT)
						.show();
				break;
			case 10: // data received
				// arg1 is the byte count set in onCharacteristicChanged.
				int nLen  = msg.arg1;
				if (nLen < 1) break;

				String strInfo="";
				byte[] bBuf = (byte[])msg.obj;
				if (bHexDisplay) {
					// Hex display uses Common's bytesToString, not the static method of the same
					// name in this class.
					strInfo = Common.bytesToString(bBuf, nLen);
				} else {
					strInfo = bytesToString(bBuf, nLen);
				}
				addInfo(strInfo);
				nRecv += nLen; 
				tvRX.setText("RX:"+String.valueOf(nRecv));

				break;
			case 15: // data sent
				nSend += msg.arg1;
				tvTX.setText("TX:"+String.valueOf(nSend));
				break;
			case 7: // notify characteristic ready
				// Appended directly rather than through addInfo, so no trimming or scrolling
				// happens for this line.
				tvInfo.append(getString(R.string.sSucessedConnect));
				btnSend.setEnabled(true);
				bConnect = true;
			    break;
			case 8: // transfer failed
				addInfo(getString(R.string.sTransException));
				closeAll();
				break;
			case 9: // connect failed
			// A connect failure and a disconnect share the same error text and teardown.
			case 25: // device disconnected
				addInfo(getString(R.string.sConnectException));
				closeAll();
				break;
			case 23: // service not supported
				addInfo(getString(R.string.sNotSupport));

				break;
			case 6: // (re)connect
				// The MAC from the intent extras selects the device. Any previous client is closed
				// first so only one GATT connection exists.
				BluetoothDevice btDev = btAdapt.getRemoteDevice(strAddress);
                if (mBluetoothGatt != null) {
            		mBluetoothGatt.disconnect();
            		mBluetoothGatt.close();
            		mBluetoothGatt = null;
                }
                // autoConnect is false, so this makes a direct connection attempt, with results
                // delivered to mGattCallback.
                mBluetoothGatt = btDev.connectGatt(showDetail.this, false, mGattCallback);
				break;
			}
		}
	};
}
