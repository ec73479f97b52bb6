/*
 * Builds a one-byte write of opcode 0x05, with no payload, to the custom read characteristic; its
 * class comment marks it as ending user setup.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

/**
 * 设置用户完毕。
 */
public class UserCompleteRequest extends BleRequest {

	public UserCompleteRequest() {
		this.characteristicUUID = Constants.UUID_CUSTOM_READ;
		this.actionType = BleRequestActionType.WRITE;
		this.valueType = BleRequestValueType.BYTE;

		value = new byte[] {0x05};
		
		Logger.i("ble add user complete : " + ClsUtil.Bytes2HexString(value));
	}
	
}
