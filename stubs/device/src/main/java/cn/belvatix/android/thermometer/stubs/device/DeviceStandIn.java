/*
 * Device stand-in (test scope, not part of the SDK): a Bluetooth LE peripheral played through
 * Robolectric's Bluetooth shadows. It advertises its name, serves its GATT services once the
 * phone calls connectGatt, answers reads with the values its characteristics hold, records every
 * characteristic write and CCCD write, and pushes notifications and indications through the GATT
 * callback. Subclasses build the services of one kind of device (ThermometerStandIn); a scale or
 * the SUOTA service plug in the same way.
 */
package cn.belvatix.android.thermometer.stubs.device;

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

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
     * react, then passes every event on.
     */
    private class Link extends BluetoothGattCallback {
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
            phone.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            writes.computeIfAbsent(characteristic.getUuid(), k -> new ArrayList<>()).add(value);
            onWrite(characteristic, value);
            phone.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                cccds.put(descriptor.getCharacteristic().getUuid(), descriptor.getValue().clone());
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }
    }
}
