/*
 * Manages one GATT connection to a BLE device by address, reporting progress as ConnectState
 * values to IChangeConnectState and passing characteristic and descriptor results to IResponse.
 * init must run before connect, because connect reads the adapter and callbacks that init stores.
 * connect clears any old Gatt and schedules connectGatt on the handler. The Gatt callback then
 * starts service discovery, and a new link is reported CONNECTED only after discovery succeeds. A
 * failure during an attempt or on an open link triggers reconnect, which retries with the
 * platform's autoConnect flag; every path reads and resets the shared flags isConnecting,
 * isConnected and autoConnect.
 */
package cn.belvatix.android.thermometer.ble.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.action.response.BleResponse;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;

// 蓝牙连接管理类

public class BleConnection {

    /**
     * new Handler() with no argument binds to the Looper of the thread that creates this object.
     * Delayed connects, timeouts and discovery results all run on that thread, so the object must
     * be built on a Looper thread.
     */
    private final Handler mainThreadHandler = new Handler();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGatt bluetoothGatt;

    private IChangeConnectState changeConnectState;
    private IResponse response;

    /**
     * Set when an attempt is scheduled and kept true while a background reconnect waits; cleared
     * by callbackConnect or clearGatt.
     */
    private boolean isConnecting;
    private boolean isConnected;
    /**
     * Set only by reconnect and passed to connectGatt. While it is true, connect skips its early
     * returns, so a caller's connect replaces a background reconnect with a direct one.
     */
    private boolean autoConnect;

    enum ConnectState {
        CONNECTED,
        DIS_CONNECT,
        CONNECTING
    }

    interface IChangeConnectState {
        void change(ConnectState state);
    }

    public interface IResponse {

        // 状态刷新
        void refreshView(BleCallback.BleStatus result);

        // 接收设备之后的数据
        void receiveDataFromDevice(String action, BleResponse responseReceived);
    }

