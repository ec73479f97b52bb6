/*
 * Builds a byte write for the custom data characteristic: opcode 0x03, the user id, the name
 * length in one byte, then the name bytes.
 */
package cn.belvatix.android.thermometer.ble.action.request;

import cn.belvatix.android.thermometer.ble.Constants;
import cn.belvatix.android.thermometer.ble.model.User;

import com.basic.util.ClsUtil;
import com.orhanobut.logger.Logger;

/**
 * 设置用户。
 */
public class UserAddRequest extends BleRequest {
	
	public UserAddRequest(User user) {
		this.characteristicUUID = Constants.UUID_CUSTOM_DATA;
		this.actionType = BleRequestActionType.WRITE;
		this.valueType = BleRequestValueType.BYTE;

		byte[] nameBytes = ClsUtil.HexString2Bytes(ClsUtil.convertStringToHex(user.getName()));
		// The name goes through a hex string into bytes; for example, a 5-byte name gives an
		// 8-byte value of 03, id, 05, then the name.
		value = new byte[3 + nameBytes.length];
		// 0x03 : setUser
		value[0] = 0x03;
		// id
		value[1] = user.getId();
		// 用户名称长度
		value[2] = (byte)nameBytes.length;
		// 用户名称
		System.arraycopy(nameBytes, 0, value, 3, nameBytes.length);
		
		Logger.i("ble add user : " + ClsUtil.Bytes2HexString(value));
	}

}
