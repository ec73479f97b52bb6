/*
 * Works like BleAutoConnectService but supplies EarmoBleActionImpl, so BleActionManager runs that
 * device action set.
 */
package cn.belvatix.android.thermometer.ble;

import cn.belvatix.android.thermometer.ble.action.EarmoBleActionImpl;
import cn.belvatix.android.thermometer.ble.action.IBleAction;

public class EarmoBleService extends BleAutoConnectService{

    @Override
    protected IBleAction createBleAction() {
        return new EarmoBleActionImpl();
    }
}
