/*
 * Runs a queue of BLE requests against one connected GATT and sends them one at a time. start
 * caches the characteristics of the recognised services and replaces the queue with the device's
 * init requests from the IBleAction. It then arms a 60-second watchdog. The other public command
 * methods append requests and nudge the queue. curBleRequest holds the request in flight until
 * doNextAction clears it or reDoAction resends it, and the third reDoAction in a row fails the
 * whole queue through the IResponse.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import cn.belvatix.android.thermometer.ble.BleCallback;
import cn.belvatix.android.thermometer.ble.BleConnection;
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
 * 蓝牙交互请求队列管理类
 */
public class BleActionManager {

    /**
     * Limit on consecutive reDoAction calls for one request: the first two resend it, and the call
     * that brings the count to 3 abandons the whole queue with OPERATE_FAIL.
     */
    private static final int RE_DO_ACTION_MAX = 3;
    private final List<BleRequest> bleRequestList = new ArrayList<>();

    private final BleGattInteraction bleGattInteraction = new BleGattInteraction();

    private int reDoActionCount;
    /**
     * The request that was sent and whose outcome is awaited; while non-null it stops doAction
     * from taking the next one, and null means the queue is idle.
     */
    private BleRequest curBleRequest;
    private Context context;
    private BluetoothGatt bluetoothGatt;
    /**
     * Characteristics of the recognised services, keyed by UUID, rebuilt on each start and passed
     * to every GATT interaction so a request can find its target by UUID.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    private IBleAction bleAction;
    private BleConnection.IResponse response;
    private final Handler timeoutHandler = new Handler();

    public BleActionManager(Context context, BleConnection.IResponse response, IBleAction bleAction) {
        this.context = context;
        this.response = response;
        this.bleAction = bleAction;

    }

    /**
     * 蓝牙连接成功后，初始化的操作(如初始化时间，采集模式，单位等等)
     *
     * @param gatt
     */
    public void start(BluetoothGatt gatt, boolean switchData, Callback callback) {
        this.bluetoothGatt = gatt;

        handlerGattServices(gatt.getServices(), callback);

        // Drops whatever earlier commands queued and resets the retry state, so a new connection
        // begins with its init sequence only.
        clearRequest();
        // 蓝牙连接初始化的请求
        bleRequestList.addAll(bleAction.initConnect(context, switchData));

        doAction();
        // Whole init sequence gets 60 seconds; the timeout is cancelled when getAction finds the
        // queue empty or the queue is cleared, so a queue still busy after 60000 ms is cleared and
        // reported as failed.
        timeoutHandler.postDelayed(timeoutRunnable, 60000);

    }

    /**
     * One shared instance, so removeCallbacks in clearRequest and getAction can cancel exactly
     * this posting.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            clearRequest();
            response.refreshView(BleCallback.BleStatus.OPERATE_FAIL);
        }
    };

    /**
     * Every service is passed to callback with true, recognised or not, but only characteristics
     * of services accepted by isServiceUuid are cached. A null list returns before the clear,
     * leaving the previous map in place. A later characteristic with the same UUID overwrites an
     * earlier one.
     */
    private void handlerGattServices(List<BluetoothGattService> gattServices, Callback callback) {

        if (null == gattServices) return;
        characteristics.clear();
        for (BluetoothGattService gattService : gattServices) {

            if (isServiceUuid(gattService.getUuid())) {
                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic c : bluetoothGattCharacteristics) {
                    characteristics.put(c.getUuid(), c);
                }
            }
            callback.doCallback(true, gattService);
        }

    }

    private boolean isServiceUuid(UUID uuid) {
        return Constants.UUID_HEALTH_THERMOMETER_SERVICE.equals(uuid)
                || Constants.UUID_BATTERY_SERVICE.equals(uuid)
                || Constants.UUID_CUSTOM_SERVICE.equals(uuid)
                || Constants.UUID_CURRENT_TIME_SERVICE.equals(uuid)
                || Constants.UUID_DEVICE_INFORMATION_SERVICE.equals(uuid)
                || Constants.UUID_REFERENCE_TIME_UPDATE_SERVICE.equals(uuid)
                || Constants.UUID_GROWP_SERVICE.equals(uuid);
    }

    public void end() {
        clearRequest();
    }

    public void clearRequest() {
        // A cleared queue needs no watchdog; one left pending would clear the next connection's.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        bleRequestList.clear();
        curBleRequest = null;
        reDoActionCount = 0;
    }

    /**
     * Like the other command methods below, this appends to the existing queue rather than
     * replacing it; if a request is in flight, doAction returns and the new ones wait their turn.
     */
    public void startMeasure(boolean switchData) {
        bleRequestList.addAll(bleAction.startMeasure(switchData));
        doAction();
    }

    /**
     * 设置闹钟
     *
     * @param alarmTimeModel alarmTimeModel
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

    /**
     * 耳窝设置设备睡眠
     */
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


    public void setUnit(byte[] unit) {
        bleRequestList.addAll(bleAction.setUnit(unit));
        doAction();
    }

    public void setVoice(byte[] voice) {
        bleRequestList.addAll(bleAction.setVoice(voice));
        doAction();
    }

    /**
     * 清除重复尝试的次数
     */
    public void doNextAction() {
        // Marks the current request as finished: resetting the counter and clearing curBleRequest
        // lets doAction take the head of the queue.
        reDoActionCount = 0;
        curBleRequest = null;
        doAction();
    }

    /*
     * 重复上次操作
     * */
    public void reDoAction() {
        // Trace: after a first failure the count becomes 1 and curBleRequest is resent, a second
        // call makes 2 and resends, and a third makes 3, which reaches RE_DO_ACTION_MAX and fails
        // the queue.
        reDoActionCount++;
        doAction();
    }

    private void doAction() {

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

        // Without a pending retry, an in-flight request means nothing else is sent until
        // doNextAction clears it.
        if (curBleRequest != null) return;

        doInteractive(getAction());
    }

    private BleRequest getAction() {
        // Taking from the head runs requests in the order the IBleAction listed them; an empty
        // queue ends the sequence, so the watchdog is cancelled and null stops doInteractive.
        if (bleRequestList.size() > 0) return bleRequestList.remove(0);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        return null;
    }

    /*蓝牙交互操作*/
    private void doInteractive(BleRequest bleRequest) {
        curBleRequest = bleRequest;
        // A null request leaves the manager idle until the next command method calls doAction
        // again.
        if (curBleRequest == null) return;

        boolean result = bleGattInteraction
                .doInteractive(bluetoothGatt, curBleRequest, characteristics, response);

        // A false result skips this request without retrying and moves straight on to the next
        // queued one.
        if (result) return;
        doNextAction();
    }

    /*应该获取到的返回数据*/
    public BleRequest getCurBleRequest() {
        // The in-flight request, or null when idle or after clearRequest.
        return curBleRequest;
    }

}
