/*
 * Manages one GATT connection to a Bluetooth LE device, reports its state through
 * IChangeConnectState and forwards characteristic and descriptor events to IResponse. init must
 * supply the context, adapter and both listeners before connect is used. A connect attempt first
 * marks the state as connecting, then opens GATT one second later on the handler of the creating
 * thread. A successful link starts service discovery, and only a successful discovery marks the
 * connection as connected. The isConnecting, isConnected and autoConnect flags decide whether a
 * lost or timed-out link is dropped or retried through reconnect, which reopens GATT with platform
 * auto-connect enabled.
 */
package cn.belvatix.android.thermometer.ble;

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

import cn.belvatix.android.thermometer.ble.action.response.BleResponse;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;

public class BleConnection {
    private Context context;
    private boolean autoConnect;
    private boolean isConnecting;
    private boolean isConnected;
    private BluetoothAdapter bluetoothAdapter;
    private IChangeConnectState changeConnectState;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice device;

    private final Handler mainThreadHandler = new Handler();
    private IResponse response;

    public void init(Context context, BluetoothAdapter bluetoothAdapter, IChangeConnectState changeConnectState, IResponse response) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.changeConnectState = changeConnectState;
        this.response = response;
    }

    void connect(String address) {
        Logger.i("ble connect");
        if (!bluetoothAdapter.isEnabled()) {
            Logger.i("ble bluetoothAdapter is not enable");
            return;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.e("ble connect with wrong address：" + address);
            return;
        }
        // While an auto-connect retry is pending, these short-cuts are skipped, so an explicit
        // connect replaces the background attempt with a direct one. Otherwise, a call made during
        // an attempt or on an open link only repeats the current state to the listener.
        if (!autoConnect) {
            if (isConnecting) {
                Logger.i("ble connect isConnecting");
                callbackConnecting();
                return;
            } else if (isConnected) {
                callbackConnect();
                Logger.i("ble connect isConnected");
                return;
            }
        }
        // Closes any previous GATT before a fresh direct attempt; clearGatt acts only when a
        // connecting or connected flag is set.
        clearGatt();
        autoConnect = false;
        doConnect(address);
    }

    /**
     * Requires device from an earlier doConnect. It reopens the same address with autoConnect
     * true, which makes connectRunnable skip the 90-second timeout.
     */
    private void reconnect() {
        Logger.i("ble reconnect");
        clearGatt();
        autoConnect = true;
        doConnect(device.getAddress());
    }

    private void doConnect(String address) {

        callbackConnecting();
        device = bluetoothAdapter.getRemoteDevice(address);
        Logger.i("ble do connect : " + address);
        // connectGatt itself runs 1000 ms later on the handler; a new attempt and forceDisconnect
        // cancel it if it is still pending.
        mainThreadHandler.removeCallbacks(connectRunnable);
        mainThreadHandler.postDelayed(connectRunnable, 1000);
    }

    /**
     * Runs on the handler thread, and Android M and later request the LE transport explicitly. For
     * an auto-connect retry, the listener is told DIS_CONNECT at once while the platform waits for
     * the device in the background. A direct attempt gets a 90-second timeout instead.
     */
    private final Runnable connectRunnable = new Runnable() {
        public void run() {
            String gatt = bluetoothGatt == null ? "null" : bluetoothGatt.toString();
            Logger.i("ble begin connect gatt auto connect : " + autoConnect + ", bluetoothGatt ： " + gatt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback);
            }
            if (autoConnect) {
                changeConnectState.change(ConnectState.DIS_CONNECT);
            } else {
                mainThreadHandler.postDelayed(connectTimeout, 90000L);
            }
        }
    };

    /**
     * Fires 90 s after a direct attempt unless callbackConnect or a state change removed it; if
     * the attempt is still flagged, it falls back to reconnect.
     */
    private final Runnable connectTimeout = new Runnable() {
        public void run() {
            Logger.i("ble connect timeout after 90000");
            if (isConnected || isConnecting) {
                reconnect();
            }
        }
    };

    void forceDisconnect() {
        Logger.i("ble forceDisconnect");
        mainThreadHandler.removeCallbacks(connectRunnable);
        mainThreadHandler.removeCallbacks(connectTimeout);
        clearGatt();
    }

    /**
     * Synchronized because it is reached from GATT callbacks as well as from the handler thread.
     * The flags are cleared first, so a second call does nothing; the GATT is then disconnected,
     * its service cache refreshed, and finally closed and dropped.
     */
    private synchronized void clearGatt() {
        if (isConnected || isConnecting) {

            Logger.i("ble do clear gatt");
            isConnected = false;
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
            } catch (Exception e) {
                Logger.i("clearGatt exception : " + e.getMessage());
            }
        }
    }

    /**
     * Calls the GATT object's non-public refresh method by reflection to drop cached services;
     * getMethod throws when the method is absent, and any failure is only logged.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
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
     * Reached only after service discovery succeeds. It cancels the timeout and clears
     * autoConnect, so later connect calls take the short-cuts again.
     */
    private void callbackConnect() {
        Logger.i("ble change state connected");
        mainThreadHandler.removeCallbacks(connectTimeout);
        isConnecting = false;
        isConnected = true;
        autoConnect = false;
        changeConnectState.change(ConnectState.CONNECTED);
    }

    /**
     * Runs clearGatt before reporting, so the GATT is closed only when a connecting or connected
     * flag was still set.
     */
    private void callbackDisconnect() {
        Logger.i("ble change state disconnect");
        mainThreadHandler.removeCallbacks(connectTimeout);
        clearGatt();
        changeConnectState.change(ConnectState.DIS_CONNECT);
    }

    /**
     * Also called once the link comes up, so the listener sees CONNECTING until service discovery
     * ends.
     */
    private void callbackConnecting() {
        Logger.i("ble change state connecting");
        isConnecting = true;
        changeConnectState.change(ConnectState.CONNECTING);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTING || newState == BluetoothProfile.STATE_DISCONNECTING) {
                Logger.i("ble connection state change, new state : " + newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.i("ble begin discoverServices, new state : " + newState);
                bluetoothGatt.discoverServices();
                callbackConnecting();
            } else {
                // Covers disconnects and failed connects. When neither flag is set, the link was
                // already torn down and only DIS_CONNECT is reported; when either is set, the link
                // is retried with auto-connect. Example: a link lost after discovery has
                // isConnected true, so it goes to reconnect.
                Logger.e("ble connection state change, new state : " + newState + ", status : " + status + ", autoConnect : " + autoConnect + ", isConnecting : " + isConnecting + ", isConnected : " + isConnected);
                if (!isConnecting && !isConnected) {
                    callbackDisconnect();
                } else {
                    mainThreadHandler.removeCallbacks(connectTimeout);
                    reconnect();
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            // Posted to the handler so the flag changes and listener calls happen on that thread
            // rather than in the platform callback.
            mainThreadHandler.post(new Runnable() {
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

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charact, int status) {
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", new BleResponse(charact, status));
        }

        // Reads and notifications share the ACTION_DATA_AVAILABLE action; a notification carries
        // no status, so it is reported as GATT_SUCCESS.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE", new BleResponse(characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", new BleResponse(characteristic, status));
        }

        // Characteristic writes and descriptor writes share the ACTION_GATT_WRITE action.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            response.receiveDataFromDevice("cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE", new BleResponse(descriptor, status));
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

    interface IChangeConnectState {
        void change(ConnectState connectState);
    }

    enum ConnectState {CONNECTED, DIS_CONNECT, CONNECTING}

    public interface IResponse {
        void receiveDataFromDevice(String what, BleResponse bleResponse);

        void refreshView(BleCallback.BleStatus what);
    }
}
