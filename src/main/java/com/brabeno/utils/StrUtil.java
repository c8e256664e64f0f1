/*
 * String helpers: byte counts as readable sizes in 1024-based units, a check for ASCII digits, and
 * MD5 hex digests.
 */
package com.brabeno.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StrUtil {

	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	/**
	 * 文件大小描述，如 512B、12.5KB、3.25MB
	 */
	public static String getSizeDesc(long size) {
		// Locale.US symbols keep '.' as the decimal point whatever the device locale, and "#.##"
		// keeps at most two decimals and drops trailing zeros.
		DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		if (size < KB) {
			return size + "B";
		} else if (size < MB) {
			return df.format((double) size / KB) + "KB";
		} else if (size < GB) {
			return df.format((double) size / MB) + "MB";
		} else {
			return df.format((double) size / GB) + "GB";
		}
	}

	/**
	 * 是否全是数字（至少一位）
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Only ASCII '0' to '9' count; signs, points and digits from other scripts return
			// false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String getEncoderByMd5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(str.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255, and one-digit values get a leading
				// zero, so each byte gives two characters and a digest gives 32.
				String hex = Integer.toHexString(b & 0xff);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
