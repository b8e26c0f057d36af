package com.tl.easb.crtl;

import com.tl.easb.crtl.model.CostCtrl;
import com.tl.easb.crtl.safeCtrl.enc.GetEncryptionMachine;
import com.tl.easb.eventgather.Helper;

import java.util.List;

/**
 * The encryption machine's part in complex auto-control, over the machines of
 * encryption_ip_address.properties with their fail-over: ciphers an order's control command for
 * its meter (加密前置) and deciphers the meter's answer (解密前置). The order's MESS_AUTH_PARA is
 * the session key, its METER_ID the meter's ESAM.
 */
public class EncryptionMachineProcess {

	/** Task type of a remote control command. */
	private static final int TASK_CTRL = 3;
	private static final int KEY_STATE = 1;
	private static final int OPERATE_MODE = 3;
	/** Hex digits of the MAC that ends a meter's answer. */
	private static final int MAC_LENGTH = 8;

	/**
	 * The command's data (TYPE_CMD, a reserved byte, the valid-until TIME) ciphered: session id,
	 * attached data, cipher and MAC, or null when no machine ciphers it.
	 */
	public static List<String> encrypt(CostCtrl ctrl) {
		return GetEncryptionMachine.getInstance().getSessionData(ctrl.getMeterId(), ctrl.getMessAuthPara(),
				ctrl.getTypeCmd() + "00" + ctrl.getTime(), TASK_CTRL);
	}

	/** The meter's answer (cipher, then its MAC) in plain text, or null when its MAC does not hold. */
	public static String decrypt(CostCtrl ctrl, byte[] answer) {
		String hex = Helper.byteToHex(answer);
		int cut = hex.length() - MAC_LENGTH;
		if (cut < 0) {
			return null;
		}
		List<String> plain = GetEncryptionMachine.getInstance().getVerifyMeterData(KEY_STATE, OPERATE_MODE,
				ctrl.getMeterId(), ctrl.getMessAuthPara(), hex.substring(0, cut), hex.substring(cut));
		return plain == null ? null : plain.get(0);
	}
}
