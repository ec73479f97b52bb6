package cn.belvatix.android.thermometer.ble.model;

/**
 * A thermometer alarm: day-of-week mask, hour and minute, sent as three bytes in that order
 * (the last three bytes of the alarm-time packet that AlarmTimeServiceUtil reads).
 */
public class AlarmTimeModel {

    private int week;
    private int hour;
    private int minute;

    public AlarmTimeModel(int week, int hour, int minute) {
        this.week = week;
        this.hour = hour;
        this.minute = minute;
    }

    public byte[] generateAlarm() {
        // Each cast keeps the low 8 bits: hour 23 becomes 0x17, and 256 would wrap to 0.
        return new byte[]{(byte) week, (byte) hour, (byte) minute};
    }
}
