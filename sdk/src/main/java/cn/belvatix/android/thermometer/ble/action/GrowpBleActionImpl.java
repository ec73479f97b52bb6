/*
 * Builds the request lists for the Growp scale, each tagged DeviceType.GROWP. initConnect follows
 * the thermometer's order of revisions, time, battery, units and start-measure, with no debug
 * step. Its unit part uses Growp-specific write requests and also fetches the scale's battery and
 * sends the data-upload command. setUnit is overridden so that unit changes made at run time go
 * out as GrowpUnitWriteRequest.
 */
package cn.belvatix.android.thermometer.ble.action;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.action.request.BatteryRequest;
import cn.belvatix.android.thermometer.ble.action.request.BleRequest;
import cn.belvatix.android.thermometer.ble.action.request.GrowpBatteryReadRequest;
import cn.belvatix.android.thermometer.ble.action.request.GrowpRefreshUnitRequest;
import cn.belvatix.android.thermometer.ble.action.request.GrowpUnitWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.GrowpWriteRequest;
import cn.belvatix.android.thermometer.ble.action.request.HardwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.SNRevisionRequest;
import cn.belvatix.android.thermometer.ble.action.request.SoftwareRevisionRequest;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.GrowpUnitServiceUtil;
import cn.belvatix.be.model.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * 宝宝秤蓝牙请求队列
 */

public class GrowpBleActionImpl extends BleActionImpl implements IBleAction {

    /**
     * 体脂秤蓝牙连接后，及一些附加功能的请求
     *
     * @param switchData
     * @return
     */
    @Override
    public List<BleRequest> initConnect(Context context, boolean switchData) {
        List<BleRequest> bleRequestList = new ArrayList<>();

        bleRequestList.add(new SoftwareRevisionRequest(DeviceType.GROWP));
        bleRequestList.add(new HardwareRevisionRequest(DeviceType.GROWP));
        bleRequestList.add(new SNRevisionRequest(DeviceType.GROWP));

        bleRequestList.addAll(addUpdateTime());  //同步时钟
        bleRequestList.add(new BatteryRequest(DeviceType.GROWP));
        bleRequestList.addAll(addUnitAction(context));
        // switchData reaches only the inherited start-measure requests; the unit list before it
        // already ends with the upload command.
        bleRequestList.addAll(addStartMeasureAction(switchData));

        return bleRequestList;
    }

    @Override
    public List<BleRequest> getBatteryLevel() {
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new BatteryRequest(DeviceType.GROWP));
        return bleRequestList;
    }

    /**
     * Weight and height units are written independently from the stored preferences. A stored
     * value that matches none of the listed enum values adds no write for that dimension, so the
     * list can hold zero, one or two unit writes.
     */
    private List<BleRequest> addUnitAction(Context context) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        bleRequestList.add(new GrowpRefreshUnitRequest());   /*获取单位*/

        if (GrowpUnitServiceUtil.getWeightUnit(context) == GrowpUnitServiceUtil.Weight.KILOGRAM.getValue()) {
            bleRequestList.add(new GrowpUnitWriteRequest(CustomServiceUtil.SET_UNIT_KG));
        } else if (GrowpUnitServiceUtil.getWeightUnit(context) == GrowpUnitServiceUtil.Weight.POUND.getValue()) {  //lb
            bleRequestList.add(new GrowpUnitWriteRequest(CustomServiceUtil.SET_UNIT_LBS));
        } else if (GrowpUnitServiceUtil.getWeightUnit(context) == GrowpUnitServiceUtil.Weight.JIN.getValue()) {
            bleRequestList.add(new GrowpUnitWriteRequest(CustomServiceUtil.SET_UNIT_JIN));
        }

        if (GrowpUnitServiceUtil.getHeightUnit(context) == GrowpUnitServiceUtil.Height.CM.getValue()) {  //cm
            bleRequestList.add(new GrowpUnitWriteRequest(CustomServiceUtil.SET_UNIT_CM));
        } else if (GrowpUnitServiceUtil.getHeightUnit(context) == GrowpUnitServiceUtil.Height.INCH.getValue()) {
            bleRequestList.add(new GrowpUnitWriteRequest(CustomServiceUtil.SET_UNIT_IN));
        }

        // The GET_WEIGHT_BATTERY command is queued directly before GrowpBatteryReadRequest, so the
        // read is sent right after the command.
        bleRequestList.add(new GrowpWriteRequest(CustomServiceUtil.GET_WEIGHT_BATTERY));
        bleRequestList.add(new GrowpBatteryReadRequest());

        bleRequestList.add(new GrowpWriteRequest(CustomServiceUtil.START_GET_DATA));    // 主动上传体重数据指令

        return bleRequestList;
    }

    @Override
    public List<BleRequest> setUnit(byte[] unit) {
        List<BleRequest> bleRequestList = new ArrayList<>();
        // Passes the caller's bytes unchanged to one Growp unit write, which the manager appends
        // to its queue.
        bleRequestList.add(new GrowpUnitWriteRequest(unit));
        return bleRequestList;
    }
}
