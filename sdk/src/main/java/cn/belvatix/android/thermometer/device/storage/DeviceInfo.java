package cn.belvatix.android.thermometer.device.storage;

/**
 * The connected device as the SDK reports it to the app: its address, battery level, firmware
 * version and the unit the app shows.
 */
public class DeviceInfo {
    private String address;
    private int battery;
    private String version;
    private boolean centigrade;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isCentigrade() {
        return centigrade;
    }

    public void setCentigrade(boolean centigrade) {
        this.centigrade = centigrade;
    }

    @Override
    public String toString() {
        return "DeviceInfo{address='" + address + "', battery=" + battery + ", version='" + version
                + "', centigrade=" + centigrade + "}";
    }
}
