/*
 * Keeps up to twenty GATT connections in a slot array and turns their callbacks into broadcasts.
 * MainActivity binds and calls initialize first, then calls connect for the slot in
 * MainActivity.groupnum. One shared callback object serves every connection and finds the slot of
 * each callback by comparing its BluetoothGatt against the array. A successful connection starts
 * service discovery, whose success is broadcast in turn, and characteristic reads and
 * notifications go out as hex text. The adapter checks refuse calls made before initialize
 * succeeds, except close and getSupportedGattServices, which only look at the slot array.
 */
package com.cynero.inlit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Bound service holding one GATT connection per slot. MainActivity hands the same instance to
 * every slot. Each broadcast names the slot of the connection it came from under EXTRA_SLOT, and
 * MainActivity sets groupnum from it, so connect, close, notification and service queries act on
 * the groupnum slot, writes on the slot given, and disconnect on every connection.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	public final static String EXTRA_SLOT = "com.example.bluetooth.le.EXTRA_SLOT";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Indexed by slot 0..19, and a null entry means no connection. A slot outside that range,
	 * whether from MainActivity.groupnum or passed to writeCharacteristic, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private BluetoothGatt[] mBluetoothGatt = new BluetoothGatt[20];

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only connected and disconnected states are acted on, and status is not checked.
			// Discovery starts after the connected broadcast is sent, and its outcome comes later
			// through onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				broadcastUpdate(ACTION_GATT_CONNECTED, gatt);
				Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged, so listeners get no broadcast for it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, gatt, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status, so each one is broadcast.
			broadcastUpdate(ACTION_DATA_AVAILABLE, gatt, characteristic);
		}
	};

	private void broadcastUpdate(final String action, final BluetoothGatt gatt) {
		sendBroadcast(withSlot(new Intent(action), gatt));
	}

	/** Puts the slot that holds this connection into the intent as EXTRA_SLOT. */
	private Intent withSlot(final Intent intent, final BluetoothGatt gatt) {
		// Scans all twenty slots. A connection held in no slot, for example one already closed and
		// cleared, gets a broadcast without EXTRA_SLOT.
		for (int slot = 0; slot < mBluetoothGatt.length; slot++)
			if (mBluetoothGatt[slot] == gatt) intent.putExtra(EXTRA_SLOT, slot);
		return intent;
	}

	private void broadcastUpdate(final String action, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = withSlot(new Intent(action), gatt);
		// The value is handed on as hex text, e.g. "73 01 65".
		final byte[] data = characteristic.getValue();
		// A null or empty value still sends the broadcast, just without EXTRA_DATA. Each byte
		// takes three characters, and %02X on a Byte prints a negative byte as its unsigned two
		// digits, so -1 becomes FF. trim then drops the final space.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length * 3);
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
			intent.putExtra(EXTRA_DATA, stringBuilder.toString().trim());
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package get the service object through the
		 * binder.
		 */
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * @return false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// The manager is looked up once and kept, while the adapter is fetched again on every
		// call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Opens a GATT connection for the slot MainActivity.groupnum names. The result arrives as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// groupnum is read once, so the close, the store and the check below all use the same
		// slot.
		final int slot = MainActivity.groupnum;
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// The older connection in this slot is released before it is replaced, so it no longer
		// matches in withSlot.
		if (mBluetoothGatt[slot] != null) {
			mBluetoothGatt[slot].close();
		}
		// autoConnect is false, so this is a direct connection attempt rather than one that waits
		// for the device to appear.
		mBluetoothGatt[slot] = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection on slot " + slot);
		// true means the attempt started, not that the device is connected.
		return mBluetoothGatt[slot] != null;
	}

	/** Disconnects every connection; each drop arrives as ACTION_GATT_DISCONNECTED for its slot. */
	public void disconnect() {
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Disconnected connections stay in their slots until close clears the groupnum one.
		for (BluetoothGatt gatt : mBluetoothGatt)
			if (gatt != null) gatt.disconnect();
	}

	/**
	 * Closes and empties only the groupnum slot; other slots keep their connections.
	 */
	public void close() {
		if (mBluetoothGatt[MainActivity.groupnum] == null) {
			return;
		}
		mBluetoothGatt[MainActivity.groupnum].close();
		mBluetoothGatt[MainActivity.groupnum] = null;
	}

	/**
	 * Takes the slot as given instead of reading groupnum, so a caller can write to each connected
	 * slot in turn.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int slot) {
		if (mBluetoothAdapter == null || mBluetoothGatt[slot] == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or slot " + slot + " not connected");
			return;
		}
		mBluetoothGatt[slot].writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt[MainActivity.groupnum] == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Only turns local delivery of notifications on or off; no descriptor is written here.
		mBluetoothGatt[MainActivity.groupnum].setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * @return the services of the groupnum slot's device, or null when that slot has no connection.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// The services list is only filled once discovery has run on that connection.
		if (mBluetoothGatt[MainActivity.groupnum] == null) return null;
		return mBluetoothGatt[MainActivity.groupnum].getServices();
	}
}
