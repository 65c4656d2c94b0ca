/*
 * Scans for Bluetooth LE lights, connects up to 20 of them through a bound BluetoothLeService, and
 * sends them light, clock and password commands. onCreate checks the adapter, opens the bulb
 * database, calls deleteBulb, fills the baud buffer and binds the service; onResume registers the
 * GATT and rescan receivers once Bluetooth is on. Scan results pass through
 * LeDeviceListAdapter.addDevice into mLeDevices and the database, and select(slot) starts a
 * connection. GATT broadcasts then update per-slot static arrays, and service discovery fills the
 * characteristic arrays and marks the slot ready in numberArray. The static send methods write
 * through those arrays, with groupnum naming the slot being worked on.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class MainActivity extends Activity
{

	/** 串口UUID  */
    public final static String SerialPortUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    /** 命令发送UUID  */
    public final static String CommandUUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /** 用于接收（Indicate，Notify）的UUID  */
    public final static String NotifyUUID = "0000fff4-0000-1000-8000-00805f9b34fb";
    public final static String DeviceUUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /** 密码匹配  */
    public final static String PasswordUUID = "0000fff5-0000-1000-8000-00805f9b34fb";
    /** 实时时钟  */
    public final static String RTCUUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    /** 彩灯色彩变化  */
    public final static String ColorChangeUUID = "0000fff7-0000-1000-8000-00805f9b34fb";
    /** 工厂指令  */
    public final static String FactoryUUID = "0000fff8-0000-1000-8000-00805f9b34fb";

	
	private static final String TAG = "MainActivity";
	/**
	 * Slot index that the GATT broadcast handlers act on. Each broadcast sets it to the slot it
	 * came from (BluetoothLeService.EXTRA_SLOT), so a connect, disconnect, discovery or data event
	 * is booked against its own device; select sets it before a connect.
	 */
	public static int groupnum = 0 ;
	/**
	 * Set by select to the size of mLeDevices, and used as the bound for valuesend, RTCsend and
	 * the exit dialog; it stays 0 until the first select, so a send to all lights before then
	 * reaches no slot.
	 */
	public static int totalnumc = 0 ;
	/**
	 * -1 means no single light is chosen; any other value makes valuesend write only to that slot.
	 * It is reset to -1 when a group list comes back from TabBulbActivity.
	 */
	public static int selectLightID = -1;
	/**
	 * Holds device addresses, which valuesend compares with BluetoothDevice.toString() (the device
	 * address). It is created empty in onCreate because valuesend calls size() on it, and it is
	 * replaced by the SELECTLIST extra.
	 */
	public static ArrayList<String> selectGroup = null;

	/**
	 * Per-slot ready flag: getGattServices sets it true only when the command characteristic was
	 * found, and disconnect or a failed discovery sets it false. valuesend and RTCsend skip slots
	 * that are false, and addDevice uses it to pick the icon of each database row by row index.
	 */
	public static boolean[] numberArray = new boolean[20];
	/**
	 * Guards scanLeDevice so a scan is not started twice and a stop is only issued while one is
	 * running.
	 */
	public static boolean mScanning = false;

	public static enum connectionStateEnum{isNull, isScanning, isConnecting, isConnected, isDisconnected};	
	/**
	 * onCreateProcess sets all 20 entries to isNull, select sets a slot to isConnecting, and the
	 * GATT receiver moves it to isConnected or isDisconnected.
	 */
	public static connectionStateEnum[] mConnectionState = new connectionStateEnum[20];
	/**
	 * Handed to MenuActivity as the PARCEL extra; onResume builds a new one each time.
	 */
	public static Bulb m_BBulb = null;
	public static int ired=0,igreen=0,iblue=0,iwhite=0;

	/**
	 * Milliseconds; the task posted by scanLeDevice stops the scan after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * The same value 1 is used as the request code for TabBulbActivity, so onActivityResult tells
	 * the two results apart only by whether the data carries SELECTLIST.
	 */
	private final int REQUEST_ENABLE_BT = 1;
	public static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Carries the delayed scan-stop task; scanLeDevice(false) clears everything queued on it with
	 * removeCallbacksAndMessages(null).
	 */
	private static Handler mHandler = new Handler();
	public static List<Map<String, Object>> Group_LMList = null;
	/**
	 * The characteristic each slot last wrote to. Every send sets it before writing, and the
	 * ACTION_DATA_AVAILABLE handler compares it by identity with the other arrays to decide what
	 * the reply follows.
	 */
	public static BluetoothGattCharacteristic[] mSCharacteristic = new BluetoothGattCharacteristic[20];
	/**
	 * Filled per slot by getGattServices from the SerialPortUUID and CommandUUID characteristics
	 * and cleared at the start of each discovery.
	 */
	public static BluetoothGattCharacteristic[] mSerialPortCharacteristic = new BluetoothGattCharacteristic[20],
		mModelNumberCharacteristic = new BluetoothGattCharacteristic[20];
	/**
	 * Scan results in discovery order; an index into this list is the slot number used by select
	 * and by the group lookup in valuesend. The LeDeviceListAdapter constructor creates it.
	 */
	public static ArrayList<BluetoothDevice> mLeDevices;
	/**
	 * onServiceConnected stores the same bound service in all 20 entries; the slot number is
	 * passed to each call so the service can tell the devices apart.
	 */
	public static BluetoothLeService[] mBluetoothLeService = new BluetoothLeService[20];	
	public static LeDeviceListAdapter mLeDeviceListAdapter;
	
	    /**
	     * Split low byte first into mBaudrateBuffer: 115200 is 0x01C200, giving bytes 0x00, 0xC2,
	     * 0x01.
	     */
	    private int mBaudrate = 115200;    //set the default baud rate to 115200
	    
	/**
	 * Writes mBaudrate into bytes 2 to 4 of mBaudrateBuffer, low byte first. The field initializer
	 * already does the same, so this only changes the buffer if mBaudrate was changed first.
	 */
	public void serialBegin(){
		mBaudrateBuffer[2] = (byte) (mBaudrate & 0xFF);
	    mBaudrateBuffer[3] = (byte) ((mBaudrate >> 8) & 0xFF);
	    mBaudrateBuffer[4] = (byte) ((mBaudrate >> 16) & 0xFF);

	}
	
	/**
	 * Starts true to match the "on" power icon set in onCreate; openOrCloseLight flips it before
	 * building the command.
	 */
	public boolean lightFlag=true;
	private ImageButton mIBPower=null;
	
	/**
	 * oncreate函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The list is static, so each new activity starts with no group chosen.
		selectGroup = new ArrayList<String>();
		
		//定义ImageButton对象
		ImageButton ibMenu = (ImageButton) this.findViewById(R.id.ib_menu);
		// All four buttons share mOnClickListener, which picks the action by view id.
		ibMenu.setOnClickListener(this.mOnClickListener);
		ImageButton ibCfg0 = (ImageButton) this.findViewById(R.id.ib_cfg0);
		ibCfg0.setOnClickListener(this.mOnClickListener);
		ImageButton ibCfg1 = (ImageButton) this.findViewById(R.id.ib_cfg1);
		ibCfg1.setOnClickListener(this.mOnClickListener);
		mIBPower = (ImageButton) this.findViewById(R.id.ib_power);
		mIBPower.setImageResource(R.drawable.main_power_on);
		mIBPower.setOnClickListener(this.mOnClickListener);

        // getDefaultAdapter returns null on devices without Bluetooth; finish plus return keeps
        // the rest of onCreate from running.
        final BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
		 Log.d(TAG,"_bluetooth:"+_bluetooth);
        if (_bluetooth == null) 
        {
        	Log.e("devuser ","无法打开手机蓝牙，请确认手机是否有蓝牙功能！");
        	Toast.makeText(this, "无法打开手机蓝牙，请确认手机是否有蓝牙功能！", Toast.LENGTH_LONG).show();
            finish();
            return;
        } 
        else if(_bluetooth != null)
        {
        	Log.e("devuser ","有蓝牙功能！");
        }
		
        /* 打开数据库 */
        BulbDBManager.openBulbs(this);
        BulbDBManager.deleteBulb();
        
		// 设置串口参数
		serialBegin();
        
        // Initializes a Bluetooth adapter.
        onCreateProcess();
        
	}

	public void onCreateProcess()
	{
		if (initiate() == false)
		{
			Toast.makeText(this, "Not support", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		// The state arrays are static and outlive an activity instance, so every slot is reset
		// here.
		for(int iIndex=0; iIndex<20; iIndex++){
			mConnectionState[iIndex] = connectionStateEnum.isNull;
			numberArray[iIndex] = false;
		}
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// The result is kept so onDestroy only unbinds a successful bind. The service arrives
		// later in onServiceConnected, so until then every entry of mBluetoothLeService is null.
		mServiceBound = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// Initializes list view adapter.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		
	}
	
	
	
	//在oncreate中实现初始化中的操作
	public boolean initiate()
 	{
		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
		    return false;
		}
		// Get a reference to BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
		        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null)
		{
				Log.e(TAG, "适配器初始化失败");
				return false;
		}
        
        return true;
        
	}
	

	
	/**
	 * 在onResume函数中实现打开广播、服务的操作
	 */
	protected void onResume()
	{
		// Stops a scan still running from before and cancels its pending stop task.
		scanLeDevice(false);
		m_BBulb = new Bulb(0, "sssdfs", "", "auto", 141836999983104l);
		onResumeProcess();
		super.onResume();
	}
	
	private final MyBroadcastReciver mScanReceiver = new MyBroadcastReciver();
	private boolean mReceiversRegistered = false;
	private boolean mServiceBound = false;

	public  void onResumeProcess()
	{
		Log.d(TAG,"onResumeProcess");
		// With Bluetooth off, the user is asked to enable it and no receivers are registered
		// during this resume. The first resume with Bluetooth on registers them once; they keep
		// working while the app's other screens are in front, and onDestroy unregisters them.
		if (!mBluetoothAdapter.isEnabled())
		{
			Log.e(TAG,"mBluetoothAdapter.isEnabled");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else if (!mReceiversRegistered)
		{
			// The filter from makeGattUpdateIntentFilter lists the four GATT actions handled by
			// mGattUpdateReceiver.
			registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			IntentFilter myIntentFilter = new IntentFilter();  
	        // The action string must match what the sending screen broadcasts, character for
	        // character.
	        myIntentFilter.addAction("BulbaActivity.scanLeDevice.broadcast");  
	        registerAppReceiver(mScanReceiver, myIntentFilter);
	        mReceiversRegistered = true;
		}
	}

	/**
	 * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the constant exists from
	 * API 33, so older versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	protected void onPause()
	{
		Log.e(TAG,"----------onPause");
		
		super.onPause();
		
		
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Closes the database opened in onCreate, and lets go of the service and receivers.
		BulbDBManager.closeBulbs();
		// Both flags stop onDestroy from unbinding or unregistering what was never bound or
		// registered, which Android rejects with an exception.
		if (mServiceBound)
			unbindService(mServiceConnection);
		if (mReceiversRegistered)
		{
			unregisterReceiver(mGattUpdateReceiver);
			unregisterReceiver(mScanReceiver);
		}
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 用来表示Activity之间的跳转，接收相对应的跳转数据
	 * @param requestCode 跳转的标记
	 * @param resultCode 是否跳转成功
	 * @param data 跳转时携带的数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK reply to request 1 that carries SELECTLIST changes anything: the group
		// replaces selectGroup and the single-light choice is cleared, so the next valuesend goes
		// to the group.
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1)
			{
				if (data != null)
				{
					if (data.hasExtra("SELECTLIST"))
					{
						Log.e(TAG,"有分组数据");
						selectLightID = -1;
						selectGroup = data.getStringArrayListExtra("SELECTLIST");
					}
					else
					{
						Log.e(TAG,"没有分组数据");
					}
				}
			}
		}	
	}
	
	@Override
	/**
	 * 实现拦截退出键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens a three-button dialog instead of leaving; returning true consumes the key so
		// the default finish does not happen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示");
			dialog.setMessage("是否要退出？");
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{				        
					        // Closes each slot below totalnumc, then finishes, kills the process
					        // and exits.
					        for(int iIndex=0; iIndex<totalnumc; iIndex++){
					        	mBluetoothLeService[iIndex].close();
					        }
		                    MainActivity.this.finish();
		                    android.os.Process.killProcess(android.os.Process.myPid());
		                    System.exit(0);
					}
					else if (which == DialogInterface.BUTTON_NEUTRAL)
					{
						// "Hide" sends a HOME intent, so the activity and its connections stay
						// alive in the background.
						Intent i = new Intent(Intent.ACTION_MAIN); // 桌面Intent
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addCategory(Intent.CATEGORY_HOME);
						MainActivity.this.startActivity(i);
					}
					else if (which == DialogInterface.BUTTON_NEGATIVE)
					{
					}
				}
			};
			dialog.setPositiveButton("确定", listener);
			dialog.setNeutralButton("隐藏", listener);
			dialog.setNegativeButton("取消", listener);
			dialog.create();
			dialog.show();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Only logs; it is called after each state change so all changes pass through one place.
	 */
	public static void onConectionStateChange(connectionStateEnum theconnectionStateEnum){
		Log.d(TAG, "onConectionStateChange:" + theconnectionStateEnum);
		
	}	
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName componentName, IBinder service) {
	    	Log.d(TAG, "onServiceConnected");
	    	// All 20 slots receive the same bound service instance.
	    	for(int iIndex=0; iIndex<20; iIndex++){
	    		// The binder is cast to BluetoothLeService.LocalBinder, so this only works for the
	    		// in-process service; if initialize fails the activity is finished.
	    		mBluetoothLeService[iIndex] = ((BluetoothLeService.LocalBinder) service).getService();
		    	if (!mBluetoothLeService[iIndex].initialize()) {
		            Log.e(TAG, "Unable to initialize Bluetooth");
		            finish();
		        }
	    	}
	    }

	    

	    @Override
	    public void onServiceDisconnected(ComponentName componentName) {
	    	Log.d(TAG, "onServiceDisconnected");    	
	        mBluetoothLeService = null;
	    }
	}; 
	
	/**
	 * Starts a new scan when another screen broadcasts the rescan action; scanLeDevice only logs
	 * if a scan is already running.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("BulbaActivity.scanLeDevice.broadcast"))
			{
				Log.e(TAG,"重新扫描，通知");
				scanLeDevice(true);
			}
		}

	}
	
	/**
	 * With true it starts a scan and posts a task that stops it after SCAN_PERIOD and refreshes
	 * the options menu; with false it stops a running scan at once.
	 */
	void scanLeDevice(final boolean enable) {
        if (enable) {
        	if(!mScanning)
            {
        		Log.d(TAG,"开启扫描");
            	mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        invalidateOptionsMenu();
                        mScanning = false;
                    }
                }, SCAN_PERIOD);
            }
            else
            {
            	Log.e(TAG,"已经在扫描");
            }
        } else {
            // Stopping early also removes the posted stop task, so it cannot end a later scan.
            if(mScanning)
            {
            	mHandler.removeCallbacksAndMessages(null);
            	mScanning = false;
            	mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }            
        }
    }
	
	
	/**
	 * Feeds scan results into mLeDevices and the bulb database; getView shows each device's name
	 * and address in a row.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
        // Adapter for holding devices found through scanning.
        
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
        	Log.d(TAG,"LeDeviceListAdapter");
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflator = MainActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
        	
        	// Devices without a name, or whose name contains neither of the two markers, are
        	// dropped and never get a slot.
        	if(device.getName() != null && ((device.getName().toString()).indexOf("AMD_")!=-1||(device.getName().toString()).indexOf("ADM_")!=-1))//过滤掉不能控制的设备
        	{
	            // BluetoothDevice.equals compares addresses, so repeated scan hits for one device
	            // add nothing and slot numbers stay stable.
	            if(!mLeDevices.contains(device)) {
	                mLeDevices.add(device);
//保存MAC地址
	                Bulb BBulb = BulbDBManager.queryBulb(device.getAddress().toString());
	                if(BBulb==null){
		                Bulb BBulba = new Bulb	(
		        									-1,
		                							device.getAddress(),
		                							"",
		                							device.getName(),
		                							0
		                						);
		        		BulbDBManager.insertBulb(BBulba);
		                                        
		           		// Display names are stored under each address in the "Name_MAC"
		           		// preferences; rows with no saved name get "title".
		           		SharedPreferences sp = MainActivity.this.getSharedPreferences("Name_MAC",Activity.MODE_PRIVATE); 
		       			List<Map<String, Object>> LMList = BulbDBManager.getBulbs();
		       			for(int i=0; i<LMList.size(); i++)
		       			{
		       				Map<String, Object> Map = LMList.get(i);
		       				// Row i takes its icon from numberArray[i], so the row order of
		       				// getBulbs must line up with the slot numbers.
		       				Map.put("LIGHT_PL", numberArray[i]?R.drawable.light_pl_2:R.drawable.light_pl);
		       				String str = Map.get("hwid").toString();
		       				Log.e(TAG,sp.getString(str, "title"));
		       				Map.put("LIGHT_TITLE", sp.getString(str, "title"));
		       			}
		       			// After the maps are updated, the grid adapter of BulbsActivity is told to
		       			// redraw.
		       			BulbsActivity.mSAGrid.notifyDataSetChanged();
	                }else
	                {
	                	Log.e(TAG,"找到的灯在数据库中已有记录");
	                }
	            }
        	}
        	else
        	{
        		Log.e(TAG,"找到非爱点的设备");
        	}
        }

        
        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
        	Log.d(TAG,"public View getView");
            // General ListView optimization code.
        	ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);            
                view.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            viewHolder.deviceName.setText(deviceName);          
            viewHolder.deviceAddress.setText(device.getAddress());
            return view;
        }
    }
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
	    new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
	        // runOnUiThread moves the work to the UI thread, because addDevice changes the list,
	        // the database and the grid adapter.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	mLeDeviceListAdapter.addDevice(device);
	                mLeDeviceListAdapter.notifyDataSetChanged();
	            }
	        });
	    }
	};
	
	// Device connect call back
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
	    @Override
	    
	    public void onReceive(Context context, Intent intent) {
	        // If a broadcast carries no slot extra, the previous groupnum is kept.
	        groupnum = intent.getIntExtra(BluetoothLeService.EXTRA_SLOT, groupnum);
	        final String action = intent.getAction();
	        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
	        {
	        	Log.d(TAG,"在MainActivity中收到成功连接到GATT的通知");	
	        	mConnectionState[groupnum] = connectionStateEnum.isConnected;
	        } 
	        else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) 
	        {
	        	Log.e(TAG,"在MainActivity中收到GATT断开通知");
	        	showLog();
	        	mConnectionState[groupnum] = connectionStateEnum.isDisconnected;
	            numberArray[groupnum] = false;
	            onConectionStateChange(mConnectionState[groupnum]);
	            // Closes the GATT for this slot; select must be called again to reconnect.
	            mBluetoothLeService[groupnum].close();
	            
	        } 
	        else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
	        {
	        	Log.d(TAG,"搜索特性完成回调，处理特性");	        	
	        	// mBluetoothLeService is filled only after onServiceConnected, so a discovery
	        	// broadcast before that is only logged.
	        	if(mBluetoothLeService[groupnum] == null)	
	        	{
	        		Log.e(TAG,"由于操作太快，特性出现错误。");	        		
	        	}
	        	else
	        	{
	        		getGattServices(mBluetoothLeService[groupnum].getSupportedGattServices());	
	        	}
	        	
	        	
	        } 
	        else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
	        {
	        	Log.e(TAG,"操作数据回调");
	        	// The reply is matched to the last write by identity. After a serial-port or clock
	        	// write, mBaudrateBuffer goes to the command characteristic; after a light command
	        	// it goes to the serial-port characteristic. Each branch then points
	        	// mSCharacteristic back at the serial port. mModelNumberCharacteristic and
	        	// mCommandCharacteristic hold the same object, so a reply after valuesend takes
	        	// the model-number branch at 603, which comes first, and the command branch at 614
	        	// is not reached for it.
	        	if(mSCharacteristic[groupnum]==mSerialPortCharacteristic[groupnum])
	        	{
		        	Log.e(TAG,"mSerialPortCharacteristic-------" + groupnum);	        		
	        		mSCharacteristic[groupnum] = mCommandCharacteristic[groupnum];
	                mSCharacteristic[groupnum].setValue(mBaudrateBuffer);
	                mBluetoothLeService[groupnum].writeCharacteristic(mSCharacteristic[groupnum], groupnum);	                
	                mSCharacteristic[groupnum] = mSerialPortCharacteristic[groupnum];
	                
	                mConnectionState[groupnum] = connectionStateEnum.isConnected;
	                onConectionStateChange(mConnectionState[groupnum]);	            	
	        	}
	        	else if(mSCharacteristic[groupnum]==mRTCharacteristic[groupnum])
	        	{
		        	Log.e(TAG,"mRTCharacteristic-------");	        		
	        		mSCharacteristic[groupnum] = mCommandCharacteristic[groupnum];
	                mSCharacteristic[groupnum].setValue(mBaudrateBuffer);
	                mBluetoothLeService[groupnum].writeCharacteristic(mSCharacteristic[groupnum], groupnum);	                
	                mSCharacteristic[groupnum] = mSerialPortCharacteristic[groupnum];
	                
	                mConnectionState[groupnum] = connectionStateEnum.isConnected;
	                onConectionStateChange(mConnectionState[groupnum]);	            	
	        	}
	        	else if(mSCharacteristic[groupnum]==mModelNumberCharacteristic[groupnum])
	        	{
		        	Log.e(TAG,"mModelNumberCharacteristic-------");	        		
	        		mSCharacteristic[groupnum] = mSerialPortCharacteristic[groupnum];
	                mSCharacteristic[groupnum].setValue(mBaudrateBuffer);
	                mBluetoothLeService[groupnum].writeCharacteristic(mSCharacteristic[groupnum], groupnum);	                
	                mSCharacteristic[groupnum] = mSerialPortCharacteristic[groupnum];
	                
	        		mConnectionState[groupnum] = connectionStateEnum.isConnected;
	        		onConectionStateChange(mConnectionState[groupnum]);	        		
	        	}
	        	else if(mSCharacteristic[groupnum]==mCommandCharacteristic[groupnum])
	        	{
	        		Log.e(TAG,"mCommandCharacteristic-------" + groupnum);
	        	}
	        	else if(mSCharacteristic[groupnum]==mPasswordCharacteristic[groupnum])
	        	{
	        		Log.e(TAG,"出现意外情况-------" + groupnum);
	        	}
	        	else if(mSCharacteristic[groupnum]==mfactoryCharacteristic[groupnum])
	        	{
	        		Log.e(TAG,"mfactoryCharacteristic-------" + groupnum);
	        	}
	        	
            	// The reply payload is only logged, not parsed.
            	Log.d(TAG, "displayData " + intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
	        }
	    }
	};
	
	public static void valuesend(byte[] data){
		
		// Target priority: first a single light (selectLightID), then the selected group's MAC
		// addresses, then every ready slot below totalnumc. Each reply names its own slot, so it
		// is handled for the device that sent it.
		if(selectLightID != -1){
			//为制定灯泡发送数据
			groupnum = selectLightID;
			Log.d(TAG,"发送给制定灯泡："+selectLightID);
			// Pointing mSCharacteristic at the command characteristic first lets the reply handler
			// recognise this write when the device answers.
			mSCharacteristic[selectLightID] = mModelNumberCharacteristic[selectLightID];
			mSCharacteristic[selectLightID].setValue(data);
	        mBluetoothLeService[selectLightID].writeCharacteristic(mSCharacteristic[selectLightID], selectLightID);
		}else if(selectGroup.size() != 0){
			//为制定选中分组发送数据
			for(int i=0;i<selectGroup.size();i++){
				String eachMACadress = selectGroup.get(i).toString();
				for(int m=0;m<mLeDevices.size();m++){
					// BluetoothDevice.toString() gives the address, so selectGroup must hold
					// addresses in that exact form.
					if((mLeDevices.get(m).toString()).equals(eachMACadress) && numberArray[m]){
						groupnum = m;
						mSCharacteristic[m] = mModelNumberCharacteristic[m];
						mSCharacteristic[m].setValue(data);
				        mBluetoothLeService[m].writeCharacteristic(mSCharacteristic[m], m);
					}
				}
			}
		}
		else{
			//为已连接的为所有灯泡发送数据
			for(int iIndex=0; iIndex<totalnumc; iIndex++){
				if(numberArray[iIndex]){
					groupnum = iIndex;
					mSCharacteristic[iIndex] = mModelNumberCharacteristic[iIndex];
	                mSCharacteristic[iIndex].setValue(data);
	                mBluetoothLeService[iIndex].writeCharacteristic(mSCharacteristic[iIndex], iIndex);
				}
			}
			
		}
		
	}
		
	//串口发送字符串
	public static void serialSend(String theString){
		// Writes the string to whatever characteristic slots 0 to 9 last used, with no check of
		// numberArray.
		for(int iIndex=0; iIndex<10; iIndex++)
		{
            mSCharacteristic[iIndex].setValue(theString);
            mBluetoothLeService[iIndex].writeCharacteristic(mSCharacteristic[iIndex], iIndex);
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ib_menu:
				// Request code 0 is ignored by onActivityResult, so the menu screen's result
				// changes nothing here.
				startActivityForResult(new Intent(MainActivity.this, MenuActivity.class)
											.putExtra("PARCEL", m_BBulb), 0);
				break;
			case R.id.ib_cfg0:
			case R.id.ib_cfg1:
				startActivityForResult(new Intent(MainActivity.this, TabBulbActivity.class), 1);
				// The scan starts together with TabBulbActivity so its device list fills while
				// that screen is shown.
				scanLeDevice(true);
				break;
			case R.id.ib_power:
				openOrCloseLight();
				break;				
			default:
				break;
			}
		}
	};
	/**
	 * Copies a fixed 8-character ASCII template into bytes and overwrites index 6 with 2 for on or
	 * 1 for off. From the start state lightFlag is true, so the first press flips it to false,
	 * sends byte 6 = 1 and shows the "off" icon.
	 */
	private void openOrCloseLight() {//灯泡开关
		String sss = "s*****1e";
		byte[] b2 = sss.getBytes();
		lightFlag =! lightFlag;
		if(lightFlag) {
			b2[6] = 2;
			mIBPower.setImageResource(R.drawable.main_power_on);
		}
		else {
			b2[6] = 1;
			mIBPower.setImageResource(R.drawable.main_power_off);
		}
		// Goes to the single light, the group or all ready slots by the rules in valuesend.
		valuesend(b2);	
    }
	
	/**
	 * Writes only to slot groupnum, so the caller must set groupnum first; getGattServices runs
	 * after the receiver set it. A slot with no password characteristic gets only a log line.
	 */
	public static void passvaluesend(byte[] data){
		if(mPasswordCharacteristic[groupnum] != null)
		{
			Log.d(TAG,groupnum+"---发送密码配对---"+mPasswordCharacteristic[groupnum]);
			mSCharacteristic[groupnum] = mPasswordCharacteristic[groupnum];
			mSCharacteristic[groupnum].setValue(data);
	        mBluetoothLeService[groupnum].writeCharacteristic(mSCharacteristic[groupnum], groupnum);
		}
		else
		{
			Log.e(TAG,"没有发送数据");	
		}	
	}
		
	/**
	 * Logs each byte in hex, then writes the same data to the clock characteristic of each ready
	 * slot below totalnumc. It sets mSCharacteristic so the reply is matched to the
	 * mRTCharacteristic branch.
	 */
	public static void RTCsend(byte[] data){
		for(int iIndex=0; iIndex<totalnumc; iIndex++){
			if(numberArray[iIndex])
			{
				for(int i=0;i<data.length;i++){
					Log.e(TAG,String.format("%x\n", data[i]));
				}
				groupnum = iIndex;
				mSCharacteristic[iIndex] = mRTCharacteristic[iIndex];
                mSCharacteristic[iIndex].setValue(data);
                mBluetoothLeService[iIndex].writeCharacteristic(mSCharacteristic[iIndex], iIndex);
			}
		}
		
	}
	
	/**
	 * Marks the slot isConnecting and sets groupnum before checking that the index is within
	 * mLeDevices. It connects only if the device at that index still has the expected address;
	 * compareTo returning 0 means the strings are equal. isConnected comes later from the GATT
	 * broadcast.
	 */
	public static void select(int which,String name,String address) {
		mConnectionState[which] = connectionStateEnum.isConnecting;
		onConectionStateChange(mConnectionState[which]);
		groupnum = which;
		Log.d(TAG,String.format("mLeDevices个数 :%d,", mLeDevices.size())+"mLeDevices获取到的全部设备:"+mLeDevices);
		if(which >= mLeDevices.size())
        {
        	Log.e(TAG, "数组越界,请刷新");            
            return;
        }
		// All scanned devices count, so the send loops run over every scan slot and numberArray
		// filters out the ones not connected.
		totalnumc = mLeDevices.size();
		Log.d(TAG, "totalnumc===="+totalnumc);
		final BluetoothDevice device = mLeDevices.get(which);
        if (device == null) 
        {
        	Log.e(TAG, "没有找到蓝牙设备信息");
        	return;
        }
        else
        {
        	if(device.getAddress().toString().compareTo(address) == 0)
        	{
        		if (mBluetoothLeService[which].connect(device.getAddress().toString())) 
        		{
                    Log.d(TAG, "connect方法，连接返回正常");
                } 
        		else 
	            {
	                Log.e(TAG, "Connect方法返回失败，设备没有连接");               
	                // A failed connect call marks the slot isDisconnected at once; no GATT
	                // broadcast will follow.
	                mConnectionState[which] = connectionStateEnum.isDisconnected;
	            	onConectionStateChange(mConnectionState[which]);
	                return;
	            }
        	}
        	else
        	{
        		Log.e(TAG, "找到的蓝牙对象不一致");
        		return;
        	}        	
            
        }
        
	}
	
	public void onActivityResultProcess(int requestCode, int resultCode, Intent data)
	{
		// Finishes the activity when the user refuses to turn Bluetooth on.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) 
		{
		    finish();
		    return;
		}
	}
	
	    /**
	     * Indexed by slot, then by service. Each call of getGattServices appends 20 new slot lists
	     * and adds to index groupnum, so indices 0 to 19 are the lists from the first call.
	     */
	    private ArrayList<ArrayList<ArrayList<BluetoothGattCharacteristic>>> mGattCharacteristics =
	            new ArrayList<ArrayList<ArrayList<BluetoothGattCharacteristic>>>();
	    public static BluetoothGattCharacteristic[] mCommandCharacteristic = new BluetoothGattCharacteristic[20];
	    public static BluetoothGattCharacteristic[] mPasswordCharacteristic = new BluetoothGattCharacteristic[20];
	    public static BluetoothGattCharacteristic[] mRTCharacteristic = new BluetoothGattCharacteristic[20];
	    public static BluetoothGattCharacteristic[] mfactoryCharacteristic = new BluetoothGattCharacteristic[20];
	    /**
	     * Six bytes: the leading byte and byte 1 are fixed, bytes 2 to 4 hold mBaudrate low byte
	     * first, and the last is 0. The reply handler writes it to the command or serial-port
	     * characteristic.
	     */
	    byte[] mBaudrateBuffer = {0x32,0,(byte) (mBaudrate & 0xFF),(byte) ((mBaudrate >> 8) & 0xFF),(byte) ((mBaudrate >> 16) & 0xFF),0} ;
	    /**
	     * 解析设备服务中的特性
	     * @param gattServices
	     */
	    private void getGattServices(List<BluetoothGattService> gattServices) 
	    {
	    	if(gattServices != null)
	        {
	            String uuid = null;
	            mModelNumberCharacteristic[groupnum] = null;
	            mSerialPortCharacteristic[groupnum] = null;
	            mCommandCharacteristic[groupnum] = null;
	            mRTCharacteristic[groupnum] = null;
	            for(int iIter=0; iIter<20; iIter++){
	            	mGattCharacteristics.add(new ArrayList<ArrayList<BluetoothGattCharacteristic>>());
	            }
	            for (BluetoothGattService gattService : gattServices) 
	            {
	                uuid = gattService.getUuid().toString();
	                Log.d(TAG, "GATT服务 + uuid=" + uuid);
	                List<BluetoothGattCharacteristic> gattCharacteristics =
	                        gattService.getCharacteristics();
	                ArrayList<BluetoothGattCharacteristic> charas =
	                        new ArrayList<BluetoothGattCharacteristic>();
	
	                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
	                {
	                	charas.add(gattCharacteristic);
	                	uuid = gattCharacteristic.getUuid().toString();
	                	if(uuid.equals(SerialPortUUID)){
	                		mSerialPortCharacteristic[groupnum] = gattCharacteristic;

	                		Log.e(TAG, "处理mSerialPort  " + mSerialPortCharacteristic[groupnum].getUuid().toString());
	                    	}
	                    else if(uuid.equals(CommandUUID)){
	                    		// The CommandUUID characteristic is kept in
	                    		// mModelNumberCharacteristic, which is the one valuesend writes
	                    		// light commands to, and in mCommandCharacteristic, which the
	                    		// reply handler writes the baud buffer to.
	                    		mModelNumberCharacteristic[groupnum] = gattCharacteristic;
	                    		mCommandCharacteristic[groupnum] = gattCharacteristic;
	                            Log.d(TAG,"保存开关灯特性"+ mModelNumberCharacteristic[groupnum].getUuid().toString());
	                    }
	                    else if(uuid.equals(NotifyUUID)){
	                    		Log.d(TAG,"特性4使能指令"+gattCharacteristic.getUuid().toString());
	                            mBluetoothLeService[groupnum].setCharacteristicNotification(gattCharacteristic, true);
	                    }
	                    else if(uuid.equals(PasswordUUID)){                   	
		                    mPasswordCharacteristic[groupnum] = gattCharacteristic;
	                    	Log.d(TAG,"保存密码特性"+mPasswordCharacteristic[groupnum].getUuid().toString());
	                    }

	                    else if(uuid.equals(RTCUUID)){
		                    mRTCharacteristic[groupnum] = gattCharacteristic;
	                    	Log.d(TAG,"保存定时特性"+ mRTCharacteristic[groupnum].getUuid().toString());
	                    }
	                    else if(uuid.equals(FactoryUUID)){
		                    mfactoryCharacteristic[groupnum] = gattCharacteristic;
	                    	Log.d(TAG,"处理FactoryUUID+++++++++++++++++++++++++工厂指令8");
	                    }
	                }	               
	                mGattCharacteristics.get(groupnum).add(charas);
	            }        
	            // Byte 1 is set to 1 before the array goes to the password characteristic of this
	            // slot.
	            byte bos2[] = {99,42,49,50,51,52,53,54,55,56,104};
	            bos2[1] = 1;
	            passvaluesend(bos2);
	    		Toast.makeText(this, "Password send OK！", Toast.LENGTH_SHORT).show();
	            
		    		// Without the command characteristic no light command can be sent, so the slot
		    		// is marked disconnected and not ready, and the user is asked to search again.
		    		if(mModelNumberCharacteristic[groupnum] == null)
		    		{
		    			Toast.makeText(this,"Error occurred! Please Search again!", Toast.LENGTH_SHORT).show();
		       		 	mConnectionState[groupnum] = connectionStateEnum.isDisconnected;
		           		numberArray[groupnum] = false;
		           		onConectionStateChange(mConnectionState[groupnum]);
		    			return;
		    		}	        
		            else
		            {
		    			numberArray[groupnum] = true;	       
		            	mSCharacteristic[groupnum] = mModelNumberCharacteristic[groupnum];
		            }
		        }
	        else
	        {
	        	Log.e(TAG,"发现的gattServices为空");
	        }
	        
	    }	    
	    /**
	     * These four action strings must equal the ones the service broadcasts and the ones
	     * mGattUpdateReceiver compares.
	     */
	    private static IntentFilter makeGattUpdateIntentFilter() 
	    {
	    	Log.e(TAG,"makeGattUpdateIntentFilter");
	        final IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
	        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
	        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
	        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
	        return intentFilter;
	    }
	    //名字显示
	    static class ViewHolder
	    {
	    	TextView deviceName;
	    	TextView deviceAddress;
	    }
	    
	    /**
	     * Called from the disconnect branch of the GATT receiver to tell the user a light dropped.
	     */
	    private void showLog()
	    {
	        Toast.makeText(this, "Disconnect!", Toast.LENGTH_SHORT).show();
	    }
}
