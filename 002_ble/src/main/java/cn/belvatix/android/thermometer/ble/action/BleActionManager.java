/*
 * Runs queued BLE requests against one connected GATT, one request at a time. start indexes the
 * characteristics of known services, replaces the queue with the connection-setup requests and
 * arms a 60-second watchdog. Each command method appends requests and calls doAction. A request
 * stays in curBleRequest until outside code calls doNextAction after success or reDoAction to
 * retry, so every outcome must be reported for the queue to move. Three retries, or the watchdog
 * firing, clear the queue and send OPERATE_FAIL through the response.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import cn.belvatix.android.thermometer.ble.BleAutoConnect;
import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;

import com.basic.util.Callback;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙业务动作
 */
public class BleActionManager {
    /**
     * Each reDoAction call adds 1 to the count. Counts 1 and 2 resend the request, and count 3
     * gives up, so a request is sent at most three times.
     */
    private static final int RE_DO_ACTION_MAX = 3; //尝试最多数
    private final List<BleRequest> bleRequestList = new ArrayList<>(); //动作管理
    private final BleGattInteraction bleGattInteraction = new BleGattInteraction(); //蓝牙交互底层，与蓝牙模块进行交互
    /**
     * The map is keyed by characteristic UUID. When two services share a UUID, the later put
     * replaces the earlier one.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    private final IBleAction bleAction = new BleActionImpl(); //蓝牙动作接口
    /**
     * The handler binds to the constructing thread's looper, so the watchdog runs on that thread.
     */
    private final Handler timeoutHandler = new Handler();
    private Context context; //上下文
    private BleAutoConnect.IResponse response; //响应监听
    private int reDoActionCount; //重做动作执行次数
    private BluetoothGatt bluetoothGatt;
    private BleRequest curBleRequest; //当前正在执行的动作

    public BleActionManager(Context service, BleAutoConnect.IResponse response) {
        this.context = service;
        this.response = response;
    }

    public void start(BluetoothGatt bluetoothGatt, boolean switchOriginalTemperature, Callback callback) {
        this.bluetoothGatt = bluetoothGatt;
        // Characteristics must be indexed before doAction, because doInteractive looks them up in
        // the map.
        handlerGattServices(bluetoothGatt.getServices(), callback);

        // Clearing first also cancels any earlier watchdog before the new one is posted.
        clearRequest();
        bleRequestList.addAll(bleAction.initConnect(context, switchOriginalTemperature));
        //启动后开始执行第一个动作
        doAction();
        //1分钟后清空动作执行情况
        timeoutHandler.postDelayed(timeoutRunnable, 60 * 1000);
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            clearRequest();
            response.refreshView(BleCallback.BleStatus.OPERATE_FAIL);
        }
    };

    private void handlerGattServices(List<BluetoothGattService> gattServices, Callback callback) {
        // A null list returns before clearing, so the previous connection's map stays.
        if (gattServices == null) return;
        characteristics.clear();
        for (BluetoothGattService gattService : gattServices) {
            if (Constants.UUID_HEALTH_THERMOMETER_SERVICE.equals(gattService.getUuid()) ||
                    Constants.UUID_BATTERY_SERVICE.equals(gattService.getUuid()) ||
                    Constants.UUID_CUSTOM_SERVICE.equals(gattService.getUuid()) ||
                    Constants.UUID_CURRENT_TIME_SERVICE.equals(gattService.getUuid()) ||
                    Constants.UUID_DEVICE_INFORMATION_SERVICE.equals(gattService.getUuid())||
                    Constants.UUID_REFERENCE_TIME_UPDATE_SERVICE.equals(gattService.getUuid())
                    ) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    characteristics.put(characteristic.getUuid(), characteristic);
                }
            }
            // The callback fires for every service, including ones not indexed above.
            callback.doCallback(true, gattService);
        }
    }

    public void end() {
        clearRequest();
    }

    /**
     * 清空请求
     */
    public void clearRequest() {
        // A cleared queue needs no watchdog; one left pending would clear the next connection's.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        bleRequestList.clear();
        curBleRequest = null;
        reDoActionCount = 0;
    }

    /**
     * 开始测量
     */
    public void startMeasure(boolean switchOriginalTemperature) {
        // A request still in flight makes doAction return, so new requests wait behind it.
        bleRequestList.addAll(bleAction.startMeasure(switchOriginalTemperature));
        doAction();
    }

    /**
     * 设置闹钟
     */
    public void setAlarm(AlarmTimeModel alarmTimeModel) {
        bleRequestList.addAll(bleAction.setAlarm(alarmTimeModel));
        doAction();
    }

    public void getBatteryLevel() {
        bleRequestList.addAll(bleAction.getBatteryLevel());
        doAction();
    }

    public void doOta() {
        bleRequestList.addAll(bleAction.doOta());
        doAction();
    }

    public void makeDeviceSleep() {
        bleRequestList.addAll(bleAction.makeDeviceSleep());
        doAction();
    }

    public void enterDebug() {
        bleRequestList.addAll(bleAction.enterDebugMode());
        doAction();
    }

    public void quitDebug() {
        bleRequestList.addAll(bleAction.quitDebugMode());
        doAction();
    }

    public void triggerBeep() {
        bleRequestList.addAll(bleAction.triggerBeep());
        doAction();
    }

    /**
     * 继续下一个动作
     */
    public void doNextAction() {
        // The retry count is reset so the next request gets the full three tries.
        reDoActionCount = 0;
        curBleRequest = null;
        doAction();
    }

    public void reDoAction() {
        reDoActionCount++;
        doAction();
    }

    private void doAction() {
        // With a count above zero but no current request, control falls through to dequeue a new
        // one.
        if (reDoActionCount > 0) {
            if (reDoActionCount >= RE_DO_ACTION_MAX) {
                clearRequest();
                response.refreshView(BleCallback.BleStatus.OPERATE_FAIL);
                Logger.w("ble connect failed, over reDoAction times");
                return;
            } else if (curBleRequest != null) {
                Logger.w("ble reDoAction : " + curBleRequest.getCharacteristicUUID());
                doInteractive(curBleRequest);
                return;
            }
        }

        if (curBleRequest != null) {//如果当前请求存在，则不进行下一个动作
            return;
        }
        doInteractive(getAction());
    }

    private BleRequest getAction() {
        if (bleRequestList.size() > 0) {
            return bleRequestList.remove(0);
        }
        // An empty queue cancels the watchdog. Returning null leaves the manager idle.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        return null;
    }

    private void doInteractive(BleRequest bleRequest) {
        curBleRequest = bleRequest;
        if (curBleRequest == null) return;
        // A false result counts as finished and moves to the next request without a retry. This
        // repeats until one send succeeds or the queue empties.
        final boolean result = bleGattInteraction.doInteractive(bluetoothGatt, curBleRequest, characteristics, response);
        if (result) {//标识动作执行成功，后续的数据解析及结果处理需要时间
            return;
        }
        doNextAction();
    }

    public BleRequest getCurBleRequest() {
        return curBleRequest;
    }
}
