package cn.belvatix.android.thermometer.ble;

import com.orhanobut.logger.Logger;

/**
 * BLE通用回调方法
 */
public abstract class BleCallback {
    /**
     * The hash is logged because unregisterBleCallback matches callbacks by hashCode.
     */
    public BleCallback() {
        Logger.i("BleCallback hashCode : " + this.hashCode());
    }

    public abstract void callback(BleStatus state, Object object);

    public enum BleStatus {
        /**
         * 说明
         * 扫描设备
         */
        SCAN_SUC,
        /**
         * Nothing shown here emits this value.
         */
        SCAN_FAIL,

        /**
         * 说明
         * 连接设备失败
         */
        DISCONNECTED,

        /**
         * 说明
         * 连接设备成功
         */
        CONNECTED,

        /**
         * 说明
         * 准备测量
         */
        MEASURE_START,

        /**
         * 说明
         * OTA升级
         */
        START_OTA,
        /**
         * These OTA statuses are passed through from OtaManager unchanged.
         */
        END_OTA,
        PROGRESS_OTA,

        /**
         * 说明
         * 获取电池电量
         */
        GET_BATTERY,

        /**
         * 说明
         * 设置闹钟
         */
        SET_ALARM,

        /**
         * 说明
         * 操作失败
         */
        OPERATE_FAIL,

        /**
         * 说明
         * 测量完毕，发送进入低功耗
         */
        MEASURE_OVER,

        /**
         * 说明
         * 测量完毕，获取数据
         * IN
         * Temperature
         */
        MEASURE_GET,

        /**
         * 说明
         * 获取采样数据
         * IN
         * byte[]
         */
        MEASURE_SAMPLE_GET
    }
}
