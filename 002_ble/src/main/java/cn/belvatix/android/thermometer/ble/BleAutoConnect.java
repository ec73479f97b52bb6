/*
 * Keeps a GATT connection to one BLE device alive by retrying. connect validates the address,
 * resolves the device, listens for adapter on/off broadcasts and calls reconnect. reconnect closes
 * any old gatt, waits 2 s, opens a new LE connection and arms a 20 s watchdog (connectRunnable).
 * gattCallback turns connection results into ConnectState changes, forwards reads, notifications
 * and writes to IResponse, and schedules further retries on failure. Gatt creation and teardown
 * run on mainThreadHandler, isReconnecting makes reconnect ignore calls while an attempt is
 * pending, and destroy stops retries by clearing device.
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

/**
 * 连接并且自动重连
 */
public class BleAutoConnect {
    /**
     * Every delayed step (the 2 s connect, the watchdog, the delayed reconnect check, the gatt
     * close) is queued on this one handler, so they run one at a time in post order, and
     * removeCallbacks on it is how pending retries are cancelled.
     */
    private final Handler mainThreadHandler = new Handler();
    /**
     * Held while a gatt is created and while it is closed, so bluetoothGatt is not replaced in the
     * middle of a teardown.
     */
    private final Object gattLock = new Object();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private IChangeConnectState changeConnectState;
    private IResponse response;

    /**
     * Current connection; null before the first attempt and after each posted close, so callers of
     * getBluetoothGatt can see null.
     */
    protected BluetoothGatt bluetoothGatt;
    /**
     * True from reconnect until the posted attempt bails out, the watchdog fires, or a final
     * connection state arrives; while true, reconnect returns true without starting another
     * attempt.
     */
    private boolean isReconnecting;
    /**
     * Holds the result of the last gatt.connect() made by the watchdog; while true, a disconnect
     * callback does not post connectRunnable. It is reset to false when the gatt is closed.
     */
    private boolean autoConnect;
    /**
     * Null means there is no target, either before connect or after destroy; the delayed runnables
     * and reconnect check it and stop.
     */
    private BluetoothDevice device;

    /**
     * Returns false for a malformed address or, through reconnect, a disabled adapter; returns
     * true once an attempt is scheduled or one is already pending. The receiver is registered on
     * each call that passes the address check, and destroy unregisters it.
     */
    public boolean connect(Context context, BluetoothAdapter bluetoothAdapter, String deviceAddress, IChangeConnectState changeConnectState, IResponse response) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;

