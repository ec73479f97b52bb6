/*
 * Device stand-in (test scope, not part of the SDK): a Bluetooth LE peripheral played through
 * Robolectric's Bluetooth shadows. It advertises its name, serves its GATT services once the
 * phone calls connectGatt, answers reads with the values its characteristics hold, records every
 * characteristic write and CCCD write, and pushes notifications and indications through the GATT
 * callback. Subclasses build the services of one kind of device (ThermometerStandIn, ScaleStandIn)
 * on the services both kinds share (addCommonServices); the SUOTA service comes prebuilt
 * (ota.SuotaStandIn).
 */
package cn.belvatix.android.thermometer.stubs.device;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CurrentTimeServiceUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class DeviceStandIn {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final Map<UUID, byte[]> cccds = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    protected DeviceStandIn(Context context, String name, String address) {
        this.name = name;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Sends one advertisement (flags and complete local name) to the scans running now, and
     * leaves it with the scanner for scans that start later. The shadow replays stored results
     * only through a non-empty filter list, while the platform treats an empty one as "all", so
     * running scans get it directly.
     */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        // Every advertisement reports a fixed RSSI of -60 dBm, where a real device's signal
        // strength varies from one advertisement to the next.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty())) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * The values the phone wrote to a characteristic, oldest first.
     */
    public List<byte[]> writes(UUID characteristic) {
        List<byte[]> list = writes.get(characteristic);
        return list == null ? new ArrayList<byte[]>() : list;
    }

    /**
     * The last value the phone wrote to the characteristic's CCCD in this connection, or null.
     */
    public byte[] cccd(UUID characteristic) {
        return cccds.get(characteristic);
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected void addService(BluetoothGattService service) {
        services.add(service);
    }

    /**
     * Device information, battery, current time, reference time update and the custom service
     * (read, refresh setting); returns the custom read characteristic.
     *
     * @param clock the device's own clock, seconds since the epoch (phone time zone)
     */
    protected BluetoothGattCharacteristic addCommonServices(String firmware, String hardware, String serial, int battery, int clock) {
        BluetoothGattService info = addService(Constants.UUID_DEVICE_INFORMATION_SERVICE);
        addCharacteristic(info, Constants.UUID_SOFTWARE_REVISION, PROPERTY_READ, firmware.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(info, Constants.UUID_HARDWARE_REVISION, PROPERTY_READ, hardware.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(info, Constants.UUID_SN, PROPERTY_READ, serial.getBytes(StandardCharsets.UTF_8));

        addCharacteristic(addService(Constants.UUID_BATTERY_SERVICE), Constants.UUID_BATTERY_LEVEL,
                PROPERTY_READ | PROPERTY_NOTIFY, new byte[]{(byte) battery});
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(clock * 1000L);
        addCharacteristic(addService(Constants.UUID_CURRENT_TIME_SERVICE), Constants.UUID_CURRENT_TIME,
                PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY,
                CurrentTimeServiceUtil.getDate(clock, calendar.get(Calendar.DAY_OF_WEEK)));
        addCharacteristic(addService(Constants.UUID_REFERENCE_TIME_UPDATE_SERVICE), Constants.UUID_TIME_UPDATE_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[]{0});

        BluetoothGattService custom = addService(Constants.UUID_CUSTOM_SERVICE);
        addCharacteristic(custom, Constants.UUID_CUSTOM_REFRESH_SETTING, PROPERTY_WRITE, new byte[]{0});
        return addCharacteristic(custom, Constants.UUID_CUSTOM_READ, PROPERTY_READ | PROPERTY_WRITE, new byte[]{0});
    }

    /**
     * Adds a characteristic holding value; one that notifies or indicates gets a CCCD.
     */
    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Called after the phone wrote value to a characteristic, before the phone hears the ack.
     */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /**
     * Sends value as a notification or indication, as the characteristic offers and the phone
     * enabled it; false (nothing sent) when the phone has not enabled it.
     */
    protected boolean push(BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] cccd = cccds.get(characteristic.getUuid());
        int properties = characteristic.getProperties();
        boolean enabled = cccd != null
                && ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
        if (!enabled || phone == null) {
            return false;
        }
        characteristic.setValue(value);
        // The phone hears the value inside this call, on the caller's thread, where a real link
        // delivers it later from the Bluetooth stack. No confirmation ever comes back for an
        // indication, unlike a real link, where the phone confirms each one.
        phone.onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        cccds.clear();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CCCD) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        // The link comes up after connectGatt has returned, as with a real device.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Sits between the GATT shadow and the phone's callback: records writes, lets the device
     * react, then passes every event on. The shadow answers reads and writes inside the phone's
     * call; the link posts those answers to the main looper, so that they come after the call
     * has returned, as with a real device.
     */
    private class Link extends BluetoothGattCallback {
        private final Handler answers = new Handler(Looper.getMainLooper());

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            answers.post(() -> phone.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            writes.computeIfAbsent(characteristic.getUuid(), k -> new ArrayList<>()).add(value);
            onWrite(characteristic, value);
            answers.post(() -> phone.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                cccds.put(descriptor.getCharacteristic().getUuid(), descriptor.getValue().clone());
            }
            answers.post(() -> phone.onDescriptorWrite(g, descriptor, status));
        }
    }
}
