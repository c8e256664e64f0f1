package com.brabeno.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息
 */
public class SIMUtil {

	private TelephonyManager telephonyManager;

	public SIMUtil(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码，取不到时返回""
	 */
	public String getNativePhoneNumber() {
		String number = null;
		try {
			if (telephonyManager != null) {
				number = telephonyManager.getLine1Number();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number == null ? "" : number;
	}
}
