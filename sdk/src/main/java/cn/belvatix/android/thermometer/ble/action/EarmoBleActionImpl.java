/*
 * Builds the request lists for the Earmo thermometer, each request tagged DeviceType.SMARTTHERMO.
 * initConnect chains firmware, hardware and serial reads, the inherited time-update requests, a
 * battery read, unit and voice setup, and the inherited start-measure requests. It appends the two
 * debug-info requests only when DeviceInformationServiceUtil allows them for this context. The
 * manager takes requests from the head of its queue, so the order of each list is the order in
 * which the requests are sent.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.action.request.BatteryRequest;
import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.action.request.EarmoDebugInfoRequest;
import cn.belvatix.android.thermometer.ble.action.request.HardwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshDebugInfoRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshUnitRequest;
import cn.belvatix.android.thermometer.ble.action.request.RefreshVoiceRequest;
import cn.belvatix.android.thermometer.ble.action.request.SNRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.SoftwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.UnitWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.VoiceReadRequest;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.UnitServiceUtil;
import cn.belvatix.be.model.DeviceType;
import cn.belvatix.be.unit.TemperatureUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过耳窝体温枪接口实现具体的蓝牙请求队列
 */

public class EarmoBleActionImpl extends BleActionImpl implements IBleAction {

    /**
     * 蓝牙连接后，获取设备信息，体温采集模式设置，单位设置
     *
     * @param switchData
     * @return
     */
    @Override
    public List<BleRequest> initConnect(Context context, boolean switchData) {
        List<BleRequest> bleRequestList = new ArrayList<>();

        bleRequestList.add(new SoftwareRevisionRequest(DeviceType.SMARTTHERMO));
        bleRequestList.add(new HardwareRevisionRequest(DeviceType.SMARTTHERMO));
        bleRequestList.add(new SNRevisionRequest(DeviceType.SMARTTHERMO));
        bleRequestList.addAll(addUpdateTime());
        bleRequestList.add(new BatteryRequest(DeviceType.SMARTTHERMO));
        bleRequestList.addAll(addUnitAction(context));

        // Measuring starts only after the unit and voice requests in this sequence; switchData is
        // passed through unchanged to the inherited builder.
        bleRequestList.addAll(addStartMeasureAction(switchData));
        // 耳窝的debug信息的获取
        if (DeviceInformationServiceUtil.canEarmoGetDebugInfo(context)) {
            bleRequestList.add(new RefreshDebugInfoRequest());
            bleRequestList.add(new EarmoDebugInfoRequest());
        }
        return bleRequestList;
    }

    @Override
    public List<BleRequest> getBatteryLevel() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // A single battery read, for a refresh outside the init sequence.
        bleRequestList.add(new BatteryRequest(DeviceType.SMARTTHERMO));
        return bleRequestList;
    }

    /**
     * Reads the unit, writes the stored preference, then refreshes and reads the voice setting.
     * Only a stored value equal to TemperatureUnit.FAHRENHEIT's value selects SET_UNIT_F; any
     * other value writes SET_UNIT_C.
     */
    private List<BleRequest> addUnitAction(Context context) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new RefreshUnitRequest());
        if (UnitServiceUtil.getData(context) == TemperatureUnit.FAHRENHEIT.getValue()) {
            bleRequestList.add(new UnitWriteRequest(CustomServiceUtil.SET_UNIT_F));
        } else {
            bleRequestList.add(new UnitWriteRequest(CustomServiceUtil.SET_UNIT_C));
        }
        bleRequestList.add(new RefreshVoiceRequest());
        bleRequestList.add(new VoiceReadRequest(DeviceType.SMARTTHERMO));
        return bleRequestList;
    }
}