    public void init(Context context, BluetoothAdapter bluetoothAdapter, IChangeConnectState changeConnectState, IResponse response) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.changeConnectState = changeConnectState;
        this.response = response;
    }

    /**
     * A disabled adapter or malformed address is ignored without any state report. If no reconnect
     * is pending, a call during an attempt only repeats CONNECTING and a call while connected only
     * repeats CONNECTED, leaving the link in place.
     */
    public void connect(String address) {

        Logger.i("ble connect");

        if(!bluetoothAdapter.isEnabled()) {
            Logger.i("ble bluetoothAdapter is not enable");
            return;
        }

        if(!BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.e("ble connect with wrong address：" + address);
            return;
        }

        if(!autoConnect) {
            if(isConnecting) {
                Logger.i("ble connect isConnecting");
                callbackConnecting();
                return;
            }

            if(isConnected) {
                callbackConnect();
                Logger.i("ble connect isConnected");
                return;
            }
        }

        clearGatt();
        autoConnect = false;
        doConnect(address);
    }

    /**
     * Reached only from the timeout and the Gatt failure path, which both follow a doConnect, so
     * device is set. The old Gatt is closed before a new connectGatt asks the platform to connect
     * whenever the device becomes available.
     */
    private void reconnect() {
        Logger.i("ble reconnect");
        clearGatt();
        autoConnect = true;
        doConnect(device.getAddress());
    }

    /**
     * CONNECTING is reported at once, but connectGatt runs 1 s later on the handler. A new
     * attempt and forceDisconnect cancel that pending start.
     */
    private void doConnect(String address) {
        callbackConnecting();
        device = bluetoothAdapter.getRemoteDevice(address);
        Logger.i("ble do connect : " + address);
        mainThreadHandler.removeCallbacks(connectRunnable);
        mainThreadHandler.postDelayed(connectRunnable, 1000);
    }

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            String gattText = bluetoothGatt == null ? "null" : bluetoothGatt.toString();
            Logger.i("ble begin connect gatt auto connect : " + autoConnect + ", bluetoothGatt ： " + gattText);

            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback);
            }

            // An auto attempt reports DIS_CONNECT to listeners while isConnecting stays true, and
            // it gets no timeout. A direct attempt has 90 s to reach CONNECTED.
            if(autoConnect){
                changeConnectState.change(ConnectState.DIS_CONNECT);
            } else{
                mainThreadHandler.postDelayed(connectTimeout, 90000L);
            }
        }
    };

    /**
     * Cancelled by callbackConnect, callbackDisconnect, forceDisconnect and the Gatt failure path,
     * so it fires only when none of them ran within 90 s. It then switches to an auto reconnect.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.i("ble connect timeout after 90000");
            // 出现该情况就再连一次
            if(isConnected || isConnecting) {
                reconnect();
            }
        }
    };

    /**
     * Sends no state report; the cancellations keep a pending start from reopening a link after
     * the clear.
     */
    void forceDisconnect() {
        Logger.i("ble forceDisconnect");
        mainThreadHandler.removeCallbacks(connectRunnable);
        mainThreadHandler.removeCallbacks(connectTimeout);
        clearGatt();
    }

    /**
     * Does nothing when both flags are false, leaving bluetoothGatt untouched. The flags are
     * cleared first, so a later disconnect report is routed to callbackDisconnect instead of
     * reconnect. It is synchronized because Gatt callbacks reach it as well as the handler thread.
     */
    private synchronized void clearGatt() {

        if (isConnected || isConnecting) {
            Logger.i("ble do clear gatt");
            isConnected  = false;
            isConnecting = false;

            try {
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    refreshDeviceCache(bluetoothGatt);
                }

                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
            }catch (Exception e){
                Logger.i("clearGatt exception : " + e.getMessage());
            }
        }
    }

    /**
     * 清除蓝牙设备缓存
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        // refresh is not part of the public BluetoothGatt API, so it is looked up by reflection;
        // any failure is only logged.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Logger.e("ble An exception occurs while refreshing device");
        }
    }

    /**
     * Clearing autoConnect here lets later connect calls use the isConnected shortcut again.
     */
    private void callbackConnect() {
        Logger.i("ble change state connected");
        mainThreadHandler.removeCallbacks(connectTimeout);

        isConnecting = false;
        isConnected = true;
        autoConnect = false;
        changeConnectState.change(ConnectState.CONNECTED);
    }

    private void callbackDisconnect() {
        Logger.i("ble change state disconnect");
        mainThreadHandler.removeCallbacks(connectTimeout);

        clearGatt();
        changeConnectState.change(ConnectState.DIS_CONNECT);
    }

    private void callbackConnecting() {
        Logger.i("ble change state connecting");
        isConnecting = true;
        changeConnectState.change(ConnectState.CONNECTING);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if(newState == BluetoothProfile.STATE_CONNECTING || newState == BluetoothProfile.STATE_DISCONNECTING) {
                Logger.i("ble connection state change, new state : " + newState);
            } else if(newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.i("ble begin discoverServices, new state : " + newState);
                // CONNECTING is reported again here, so isConnected becomes true only in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
                callbackConnecting();
            } else {
                // Any other report, such as STATE_DISCONNECTED or STATE_CONNECTED with a failure
                // status, is a failure. During an attempt or on a link, it cancels the timeout and
                // retries with auto connect; otherwise it ends as a disconnect.
                Logger.e("ble connection state change, new state : " + newState + ", status : " + status + ", autoConnect : " + autoConnect + ", isConnecting : " + isConnecting + ", isConnected : " + isConnected);
                if(isConnecting || isConnected) {
                    mainThreadHandler.removeCallbacks(connectTimeout);
                    reconnect();
                } else {
                    callbackDisconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {

            // Posted so callbackConnect and callbackDisconnect run on the handler thread, like the
            // timeout.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Logger.i("ble services discovered success");
                        callbackConnect();
                    } else {
                        Logger.e("ble services discovered error status : " + status);
                        callbackDisconnect();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Data callbacks skip the handler and reach IResponse on the Gatt callback thread.
            // Reads and notifications share the data-available action, and both kinds of write
            // share the write action.
            BleResponse response =new BleResponse(characteristic, status);
            BleConnection.this.response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", response);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notifications carry no status, so 0, the value of GATT_SUCCESS, is passed.
            BleResponse response = new BleResponse(characteristic, 0);
            BleConnection.this.response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", response);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            BleResponse response = new BleResponse(characteristic, status);
            BleConnection.this.response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", response);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleResponse response = new BleResponse(descriptor, status);
            BleConnection.this.response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", response);
        }
    };

    BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public boolean isConnected() {
        return isConnected;
    }

    boolean isAutoConnect() {
        return autoConnect;
    }
}
