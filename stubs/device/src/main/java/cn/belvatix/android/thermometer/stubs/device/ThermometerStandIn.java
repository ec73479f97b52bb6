/*
 * Device stand-in (test scope, not part of the SDK): the basal thermometer or the ear thermometer
 * on DeviceStandIn, advertising the names that BelvatixBleDeviceImpl scans for. It serves the
 * health thermometer (indicate-only temperature measurement, measurement interval), device
 * information, battery, current time, reference time update, custom and SUOTA services; UUIDs and
 * command bytes come from the SDK's Constants, GattAttributes and CustomServiceUtil. Readings are
 * sent as the health thermometer service defines them (flags, IEEE-11073 FLOAT, time stamp). In
 * debug mode (ENTER_DEBUG until QUIT_DEBUG) REFRESH_DEBUG_INFO puts DEBUG_INFO on the custom read
 * characteristic.
 */
package cn.belvatix.android.thermometer.stubs.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.ota.SuotaStandIn;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.VoiceServiceUtil;

import java.util.Arrays;
import java.util.Calendar;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

public class ThermometerStandIn extends DeviceStandIn {

    public static final String BASAL = "BONGMI";
    public static final String EAR = "BONGMI-ET";
    public static final byte[] DEBUG_INFO = new byte[]{0x0D, 0x42, 0x07, (byte) 0xE1};

    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic customRead;
    private byte unit;
    private byte voice = (byte) VoiceServiceUtil.VoiceLevel.MAX.getValue();
    private boolean debugging;
    private final SuotaStandIn suota = new SuotaStandIn();

    /**
     * @param clock the device's own clock, seconds since the epoch (phone time zone)
     */
    public ThermometerStandIn(Context context, String name, String address,
                              String firmware, String hardware, String serial, int battery, int clock) {
        super(context, name, address);
        BluetoothGattService health = addService(Constants.UUID_HEALTH_THERMOMETER_SERVICE);
        measurement = addCharacteristic(health, Constants.UUID_TEMPERATE_MEASUREMENT, PROPERTY_INDICATE, new byte[0]);
        addCharacteristic(health, Constants.UUID_MEASUREMENT_INTERVAL, PROPERTY_READ | PROPERTY_WRITE, new byte[]{0, 0});

        customRead = addCommonServices(firmware, hardware, serial, battery, clock);
        addCharacteristic(customRead.getService(), Constants.UUID_SAMPLE_DATA, PROPERTY_NOTIFY, new byte[0]);
        addService(suota.getService());
    }

    /**
     * Sends a reading taken at timestamp (seconds): flags (bit 0 Fahrenheit, bit 1 time stamp
     * present), the value as an IEEE-11073 FLOAT with exponent -2, then the date and time.
     * False when the phone has not enabled the indication.
     */
    public boolean sendTemperature(double value, boolean fahrenheit, int timestamp) {
        int mantissa = (int) Math.round(value * 100);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        int year = calendar.get(Calendar.YEAR);
        return push(measurement, new byte[]{
                (byte) ((fahrenheit ? 0x01 : 0) | 0x02),
                (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) -2,
                (byte) year, (byte) (year >> 8),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)});
    }

    public SuotaStandIn suota() {
        return suota;
    }

    /**
     * Settings commands change the device; a REFRESH_* command puts the setting asked for on the
     * custom read characteristic.
     */
    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (suota.onWrite(characteristic, value) || !Constants.UUID_CUSTOM_REFRESH_SETTING.equals(characteristic.getUuid())) {
            return;
        }
        if (Arrays.equals(value, CustomServiceUtil.SET_UNIT_C)) {
            unit = 0;
        } else if (Arrays.equals(value, CustomServiceUtil.SET_UNIT_F)) {
            unit = 1;
        } else if (Arrays.equals(value, CustomServiceUtil.VOICE_QUIET)) {
            voice = (byte) VoiceServiceUtil.VoiceLevel.MUTE.getValue();
        } else if (Arrays.equals(value, CustomServiceUtil.VOICE_LOW)) {
            voice = (byte) VoiceServiceUtil.VoiceLevel.MID.getValue();
        } else if (Arrays.equals(value, CustomServiceUtil.VOICE_HIGH)) {
            voice = (byte) VoiceServiceUtil.VoiceLevel.MAX.getValue();
        } else if (Arrays.equals(value, CustomServiceUtil.REFRESH_UNIT)) {
            customRead.setValue(new byte[]{unit});
        } else if (Arrays.equals(value, CustomServiceUtil.REFRESH_VOICE)) {
            customRead.setValue(new byte[]{voice});
        } else if (Arrays.equals(value, CustomServiceUtil.ENTER_DEBUG) || Arrays.equals(value, CustomServiceUtil.QUIT_DEBUG)) {
            debugging = Arrays.equals(value, CustomServiceUtil.ENTER_DEBUG);
        } else if (debugging && Arrays.equals(value, CustomServiceUtil.REFRESH_DEBUG_INFO)) {
            customRead.setValue(DEBUG_INFO);
        }
    }
}
