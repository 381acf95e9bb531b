/*
 * Runs a Bluetooth LE peripheral screen. It opens a GATT server offering one primary service with
 * a notify characteristic, keeps it discoverable, and shows a scrolling log with RX/TX byte
 * counters and a send box. onCreate checks the adapter, loads preferences and registers a
 * broadcast receiver, then posts message 6 to mHandler one second later; that message builds the
 * service and opens the server. Server callbacks and broadcasts mostly log, while UI changes go
 * through mHandler message codes. The shared flag bConnect gates listening and discoverability
 * requests, and closeAll tears the server down before exit.
 */
package com.RenteVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class masterDetail extends Activity {
	Button btnSend;
	EditText edtSend;
	TextView tvDevice,tvInfo, tvTX, tvRX;
	BluetoothAdapter btAdapt;
	ScrollView svResult;
	String strName = null;
	/**
	 * bConnect becomes true only through handler message 7 and is cleared by closeAll. The three
	 * display and send flags are read from default shared preferences, defaulting to false.
	 */
	Boolean bConnect = false, bHexDisplay = false,bHexSend = false,bAutoHide =false;
	/**
	 * Running byte totals shown in tvRX and tvTX; clear() resets both to zero.
	 */
	int nRecv = 0, nSend = 0;
	/**
	 * The characteristic, server and service are built together by handler message 6; mGattServer
	 * is set to null again by closeAll and onDestroy.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattServer mGattServer;
	private BluetoothGattService mGattService;
	/**
	 * The connected central, kept by onConnectionStateChange so send() can notify it.
	 */
	private BluetoothDevice mDevice;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail); 

		Common.Log("masterDetail onCreate", false);

		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new ClickEvent());
		// Send stays disabled until handler message 7 enables it, and closeAll disables it again.
		btnSend.setEnabled(false);
		tvDevice = (TextView)findViewById(R.id.tvDevice);
		tvDevice.setOnLongClickListener(new OnLongClickListener());//注册一个长按事件侦听器。
		// Set to the connected device's name by onConnectionStateChange; message 7 shows it.
		strName ="";
		tvDevice.setText(getString(R.string.sListen));//必须使用 getString 取得。
				
		btAdapt = BluetoothAdapter.getDefaultAdapter();
		// On either early finish() the rest of onCreate is skipped, so edtSend, tvInfo and the
		// other views stay null and the receiver is never registered; onDestroy tolerates that.
		if(btAdapt == null) {
			Toast.makeText(this, getString(R.string.sNoAdapter), Toast.LENGTH_SHORT).show();
			finish();
		}
		else if(btAdapt.getState() != BluetoothAdapter.STATE_ON) {
			Toast.makeText(this, getString(R.string.sSataueError), Toast.LENGTH_SHORT).show();
			finish();
		}
		else{

			edtSend = (EditText)findViewById(R.id.edtSend);
			edtSend.addTextChangedListener(new SearchWather(edtSend));
			

			tvInfo = (TextView)findViewById(R.id.tvInfo);
			tvInfo.setOnClickListener(new ClickEvent());
			tvInfo.setOnLongClickListener(new OnLongClickListener());
			
			svResult = (ScrollView)findViewById(R.id.svResult);
			tvTX = (TextView)findViewById(R.id.tvTX);
			tvRX = (TextView)findViewById(R.id.tvRX);

			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			bHexDisplay = sharedpreferences.getBoolean("recvAsHex", false);
			bHexSend = sharedpreferences.getBoolean("sendAsHex", false);
			bAutoHide = sharedpreferences.getBoolean("autoHidKeyboard", false);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			registerReceiver(socketDevices, filter);

			tvInfo.append(getString(R.string.sListen) + "......\n");
			Toast.makeText(this, getString(R.string.sLongPressTitle), Toast.LENGTH_SHORT).show();
			// Delays the first listen by one second; message 6 opens the GATT server on the
			// handler's thread.
			mHandler.sendEmptyMessageDelayed(6,1000);
		}
	}
	
	
	public void makeDiscoverAble(){
		// Requests 300 seconds of discoverability through the system activity, but only while not
		// connected; the scan-mode receiver calls this again whenever visibility drops.
		if (bConnect == false) { 
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	
	protected void onDestroy() {
		Common.Log("masterDetail On onDestroy", false);
		try {
			// Throws IllegalArgumentException when onCreate finished before registering, which the
			// empty catch absorbs.
			unregisterReceiver(socketDevices);
		} catch (IllegalArgumentException e) {
			// 未注册（onCreate 提前结束）
		}
		System.gc();
		// A listen still pending from onCreate is dropped, so no server opens after this screen.
		mHandler.removeMessages(6);
		
		// closeAndExit has usually closed and nulled the server already, so the check prevents a
		// second close.
		if (mGattServer != null) {  
	        mGattServer.clearServices();
	        mGattServer.close();  
	        mGattServer = null;  
	    } 
		
		super.onDestroy();
	}
	
	/**
	 * Back goes through closeAndExit so the server is closed before finishing, and the event is
	 * consumed by returning true; other keys use the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeAndExit();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids FIRST+1 to FIRST+6 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, getString(R.string.comTitle)).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, getString(R.string.sReListen)).setIcon(
				android.R.drawable.ic_menu_upload);
		menu.add(Menu.NONE, Menu.FIRST + 3, 3, getString(R.string.sClear)).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, Menu.FIRST + 4, 4, getString(R.string.sAboutUs)).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Menu.FIRST + 5, 5, getString(R.string.sDis)).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, Menu.FIRST + 6, 6, getString(R.string.sClose)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);	
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case Menu.FIRST + 1: 
			intent.setClass(this, comSetting.class);
			// Request code 19 is what onActivityResult checks on RESULT_OK.
			startActivityForResult(intent, 19);
			break;
		case Menu.FIRST + 2: 
			// Re-listening is ignored while connected; otherwise message 6 builds and opens a
			// fresh server.
			if(bConnect == false){
				
				tvDevice.setText(getString(R.string.sListen));
				addInfo(getString(R.string.sListen) + "......\n");
				mHandler.sendEmptyMessage(6);//调用监听
				
			}
			break;
		case Menu.FIRST + 3: 
			Toast.makeText(this, getString(R.string.sLongPressClear), Toast.LENGTH_SHORT).show();
			clear();
			break;
		case Menu.FIRST + 4: 
			Common.showAboutDialog(this);
			break;
		case Menu.FIRST + 5: 
			//discoverable
			if(btAdapt.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE )
				makeDiscoverAble();
			break;
		case Menu.FIRST + 6: 
			closeAndExit();
			break;
		}
		return true;
	}

	public void clear() {
		tvInfo.setText("");
		nRecv = 0;
		tvRX.setText("RX:0");
		nSend = 0;
		tvTX.setText("TX:0");
	}

	public void onOptionsMenuClosed(Menu menu) {
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code, so any cancelled result re-reads the
		// preferences, while RESULT_OK with code 19 only logs.
		switch (resultCode) {  
		case Activity.RESULT_OK:
			if(requestCode == 19){
				Common.Log("After Setup",false);
			}
			break;  

		case Activity.RESULT_CANCELED:
			Common.Log("After Setup canceled",false);
			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			bHexDisplay = sharedpreferences.getBoolean("recvAsHex", false);
			bHexSend = sharedpreferences.getBoolean("sendAsHex", false);
			bAutoHide = sharedpreferences.getBoolean("autoHidKeyboard", false);								
			String editText;
						
			// When hex send is on, text already in the box is reduced to hex digits, e.g. "1G 2h"
			// becomes "12", and the cursor moves to its end; an exception empties the box.
			if(bHexSend){
				if(edtSend.length()>0){
					editText = edtSend.getText().toString();											
					String	strNew = stringFilter(editText);
					try {				
						if(!editText.equals(strNew)){
							edtSend.setText(strNew);
							edtSend.setSelection(strNew.length());
						}
					} catch (Exception e) {
						edtSend.setText("");
					}
				}					
			}
			break;  
		}  
	}
	
	//回调
	public final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
		//状态变化
		@Override  
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			Common.Log("oldStatus="+status+" NewStates="+newState, false);
			// Only transitions reported with GATT_SUCCESS are handled; a connect posts message 7
			// and a disconnect message 25 to mHandler instead of touching views, since these
			// callbacks arrive off the main thread.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Common.Log("Device connected:" + device.getAddress(), false);
					mDevice = device;
					strName = device.getName() != null ? device.getName() : device.getAddress();
					mHandler.sendEmptyMessage(7);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					mHandler.sendEmptyMessage(25);
					Common.Log("Device disconnect from server.", false);
					
				}
			}
        }
		
		//读数据请求
		@Override  
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,  BluetoothGattCharacteristic characteristic) {
             // Read requests are only logged; requestId and offset are not used.
             Common.Log("onCharacteristicReadRequest received: [" +requestId+"]," +"["+offset+"]", false);
        } 
		
		//写数据请求
		@Override  
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic  characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
             Common.Log("onCharacteristicWriteRequest received: ok", false);
             // The written bytes go to mHandler as message 10, like data received by showDetail.
             mHandler.obtainMessage(10, value.length, -1, value).sendToTarget();
             if (responseNeeded)
                 mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
	
		@Override  
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,  BluetoothGattDescriptor descriptor) {
               Common.Log("onDescriptorReadRequest received: ok", false);
        } 
		
		@Override  
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {  
              Common.Log("onDescriptorWriteRequest received: ok", false);
              // A client turning notifications on writes the configuration descriptor and waits for this answer.
              if (responseNeeded)
                  mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }  
		
		@Override  
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {  
              Common.Log("onExecuteWrite received: ok", false);
        }
		
		@Override  
        public void onServiceAdded(int status, BluetoothGattService service) {  
              Common.Log("onServiceAdded received: ok", false);
        } 
	};
	
	 //本地蓝牙profile连接请求回调
   public final BluetoothProfile.ServiceListener sl = new BluetoothProfile.ServiceListener() {  
      //本地蓝牙服务连接  
		@Override  
        public void onServiceConnected(int profile, BluetoothProfile proxy) {  
			Common.Log("Receive "+"onServiceConnected.", false);
			// Nothing uses the proxy beyond this log, so it is released at once.
			btAdapt.closeProfileProxy(profile, proxy);
        }
          
		//本地蓝牙服务连接断开  
		@Override  
        public void onServiceDisconnected(int profile) {
			Common.Log("Receive "+"onServiceDisconnected.", false);
                      
        }
    };
	
	
	/**
	 * Sleeps 100 ms on the calling thread, which is the main thread when reached from mHandler,
	 * before clearing and closing the server. The finally block resets the flag, drops the server
	 * and disables Send even if closing throws.
	 */
	public void closeAll() {
		try {
			bConnect = false;
			Thread.sleep(100);
			if (mGattServer != null) {  
		        mGattServer.clearServices();
		        mGattServer.close();  
		    } 
		} catch (Exception e) {
			Common.Log("CloseAll error...", false);
			Common.Log(e.getMessage(), true);
		} finally {
			bConnect = false;
			mGattServer = null;
			btnSend.setEnabled(false);
		}
	}

	public void closeAndExit() {
		// Closing first means onDestroy later finds mGattServer already null.
		closeAll();
		finish();
	}
	
	/**
	 * Once the log exceeds 1000 characters it is wiped before appending, so it holds roughly 1000
	 * characters plus the newest chunk. The scroll is posted so it runs after the appended text is
	 * laid out.
	 */
	public void addInfo(String str) {
		if(tvInfo.length() > 1000)
			tvInfo.setText("");
		tvInfo.append(str);
		svResult.post(new Runnable() {
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	public void send() {
		// An empty send box gets a toast and an early return.
		if(edtSend.length() < 1){
			Toast.makeText(this, getString(R.string.sNoContent), 500).show();
			return;
		}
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
				mGattServer.notifyCharacteristicChanged(mDevice, mNotifyCharacteristic, false);
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(16);
				Common.Log("send exception:" + e.getMessage(), true);
			}
		}
	}
		
	public static String bytesToString(byte[] b, int length) {
		StringBuffer result = new StringBuffer("");
		for ( int i = 0 ; i < length ; i ++ ) {
			result.append((char)(b[i] & 0xFF));
		}
		return result.toString();
	}
	
	
	/**
	 * Deletes every character outside 0-9, a-f and A-F, e.g. "0x1F zz" becomes "01F"; an empty or
	 * all-invalid string yields "".
	 */
	public static String stringFilter(String str)throws PatternSyntaxException{  
		   String regEx = "[^0-9a-fA-F]";                    //清除所有非十六进制字符  
	    Pattern p = Pattern.compile(regEx);  
	    Matcher m = p.matcher(str);  
	    return m.replaceAll("").trim();
	}
	
	/**
	 * One listener class serves btnSend and tvInfo, told apart by view identity.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			if(v == btnSend){
				// Hides the keyboard before sending only when the auto-hide preference is set.
				if(bAutoHide){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
					
				send();
			}
			else if(v == tvInfo){
				if(bAutoHide){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
			}
		}
	}
	
	class OnLongClickListener implements View.OnLongClickListener {
		
		/**
		 * Long-pressing the log clears it; long-pressing the device label offers the preset
		 * strings from R.array.intervals. Returning false leaves the long press unconsumed, so the
		 * view may still deliver a normal click afterwards.
		 */
		public boolean onLongClick(View v) {
			if(v == tvInfo){
				clear();
			}else if(v == tvDevice){
				final String[] arrayItems = getResources().getStringArray(R.array.intervals);

				Dialog alertDialog = new AlertDialog.Builder(masterDetail.this)
				.setTitle(getResources().getString(R.string.sChoose))
				.setIcon(R.drawable.small)
				.setItems(arrayItems, 
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	// Presets are ignored while hex send is on; otherwise the choice
				            	// replaces the box text with the cursor at its end.
				            	if(!bHexSend ){
										edtSend.setText(arrayItems[which]);
										edtSend.requestFocus();
										edtSend.setSelection(arrayItems[which].length());				            		
				            	}							
				            }
				        })
				.setNegativeButton(getResources().getString(R.string.sCancel),
				new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        //do nothing
				    }
			})
			.create();
			alertDialog.show();
			}
			
			return false;
		}			
	}

	/**
	 * Filtering happens in onTextChanged. Its setText re-enters this watcher, but on that pass the
	 * text already equals its filtered form, so the recursion stops after one extra call.
	 */
	class SearchWather implements TextWatcher {

	        private EditText editText;
	        
	        public SearchWather(EditText editText) {
	            this.editText = editText;
	        }

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(bHexSend ){
					Common.Log("in onTextChanged",false);
					String str = editText.getText().toString();
					String str_new = stringFilter(str);
					Common.Log(str_new,false);
					try {
						if(!str.equals(str_new)){
							editText.setText(str_new);
							editText.setSelection(str_new.length());
						}
					} catch (Exception e) {
						Common.Log("Filter Error",false);
						Common.Log(e.getMessage(), true);				
					}
				
				}
			}
	    }
	
	/**
	 * Created during construction on the main thread with the no-argument constructor, so messages
	 * run on the main looper and may touch views. For data codes, arg1 carries a byte count and,
	 * for code 10, obj carries the byte array.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: // toast
				Toast.makeText(getApplicationContext(), 
						msg.getData().getString("toast"), 
						Toast.LENGTH_SHORT).show();
				break;
			case 9: // listen exception
				// Listen, send and transfer errors (9, 16, 8) each log a message and tear down the
				// server through closeAll.
				addInfo(getString(R.string.sListenException));
				closeAll();
				break;
			case 7: // connected
				tvDevice.setText(strName);
				tvInfo.append(getString(R.string.sSucessedConnect));
				btnSend.setEnabled(true);
				bConnect = true;
				break;
			case 10: // received length
				// Counts below one are ignored. Hex display formats through Common, otherwise the
				// local char-per-byte conversion is used, and the RX total grows by arg1.
				if(msg.arg1 >= 1) {
					byte[] bBuf = (byte[])msg.obj;
					if(bHexDisplay)
						addInfo(Common.bytesToString(bBuf, msg.arg1));
					else
						addInfo(bytesToString(bBuf, msg.arg1));
					nRecv += msg.arg1;
					tvRX.setText("RX:" + String.valueOf(nRecv));
				}
				break;	
				
			case 15: // send length
				// Adds arg1 to the TX total; no lower bound is checked here.
				nSend += msg.arg1;
				tvTX.setText("TX:" + String.valueOf(nSend));
				break;
				
			case 16: // send exception
				addInfo(getString(R.string.sSendException));
				closeAll();
				break;
				
			case 8: // transfer exception
				addInfo(getString(R.string.sTransException));
				closeAll();
				break;
				
			case 25: // disconnected
				addInfo(getString(R.string.sLostConnect));
				closeAll();
				break;
			case 23: // not supported
				addInfo(getString(R.string.sNotSupport));
				break;
			case 6:
				// Builds a notify and write characteristic with read and write permission and a client
				// configuration descriptor inside a primary service, both identified by UUIDs from
				// Common. It then opens the server with mGattServerCallback, adds the service (the
				// outcome reaches onServiceAdded) and logs whether the HEALTH proxy request was
				// accepted.
				if(bConnect == false){
					mNotifyCharacteristic = new BluetoothGattCharacteristic(Common.UUID_NOTIFY,BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
							BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
					mNotifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(Common.UUID_CONFIG,
							BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
					mGattService  = new BluetoothGattService(Common.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
					mGattService.addCharacteristic(mNotifyCharacteristic);
					
					// A server still open from the previous listen is closed before it is replaced.
					if (mGattServer != null) {
						mGattServer.clearServices();
						mGattServer.close();
					}
					BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
					mGattServer = manager.openGattServer(masterDetail.this, mGattServerCallback);
					
					mGattServer.addService(mGattService);					
					
					Common.Log(" "+btAdapt.getProfileProxy(masterDetail.this, sl, BluetoothProfile.HEALTH),false);
				
				
				}
				break;
			}
		}
	};
	
	/**
	 * ACL events are only logged; the scan-mode change is the only one that acts.
	 */
	private BroadcastReceiver socketDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Common.Log("Recv:" + action, false);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Common.Log("Recv:" + action, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				Common.Log("Recv:" + action, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Common.Log("Recv:" + action, true);
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Common.Log("Recv:" + action, true);
				Common.Log(String.valueOf(intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1)), false);
				// A missing extra yields -1, which matches neither mode below, so nothing is
				// requested.
				int nResult = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
				// 不可被发现时重新请求可见
				if (nResult == BluetoothAdapter.SCAN_MODE_NONE || nResult == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
					makeDiscoverAble();
				}
			}
		}
	};
	
}