        this.changeConnectState = changeConnectState;
        this.response = response;

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Logger.e("connect with wrong address：" + deviceAddress);
            return false;
        }

        device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        context.registerReceiver(blueStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        return reconnect();
    }

    private final BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which matches neither case and is ignored, as are the
            // intermediate turning-on and turning-off states.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_ON:
                    Logger.i("BleAutoConnect blueState: STATE_ON");
                    // The adapter is back on, so a fresh attempt starts; reconnect itself returns
                    // early if destroy has cleared device.
                    reconnect();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Logger.i("BleAutoConnect blueState: STATE_OFF");
                    // The watchdog that would end a pending attempt is cancelled here, so the
                    // attempt ends now and STATE_ON can start a new one.
                    isReconnecting = false;
                    disconnect();
                    break;
            }
        }
    };

    /**
     * Schedules a check 2 s later that reconnects only if the system reports the device as not
     * GATT-connected; removeReconnect cancels it, and disconnect does so too.
     */
    public void delayReconnect() {
        mainThreadHandler.postDelayed(delayConnectRunnable, 2000L);
    }

    public void removeReconnect() {
        mainThreadHandler.removeCallbacks(delayConnectRunnable);
    }

    private Runnable delayConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (device == null) {
                return;
            }
            // Asks BluetoothManager rather than bluetoothGatt, so the check reflects the system's
            // view of the link.
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if (state != BluetoothProfile.STATE_CONNECTED) {
                reconnect();
            }
        }
    };

    /**
     * 重新连接ble
     */
    private boolean reconnect() {
        // Preconditions are checked in order: adapter enabled, device set, no attempt pending. For
        // example, two calls within 2 s set the flag on the first call, and the second returns
        // true without a second connectGatt.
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

        // disconnect below only posts the close, and the connect is posted 2 s later on the same
        // handler, so the old gatt is closed before the new one is opened and that close cannot
        // hit the new gatt.
        isReconnecting = true;

        //关闭连接
        disconnect();

        //等2秒，再去连接
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Adapter and device are checked again because either may have changed during the
                // 2 s wait; each failure clears the flag so a later reconnect can run.
                synchronized (gattLock) {
                    //检查蓝牙适配器
                    if (!bluetoothAdapter.isEnabled()) {
                        isReconnecting = false;
                        return;
                    }

                    if (device == null) {
                        isReconnecting = false;
                        return;
                    }

                    Logger.i("ble begin connect gatt");

                    //重新开始连接
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // false requests a direct connection rather than a background one; on API
                        // 23 and above the LE transport is forced.
                        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        bluetoothGatt = device.connectGatt(context, false, gattCallback);
                    }

                    /**
                     * 20秒后如果还未连接成功，断开并重新连接
                     */
                    mainThreadHandler.postDelayed(connectRunnable, 20000);
                }
            }
        }, 2000);

        // True means an attempt was scheduled, not that it connected; the outcome arrives through
        // changeConnectState.
        return true;
    }

    /**
     * Watchdog and retry step. It runs 20 s after connectGatt if no final state has cleared it, or
     * 2 s after a failed state. With a gatt it reuses that gatt through disconnect and connect()
     * instead of rebuilding it, storing connect()'s result in autoConnect; without a gatt, for
     * example after a close, it falls back to a full reconnect.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            isReconnecting = false;

            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                autoConnect = bluetoothGatt.connect();
                Logger.d("autoConnect : " + autoConnect);
            } else {
                reconnect();
            }
        }
    };

    /**
     * The receiver is unregistered only when device is set, which happens only after connect has
     * passed the address check. Clearing device makes queued runnables and later STATE_ON
     * broadcasts stop.
     */
    public void destroy() {
        if (context != null && device != null) {
            context.unregisterReceiver(blueStateBroadcastReceiver);
        }
        device = null;
        isReconnecting = false;
        disconnect();
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // The watchdog and the delayed reconnect are cancelled at once, but the gatt close itself
        // is posted, so it runs after handler work already queued.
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
                    // refresh is called before close, while the gatt is still open, so the next
                    // connection discovers services again instead of using the cache.
                    refreshDeviceCache(bluetoothGatt);
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                    autoConnect = false;
                }
            }
        });
    }

    /**
     * 清空缓存
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Looks up the refresh method by reflection; any failure, including a missing method, is
        // logged and yields false. disconnect ignores the result.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
            Logger.e("An exception occurs while refreshing device");
        }
        return false;
    }

    /**
     * BluetoothGattCallback
     */
    protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * 系统方法  BLE连接状态发生变化时触发的回掉
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states are only logged and leave isReconnecting set, so the watchdog
            // still guards the attempt.
            if (newState == BluetoothProfile.STATE_CONNECTING || newState == BluetoothProfile.STATE_DISCONNECTING) {
                Logger.i("ble connection state change, new state : " + newState);
                return;
            }

            // Any final state ends the pending attempt, whether it succeeded or failed.
            isReconnecting = false;

            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.i("ble begin discoverServices, new state : " + newState);
                // Uses the callback's own gatt, which a close posted meanwhile cannot null.
                gatt.discoverServices();           //连接上了,则进行服务发现
                // Cancelling the watchdog and the delayed reconnect here keeps a working link from
                // being torn down 20 s later.
                mainThreadHandler.removeCallbacks(connectRunnable);
                removeReconnect();
            } else {
                Logger.e("ble connection state change, new state : " + newState);
                // Any other final state counts as a disconnect, including CONNECTED with an error
                // status.
                changeConnectState.change(ConnectState.DIS_CONNECT);        //设置成未连接

                // When the watchdog's gatt.connect() returned true, the stack is left to retry on
                // its own. Otherwise a retry is posted in 2 s; for example, a link drop with
                // autoConnect false leads to disconnect plus connect on the same gatt.
                if (!autoConnect) {
                    mainThreadHandler.postDelayed(connectRunnable, 2000);       //两秒后再去重连
                }
            }
        }

        /**
         * 系统方法  BLE服务发现时触发的回掉
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            // Posted so that the CONNECTED report and reconnect run on the handler thread with the
            // other connection steps.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Logger.i("ble services discovered success");

                        changeConnectState.change(ConnectState.CONNECTED);
                        removeReconnect();
                    } else {
                        Logger.e("ble services discovered error status : " + status);

                        // A failed discovery drops the link and starts over through the full 2 s
                        // reconnect.
                        reconnect();
                    }
                }
            });
        }


        /**
         * 系统方法  监听读characteristic是返回的值
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charact, int status) {
            // Reads and notifications share the data-available action; the receiver tells them
            // apart by uuid.
            BleResponse characteristicResponse = new BleResponse(charact, status);
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", characteristicResponse);
        }

        /**
         * 系统方法  监听characteristic被改变的时候（硬件告知，或者本地gatt设置setCharacteristicNotification）
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so success is assumed.
            BleResponse characteristicResponse = new BleResponse(characteristic, BluetoothGatt.GATT_SUCCESS);
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", characteristicResponse);
        }


        /**
         * 系统方法  监听写characteristic时触发的回掉，写是否成功，参数status=BluetoothGatt.GATT_SUCCESS
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            BleResponse characteristicWriteResponse = new BleResponse(characteristic, status);
            // Characteristic and descriptor writes share the write action; BleResponse records
            // which kind it holds.
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", characteristicWriteResponse);
        }

        /**
         * 系统方法  监听写descriptor时触发的回掉
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            BleResponse descriptorResponse = new BleResponse(descriptor, status);
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", descriptorResponse);
        }
    };

    /**
     * May return null between a close and the next connectGatt.
     */
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public interface IResponse {
        void receiveDataFromDevice(String action, BleResponse response);

        void refreshView(BleCallback.BleStatus bleState);
    }

    public interface IChangeConnectState {
        void change(ConnectState connectState);
    }

    /**
     * 连接状态
     */
    public enum ConnectState {
        CONNECTED, DIS_CONNECT
    }
}
