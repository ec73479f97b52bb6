/*
 * Keeps a single GATT connection to one device address alive and retries until it connects.
 * connect() registers a receiver for adapter on/off changes and calls reconnect(). reconnect()
 * queues a close of the old gatt, waits 2 s, calls connectGatt and arms a 20 s timeout
 * (connectRunnable). The gatt callback either reports DIS_CONNECT and schedules a retry, or
 * discovers services and reports CONNECTED. It also forwards characteristic and descriptor results
 * to IResponse under action strings. Gatt open and close run as handler tasks under gattLock, and
 * destroy() unregisters the receiver and stops further attempts.
 */
package cn.belvatix.android.thermometer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import cn.belvatix.android.thermometer.ble.action.response.BleResponse;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;

public class BleAutoConnect {
	
	/**
	 * Handler() with no argument binds to the looper of the thread that creates this object, so
	 * that thread needs a looper; every delayed step below runs there.
	 */
	private final Handler mainThreadHandler = new Handler();
	/**
	 * Guards the opening and closing of bluetoothGatt so a posted close and a posted connectGatt
	 * never interleave.
	 */
	private final Object gattLock = new Object();
	
	private IChangeConnectState changeConnectState;
	private IResponse response;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice device;
	protected BluetoothGatt bluetoothGatt;
	private Context context;

	/**
	 * Holds the result of bluetoothGatt.connect() from the timeout; while true, a failed
	 * connection callback schedules no further connectRunnable. It is reset to false when the gatt
	 * is closed.
	 */
	private boolean autoConnect;
	private boolean isReconnecting;

	public boolean connect(Context context, BluetoothAdapter bluetoothAdapter, String deviceAddress,
						   IChangeConnectState changeConnectState, IResponse response) {
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
		this.changeConnectState = changeConnectState;
		this.response = response;

		// An invalid address returns before the device is set or the receiver is registered.
		if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			Logger.e("ble connect with wrong address：" + deviceAddress);
			return false;
		}

		device = bluetoothAdapter.getRemoteDevice(deviceAddress);

		// Registered on every call to connect(); destroy() unregisters it.
		context.registerReceiver(blueStateBroadcastReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		return reconnect();
	}

