/*
 * Scans for Bluetooth LE advertisements, lists each device once by address with any battery,
 * temperature and humidity readings found in its advertisement, and opens a detail screen for a
 * tapped device. onCreate wires the buttons, the list and the adapter. The Search button starts a
 * scan through StartStopScan and posts a delayed message that stops it. mLeScanCallback adds or
 * updates rows in lDevices, which is mirrored index for index by nDevices, on the UI thread. It then
 * messages mHandler, which refreshes the list on the thread that created the activity. Toggle and update
 * results come back through onActivityResult and mHandler.
 */
package com.RenteVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBlueTooth extends Activity {
	BluetoothAdapter btAdapt;

	ListView lvBTDevices;
	SimpleAdapter adtDevices;
	/**
	 * One row per device, with keys "title" (name plus readings), "info" (MAC address) and "img";
	 * adtDevices reads this list directly, so changes show after notifyDataSetChanged.
	 */
	List<Map<String, Object>> lDevices = new ArrayList<Map<String, Object>>();
    /**
     * Parallel to lDevices: entry i holds {"address": mac} for row i. Every add, remove and clear
     * must touch both lists at the same index, or lookups hit the wrong row.
     */
    List<Map<String, String>> nDevices = new ArrayList<Map<String, String>>();

	Button btnDis, btnAbout, btnUpdate;
	ToggleButton tbtnSwitch;
	TextView tvTitle;
	
	/**
	 * True between startLeScan and stopLeScan; lets StartStopScan ignore a second start or stop.
	 */
	private boolean mScanning;
	
	/**
	 * This class only closes this socket, from the Exit menu item, when it is non-null.
	 */
	public static BluetoothSocket btSocket;

	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		/*
		 * Initializing GUI
		 */
		btnDis = (Button) this.findViewById(R.id.btnDis);
		btnDis.setOnClickListener(new ClickEvent());

		btnAbout = (Button) this.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new ClickEvent());
		
		btnUpdate = (Button) this.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new ClickEvent());
		
		tbtnSwitch = (ToggleButton) this.findViewById(R.id.tbtnSwitch);
		tbtnSwitch.setOnClickListener(new ClickEvent());

		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
			
		lvBTDevices = (ListView) this.findViewById(R.id.lvDevices);
		// SimpleAdapter binds the keys title, info and img to the views title, info and img in
		// each listitem row.
		adtDevices = new SimpleAdapter(MyBlueTooth.this,
				lDevices,// 数据来源
				R.layout.listitem,// ListItem的XML布局实现

				// 动态数组与ImageItem对应的子项
				new String[] { "title", "info", "img" },

				// ImageItem的XML文件布局的各个控件ID
				new int[] { R.id.title, R.id.info,
						R.id.img });
		lvBTDevices.setAdapter(adtDevices);
		lvBTDevices.setCacheColorHint(0);
		lvBTDevices.setOnItemClickListener(new ItemClickEvent());
		lvBTDevices.setOnItemLongClickListener(new OnItemLongClickListener());

		/*
		 * Initializing Bluetooth adapter
		 */
		final BluetoothManager bluetoothManager =
		        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapt = bluetoothManager.getAdapter();
		
		// With no adapter, the dialog is shown and the activity finishes; btAdapt stays null and
		// the remaining setup is skipped.
		if(btAdapt==null) {
        	Common.showMessageDialog(MyBlueTooth.this, "您的机器上没有发现蓝牙适配器，本程序将不能运行!");
        	finish();
        } else {

			// 检测蓝牙设备是否打开
			if (!btAdapt.isEnabled()) {
				// The toggle mirrors the adapter state, and the local address is shown as the
				// title only while the adapter is enabled.
				tbtnSwitch.setChecked(false);
			} else {
				tbtnSwitch.setChecked(true);
				addTitle(btAdapt.getAddress().toUpperCase());
			}	
			mScanning = false;
			
	        // Use this check to determine whether BLE is supported on the device.  Then you can
	        // selectively disable BLE-related features.
	        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	            // Without the BLE feature, Search and About are disabled while Update stays
	            // usable.
	            Toast.makeText(this, R.string.sNoSupport, Toast.LENGTH_SHORT).show();
	            btnDis.setEnabled(false);
	            btnAbout.setEnabled(false);
	        }
        }
	}

	/**
	 * Opens masterDetail in a new task; onActivityResult calls it for request 18 unless the result
	 * is RESULT_OK.
	 */
	public void startListen()
	{
		Intent intMaster = new Intent(this, masterDetail.class);
		intMaster.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intMaster);
	}
	
    /*
     * bStop: 
     * true  => stop scanning
     * false => start scanning
     */
	public void StartStopScan(boolean bStop)
	{
		// Both branches are guarded by mScanning, so repeated calls are harmless. Stopping also drops
		// any pending timeout message 24, so it cannot end a later scan early.
		// invalidateOptionsMenu runs in every case.
		if(bStop)
		{
			if(mScanning)
			{
		        btAdapt.stopLeScan(mLeScanCallback);
		        btnDis.setText(getString(R.string.sSearch));
				btnDis.setTextColor(android.graphics.Color.WHITE);
	            Common.Log("We have in stop process", false);
				mScanning = false;
				mHandler.removeMessages(24);
			}
		}
		else
		{
			if(!mScanning)
			{
				// A new scan starts from an empty list, and both lists are cleared together to
				// keep them aligned.
				lDevices.clear();
			    nDevices.clear();
	            adtDevices.notifyDataSetChanged();
				
				btAdapt.startLeScan(mLeScanCallback);
				btnDis.setText(getString(R.string.sSearching));
				btnDis.setTextColor(android.graphics.Color.RED);
				mScanning = true;
			}
		}
		invalidateOptionsMenu();
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.e("BlueToothTool",String.valueOf(resultCode));
		
	    // Check which request we're responding to (17: enable Bluetooth)
	    if (requestCode == 17) {
	        // Make sure the request was successful
	        if(resultCode == RESULT_OK){
	        	// The address is shown only if the adapter is already fully on when the result
	        	// arrives.
	        	if(btAdapt.getState() == BluetoothAdapter.STATE_ON) {
	        		addTitle(btAdapt.getAddress().toUpperCase());
	        	}
	        	tbtnSwitch.setChecked(true);
	        } else if(resultCode == RESULT_CANCELED){
	    		Common.showMessageDialog(MyBlueTooth.this, getString(R.string.sErrorOpen));
				tbtnSwitch.setChecked(false);
	        } 
	    } 

	    // 18: enable Bluetooth before listening
	    if (requestCode == 18) 
	    {
	        // Request 18: a cancel shows a warning and then listens anyway, and any other non-OK
	        // code also listens. RESULT_OK does nothing here.
	        if(resultCode == RESULT_CANCELED) {
	    		Toast.makeText(this, getString(R.string.sWarning), Toast.LENGTH_SHORT).show();
	    		startListen();
	        } else if(resultCode != RESULT_OK) {
	        	startListen();
	        }
	    }
	}
	
	/**
	 * One listener serves all four buttons and picks the action by comparing the clicked view with
	 * each field.
	 */
	class ClickEvent implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			if (v == tbtnSwitch) {
				// 检测蓝牙是否打开
				if (!btAdapt.isEnabled()) {
					// When the adapter is off, the system enable prompt opens with request code
					// 17, answered in onActivityResult.
					Intent enabler = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler,
                    		17);
				}

				// When the adapter is on, any scan is stopped before the adapter is disabled.
				if (btAdapt.getState() == BluetoothAdapter.STATE_ON) {
					StartStopScan(true);
					btAdapt.disable();
				}
			}
			else if (v == btnDis) {
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
				{
					Common.showMessageDialog(MyBlueTooth.this, getString(R.string.sNotSupport));
				}
				else
				{
					// A scan needs the state to be exactly ON. After starting, message 24 is
					// posted with a 10000 ms delay, so mHandler stops the scan 10 s later. Extra
					// clicks queue extra 24 messages; the first one stops the scan, which drops the rest.
					if (btAdapt.getState() != BluetoothAdapter.STATE_ON) 
					{
						Toast.makeText(MyBlueTooth.this,getString(R.string.sPleaseOpen), Toast.LENGTH_SHORT).show();
					}
					else 
					{
						// Discovering Device
						StartStopScan(false);
						// 10s timer out
			            mHandler.sendEmptyMessageDelayed(24, 10000); 
					}
				}
			}
			else if (v == btnAbout) {
				Common.showAboutDialog(MyBlueTooth.this);
			}
			else if (v == btnUpdate) {
				// mHandler is handed to CheckVersionTask; the handler's cases 11 to 14 show the
				// update dialog, error toasts or the up-to-date message.
				if (Common.isNetworkAvailable(MyBlueTooth.this))
				{
					Common.waiting(MyBlueTooth.this, getString(R.string.sQuering));
					CheckVersionTask cv = new CheckVersionTask();
		            cv.setParam(MyBlueTooth.this, mHandler);		
		            cv.start();
				} 
				else 
				{
					Toast.makeText(MyBlueTooth.this, getString(R.string.sNoConnect), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 防止出错
			if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
				Toast.makeText(MyBlueTooth.this, getString(R.string.sPleaseOpen),
						Toast.LENGTH_SHORT).show();
			} else {
				// position is the clicked row, used as an index into lDevices. Scanning
				// stops before leaving this screen.
				StartStopScan(true);
			
				String strAddress = lDevices.get(position).get("info")
						.toString();
				if (strAddress == null || strAddress.equals(""))
					return;

				String strName = lDevices.get(position).get("title").toString();
				Common.Log(strName + "|" + strAddress, false);

				try {
					// 关闭处理内存无效和资源浪费
					System.gc();
					// showDetail gets NAME, which is the full row title including readings, for
					// example "Sensor [25℃] [rssi:-60]", and MAC, the address.
					Intent intMain = new Intent(MyBlueTooth.this,
							showDetail.class);
					intMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bd = new Bundle();
					bd.putString("NAME", strName);
					bd.putString("MAC", strAddress);

					intMain.putExtras(bd);

					startActivity(intMain);
				} catch (Exception e) {
					Common.Log("Error connected to: " + strName + "|"
							+ strAddress, true);
					e.printStackTrace();
				}
			}
		}
	}
	
	class OnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The final copy lets the dialog's listener use the position after this method
			// returns.
			final int nWho = position;
			Common.Log("Long Press", true);
			
			String[] arrayItems = new String[] {getString(R.string.sCancleBond), getString(R.string.sDelteDevice)};
			
			// 构造对话框
			Dialog alertDialog = new AlertDialog.Builder(
					MyBlueTooth.this)
					.setTitle(getResources().getString(R.string.sChoose))
					.setIcon(R.drawable.small)
					.setItems(
							arrayItems,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Either dialog item does the same thing because which is not
									// read: the pressed row is dropped from both lists.
									try {
										String strAddress = lDevices.get(nWho)
												.get("info")
												.toString();
										if (strAddress == null
												|| strAddress
														.equals(""))
											return;
										
										// Rows are removed from both lists at the same index to
										// keep them aligned.
										lDevices.remove(nWho);
										nDevices.remove(nWho);
										
										// Message 1 makes mHandler refresh the list.
										mHandler.sendEmptyMessage(1);
									} catch (Exception e) {
										Common.Log(
												"Error Long Click",
												true);
										e.printStackTrace();
									}

								}
							})
					.setNegativeButton(
							getResources().getString(R.string.sCancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();		
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	}

	// 更新ui用
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 refreshes the list, 24 stops the scan after the 10 s timeout, and
			// 11 to 14 report update-check results.
			switch (msg.what) {
			
			case 1:
				adtDevices.notifyDataSetChanged();
				break;

			case 24:
				StartStopScan(true);
				break;
			
            case 11:
            	Common.showUpdataDialog(MyBlueTooth.this,
						MyBlueTooth.this.mHandler, false);
                break;
            case 12:
                Toast.makeText(MyBlueTooth.this, getString(R.string.sErrorGetVersion), Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(MyBlueTooth.this, getString(R.string.sErrorGetAPK), Toast.LENGTH_SHORT).show();
                break;
            case 14:
            	Common.showMessageDialog(MyBlueTooth.this, getString(R.string.sNotNeedUpgrade));
                break;
			}
		}
	};

	// 触发蓝牙事件
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Scan results may arrive on a binder thread, so the lists are only touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	// Builds a candidate row for the device, decodes readings from scanRecord, then
		        	// updates or appends by address.
		        	Map<String, Object> map = new HashMap<String, Object>();
					map.put("img", R.drawable.small_44);
					map.put("info", device.getAddress());
			
					String strTitle;
					// A device with no name uses its address as the title.
					if(device.getName() == null) 
					{
						strTitle = device.getAddress();
						map.put("title", device.getAddress());
					} 
					else
					{
						strTitle = device.getName();
					}
			
					String sBatt = "", sTemp = "", sHumi = "";
					// Every offset is checked for the block 07 16 00 B0. The (j+7) bound keeps reads
					// inside the array, and & 0xFF is needed because Java bytes are signed. Byte j+4 is
					// skipped. Example: 07 16 00 B0 xx 32 19 28 gives battery 50, temperature 25 and
					// humidity 40. Only positive bytes count, so 0 and values of 0x80 or more are dropped.
					// A later match overwrites an earlier one.
					for(int j=0; j<scanRecord.length; j++){
						// service data block (length 0x07, type 0x16, id 0x00 0xB0): battery, temperature, humidity bytes
						if((j+7)<scanRecord.length
							&& scanRecord[j] == 0x07 
							&& scanRecord[j+1] == 0x16
							&& scanRecord[j+2] == 0x00
							&& (scanRecord[j+3] & 0xFF) == 0xB0){
							if(scanRecord[j+5]>0)
								sBatt = String.valueOf(scanRecord[j+5]);
							if(scanRecord[j+6]>0)
								sTemp = String.valueOf(scanRecord[j+6]);
							if(scanRecord[j+7]>0)
								sHumi = String.valueOf(scanRecord[j+7]);
						}
					}
					// With the example readings and rssi -60 the title becomes "Name [25℃] [40%] [Bat:50%]
					// [rssi:-60]".
					if(sTemp != "")
						strTitle += " [" + sTemp + "℃]";
					if(sHumi != "")
						strTitle += " [" + sHumi + "%]";
					if(sBatt != "")
						strTitle += " [Bat:" + sBatt + "%]";
			
					strTitle += " [rssi:" + String.valueOf(rssi) + "]";
					map.put("title", strTitle);
			
					// HashMap equality compares contents, so indexOf finds an earlier entry with the same
					// address even though this map is new.
					Map<String, String> nMap = new HashMap<String, String>();
					nMap.put("address", device.getAddress());
            
		            int nIndex = nDevices.indexOf(nMap);
		            if(nIndex != -1)
		            {
		            	// A known device gets only a new title, with fresh readings and rssi; its row
		            	// keeps its position, address and icon.
		            	lDevices.get(nIndex).put("title", strTitle);
		            }
		            else
		            {
		            	nDevices.add(nMap);
		        		lDevices.add(map);
		            }
					// The list is refreshed through mHandler and not directly from this callback.
					mHandler.sendEmptyMessage(1);
				}
			});
        }
    };

	@Override
	protected void onDestroy() {
				
		// Scanning stops first. The adapter is turned off only when the "autoClose" preference is
		// set, and it defaults to false.
		StartStopScan(true);

		// 如果设置为自动关闭，则
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bClose = mySharedPreferences.getBoolean("autoClose",
				false);

		if(bClose) {
			btAdapt.disable();
		}
		super.onDestroy();
		// After super.onDestroy, the whole app process is ended, taking any other activity or
		// service in it along.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids Menu.FIRST+1 to +4 are the cases matched in onOptionsItemSelected.
		menu.add(0, Menu.FIRST + 1, 1, getString(R.string.sSetup))
		.setIcon(android.R.drawable.ic_menu_manage);

		// group id, item id, order, title
		menu.add(0, Menu.FIRST + 2, 2, getString(R.string.sAboutUs))
		.setIcon(android.R.drawable.ic_menu_help);
		
		menu.add(0, Menu.FIRST + 3, 3, getString(R.string.sExit))
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		menu.add(0, Menu.FIRST + 4, 4, getString(R.string.sListen))
		.setIcon(android.R.drawable.ic_menu_upload);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()){
		case (Menu.FIRST + 1):
			Intent intent = new Intent();
			intent.setClass(MyBlueTooth.this, Settings.class);
			startActivity(intent); 
			break;
			
		case (Menu.FIRST + 2):	
			// show about information dialog
			Common.showAboutDialog(MyBlueTooth.this);
			break;
			
		case (Menu.FIRST + 3):
			try {
				// Exit closes the shared socket if there is one, logs a close failure, and then
				// finishes, which reaches onDestroy.
				if (btSocket != null)
				{
					btSocket.close();
				}
			} catch (IOException e) {
				Common.Log(e.getMessage(), true);
			}
			
			finish();
			break;

		case (Menu.FIRST + 4):
			// onActivityResult opens masterDetail for request 18 once discoverability is answered.
			Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(discoverable, 18);
			break;
		default: break;
		}
		
		return true;
	}
	
	@Override  
	public void onOptionsMenuClosed(Menu menu) {  
	}  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Back and Home send the task to the background instead of finishing, so onDestroy does
		// not run. A running scan is still ended by the pending message 24.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			moveTaskToBack(true); 
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public void addTitle(String strText)
	{
		tvTitle.setText(strText);
	}
}
