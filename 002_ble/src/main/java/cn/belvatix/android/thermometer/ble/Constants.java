/*
 * Holds shared timing values, setting keys, broadcast action names and GATT UUIDs for the
 * thermometer BLE code. The UUIDs are parsed from the GattAttributes strings when the class loads.
 * UUID.fromString throws on a malformed string, which makes the class fail to initialize.
 */
package cn.belvatix.android.thermometer.ble;

import java.util.UUID;

public class Constants {
    /**
     * 300 * 1000 = 300000 ms, which is five minutes.
     */
    public static final int CONNECT_TIMEOUT = 300 * 1000; //连接超时，单位是毫秒

    /**
     * Measured in seconds, unlike the millisecond timeout above.
     */
    public static final int TIME_LOWER_LIMIT = 1420041600; //时间下限（秒）

    public static final String SWITCH_ORIGINAL_TEMPLATE = "CollectOriginalTemperature";//原始数据采集 开关

    public static final String GRAY_UPGRADE_STRATEGY = "GrayUpgradeStrategy";//灰度升级策略

    /**
     * Both action names carry the package prefix, so they stay distinct from other apps' actions.
     */
    public final static String ACTION_GATT_WRITE = "cn.belvatix.android.thermometer.ble.ACTION_GATT_WRITE";
    public final static String ACTION_DATA_AVAILABLE = "cn.belvatix.android.thermometer.ble.ACTION_DATA_AVAILABLE";

    /**
     * These six services are the ones whose characteristics BleActionManager.handlerGattServices
     * puts into its lookup map, so a characteristic outside them cannot be found there.
     */
    public final static UUID UUID_HEALTH_THERMOMETER_SERVICE = UUID.fromString(GattAttributes.HEALTH_THERMOMETER_SERVICE); //体温计
    public final static UUID UUID_BATTERY_SERVICE = UUID.fromString(GattAttributes.BATTERY_SERVICE); //电池
    public final static UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString(GattAttributes.DEVICE_INFORMATION_SERVICE); //设备信息
    public final static UUID UUID_CUSTOM_SERVICE = UUID.fromString(GattAttributes.CUSTOM_SERVICE); //自定义服务
    public final static UUID UUID_CURRENT_TIME_SERVICE = UUID.fromString(GattAttributes.CURRENT_TIME_SERVICE); //时间
    public final static UUID UUID_REFERENCE_TIME_UPDATE_SERVICE = UUID.fromString(GattAttributes.REFERENCE_TIME_UPDATE_SERVICE); //时间更新

    /**
     * Characteristic UUIDs serve as keys into the map built from the services above, so each one
     * must belong to one of those services.
     */
    public final static UUID UUID_TEMPERATE_MEASUREMENT = UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT); //获取测量的温度
    public final static UUID UUID_MEASUREMENT_INTERVAL = UUID.fromString(GattAttributes.MEASUREMENT_INTERVAL); //测量间隔
    public final static UUID UUID_BATTERY_LEVEL = UUID.fromString(GattAttributes.BATTERY_LEVEL); //电池
    public final static UUID UUID_SOFTWARE_REVISION = UUID.fromString(GattAttributes.SOFTWARE_REVISION); //软件版本号
    public final static UUID UUID_HARDWARE_REVISION = UUID.fromString(GattAttributes.HARDWARE_REVISION); //硬件版本号
    public final static UUID UUID_SN = UUID.fromString(GattAttributes.SN); //SN
    public final static UUID UUID_CUSTOM_DATA = UUID.fromString(GattAttributes.CUSTOM_DATA); //自定义服务数据
    public final static UUID UUID_CUSTOM_REFRESH = UUID.fromString(GattAttributes.CUSTOM_REFRESH); //自定义服务刷新
    public final static UUID UUID_CURRENT_TIME = UUID.fromString(GattAttributes.CURRENT_TIME);
    public final static UUID UUID_TIME_UPDATE_CONTROL_POINT = UUID.fromString(GattAttributes.TIME_UPDATE_CONTROL_POINT);
    public final static UUID UUID_SAMPLE_DATA = UUID.fromString(GattAttributes.SAMPLE_DATA_UUID); //采样数据


    public static final int INTERVAL = 1; //数据统计间隔

}