	private final BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields 0, which matches neither case, so nothing happens.
			int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			switch (blueState) {
			case BluetoothAdapter.STATE_ON:
				Logger.i("ble bleAutoConnect blueState: STATE_ON");
				reconnect();
				break;
			case BluetoothAdapter.STATE_OFF:
				Logger.i("ble bleAutoConnect blueState: STATE_OFF");
				// The watchdog that would end a pending attempt is cancelled here, so the attempt
				// ends now and STATE_ON can start a new one.
				isReconnecting = false;
				disconnect();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Posts delayConnectRunnable after 2 s; removeReconnect() cancels it, and disconnect() and a
	 * successful discovery both call that.
	 */
	public void delayReconnect() {
		mainThreadHandler.postDelayed(delayConnectRunnable, 2000);
	}
	
	public void removeReconnect() {
		mainThreadHandler.removeCallbacks(delayConnectRunnable);
	}

	private Runnable delayConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// device is null after destroy(), so a check still pending then does nothing.
			if (device == null) {
				return;
			}
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			// Asks the system for the GATT state instead of local flags, and reconnects only when
			// the device is not connected.
			int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
			if (state != BluetoothProfile.STATE_CONNECTED) {
				reconnect();
			}
		}
	};

	/**
	 * Returns true while an attempt is already pending, so repeated calls never stack connectGatt
	 * attempts. isReconnecting is cleared by a connection callback, the 20 s timeout, a connect
	 * step that finds the adapter off or the device gone, STATE_OFF, or destroy().
	 */
	private boolean reconnect() {
		Logger.d("ble isReconnecting : " + isReconnecting);
		
		if (!bluetoothAdapter.isEnabled()) {
			return false;
		}
		if (device == null) {
			return false;
		}

		if (isReconnecting) {
			return true;
		}
		isReconnecting = true;
		
		// The close is posted before the 2 s delayed connect on the same handler, so the old gatt
		// is closed before the new connectGatt runs.
		disconnect();
		
		mainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (gattLock) {
					// Adapter and device are checked again because either can change during the 2
					// s delay; clearing the flag on these returns lets a later call start over.
					if (!bluetoothAdapter.isEnabled()) {
						isReconnecting = false;
						return;
					}
					if (device == null) {
						isReconnecting = false;
						return;
					}
					
					Logger.i("ble begin connect gatt");
					// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// 使用TRANSPORT_LE参数只进行低功耗蓝牙设备之间的连接
						bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
					} else {
						bluetoothGatt = device.connectGatt(context, false, gattCallback);
					}
					// Removed when a connected callback arrives; otherwise connectRunnable runs
					// after 20 s.
					mainThreadHandler.postDelayed(connectRunnable, 20000);
				}
			}
		}, 2000);
		return true;
	}

	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			// Clears the pending flag, then reuses the same gatt through disconnect() and
			// connect(), or starts a full reconnect() when there is none.
			isReconnecting = false;
			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				autoConnect = bluetoothGatt.connect();
				Logger.d("ble autoConnect : " + autoConnect);
			} else {
				reconnect();
			}
		}
		
	};

	public void refreshCache() {
		if (bluetoothGatt != null) {
			refreshDeviceCache(bluetoothGatt);
		}
	}
	
	public void destroy() {
		if (context != null && device != null) {
			context.unregisterReceiver(blueStateBroadcastReceiver);
		}
		// With device null, reconnect() and delayConnectRunnable both return without acting.
		device = null;
		
		isReconnecting = false;
		disconnect();
	}

	private void disconnect() {
		// The timeout and the delayed check are cancelled at once, but the close is posted, so
		// bluetoothGatt stays non-null until the handler runs it.
		mainThreadHandler.removeCallbacks(connectRunnable);
		removeReconnect();
		
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (gattLock) {
					if (bluetoothGatt == null) {
						return;
					}
					bluetoothGatt.disconnect();
					// Cached services are refreshed before close so that the next connection
					// discovers them again.
					refreshDeviceCache(bluetoothGatt);
					bluetoothGatt.close();
					bluetoothGatt = null;
					autoConnect = false;
				}
			}
			
		});
	}

	/** Clears the device cache.
	 *
	 * @param gatt the gatt device to be refreshed
	 * @return <code>true</code> if the cache was cleared
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		/*
		 * There is a refresh() method in BluetoothGatt class but it's hidden. We will call it using reflections.
		 */
		try {
			// getMethod throws rather than returning null when the method is absent; every
			// exception is logged and gives false.
			final Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null){
				return (boolean) refresh.invoke(gatt);
			}
		} catch (Exception e) {
			Logger.e("ble An exception occurs while refreshing device");
		}
		return false;
	}

	protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Intermediate states return early and leave isReconnecting set, so the timeout stays
			// armed.
			if (newState == BluetoothProfile.STATE_CONNECTING
					|| newState == BluetoothProfile.STATE_DISCONNECTING) {
				Logger.i("ble connection state change, new state : " + newState);
				return;
			}
			
			isReconnecting = false;
			
			// A failure here is either a disconnected state or a connected state with a
			// non-success status.
			if (newState != BluetoothProfile.STATE_CONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				Logger.e("ble connection state change, new state : " + newState);

				changeConnectState.change(ConnectState.DIS_CONNECT);
				
				// After gatt.connect() in the timeout returned true, no further retry is posted;
				// otherwise connectRunnable runs again in 2 s.
				if (!autoConnect) {
					mainThreadHandler.postDelayed(connectRunnable, 2000);
				}
				return;
			}
			
			Logger.i("ble begin discoverServices, new state : " + newState);
			// Attempts to discover services after successful connection, on the callback's own gatt.
			gatt.discoverServices();

			// 连接成功，当前无需做重连操作
			mainThreadHandler.removeCallbacks(connectRunnable);
			removeReconnect();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
			// Posting moves the state report and any reconnect onto the handler thread.
			mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Logger.i("ble services discovered success");
						changeConnectState.change(ConnectState.CONNECTED);
						
						removeReconnect();
					} else {
						Logger.e("ble services discovered error status : " + status);
						// A failed discovery tears down and reopens the gatt through reconnect().
						reconnect();
					}
				}
				
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic charact, int status) {
			// Read and changed results go under ACTION_DATA_AVAILABLE, and write results under
			// ACTION_GATT_WRITE.
			BleResponse bleResponse = new BleResponse(charact, status);
			// 读数据--指令，实时数据
			response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", bleResponse);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// onCharacteristicChanged carries no status, so GATT_SUCCESS is used.
			BleResponse bleResponse = new BleResponse(characteristic, BluetoothGatt.GATT_SUCCESS);
			response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", bleResponse);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic charact, int status) {
			BleResponse bleResponse = new BleResponse(charact, status);
			// 写指令返回值
			response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", bleResponse);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			BleResponse bleResponse = new BleResponse(descriptor, status);
			response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", bleResponse);
		}
	};

	/**
	 * Null before the first attempt and after a posted close has run.
	 */
	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	public interface IResponse {
		void receiveDataFromDevice(String action, BleResponse bleResponse);

		void refreshView(BleCallback.BleStatus bleStatus);
	}

	public interface IChangeConnectState {
		void change(ConnectState connectState);
	}

	public enum ConnectState {
		CONNECTED, DIS_CONNECT
	}
}
