/*
 * Device stand-in (test scope, not part of the SDK): the scale on DeviceStandIn, advertising the
 * name that BelvatixBleDeviceImpl scans for.
 * It serves the shared services (device information, battery, current time, reference time
 * update, custom) and the scale's service with its notifying measurement characteristic; UUIDs
 * and command bytes come from the SDK's Constants, GattAttributes and CustomServiceUtil.
 * GET_WEIGHT_BATTERY puts the battery level on the custom read characteristic; readings go out
 * only after START_GET_DATA, laid out as GrowpServiceUtil reads them.
 */
package cn.belvatix.android.thermometer.stubs.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;

import java.util.Arrays;
import java.util.Calendar;

public class ScaleStandIn extends DeviceStandIn {

    public static final String NAME = "BONGMI-WH";

    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic customRead;
    private final int battery;
    private boolean sending;

    public ScaleStandIn(Context context, String address, String firmware, String hardware, String serial,
                        int battery, int clock) {
        super(context, NAME, address);
        this.battery = battery;
        customRead = addCommonServices(firmware, hardware, serial, battery, clock);
        measurement = addCharacteristic(addService(Constants.UUID_GROWP_SERVICE), Constants.UUID_GROWP_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
    }

    /**
     * Sends a reading taken at timestamp (seconds): flags (bit 1 time stamp present), the weight
     * in hundredths of a kilogram, the date and time, three spare bytes, then the height in
     * tenths of a centimetre, each number low byte first. False when the phone has not enabled
     * the notification or sent START_GET_DATA.
     */
    public boolean sendReading(double weightKg, double heightCm, int timestamp) {
        int weight = (int) Math.round(weightKg * 100);
        int height = (int) Math.round(heightCm * 10);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        int year = calendar.get(Calendar.YEAR);
        return sending && push(measurement, new byte[]{
                0x02, (byte) weight, (byte) (weight >> 8),
                (byte) year, (byte) (year >> 8),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), 0, 0, 0,
                (byte) height, (byte) (height >> 8)});
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!Constants.UUID_CUSTOM_REFRESH_SETTING.equals(characteristic.getUuid())) {
            return;
        }
        if (Arrays.equals(value, CustomServiceUtil.GET_WEIGHT_BATTERY)) {
            customRead.setValue(new byte[]{(byte) battery});
        } else if (Arrays.equals(value, CustomServiceUtil.START_GET_DATA)) {
            sending = true;
        }
    }
}
