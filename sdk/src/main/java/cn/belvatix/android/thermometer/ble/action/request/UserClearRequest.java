package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

/**
 * 清除当前所有用户信息。
 */
public class UserClearRequest extends BleRequest {

	public UserClearRequest() {
		this.characteristicUUID = Constants.UUID_CUSTOM_READ;
		this.actionType = BleRequestActionType.WRITE;
		this.valueType = BleRequestValueType.BYTE;

		// Single-byte opcode 0x04 with no payload; it shares the custom read characteristic with
		// setUser (0x03).
		value = new byte[] {0x04};
		
		Logger.i("ble clear user : " + ClsUtil.Bytes2HexString(value));
	}

}
