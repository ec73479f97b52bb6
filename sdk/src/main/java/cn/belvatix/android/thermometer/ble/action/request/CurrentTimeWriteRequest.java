/*
 * Writes the given time to the current time characteristic, encoded by
 * CurrentTimeServiceUtil.getDate together with a day of week.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.utils.CurrentTimeServiceUtil;

import java.util.Calendar;

public class CurrentTimeWriteRequest extends BleRequest {
    public CurrentTimeWriteRequest(int currentTime) {
        characteristicUUID = Constants.UUID_CURRENT_TIME;
        actionType = BleRequestActionType.WRITE;
        valueType = BleRequestValueType.BYTE;
        // The weekday comes from the phone's calendar at construction, not from currentTime.
        value = CurrentTimeServiceUtil.getDate(currentTime, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }
}
