/*
 * Tests whether a string is null or only whitespace.
 */
package com.seltavia.staffs.util;

/**
 * 推送消息用到的小工具
 */
public class JPUSHUtil {

	/** null 或去掉首尾空白后为空 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
