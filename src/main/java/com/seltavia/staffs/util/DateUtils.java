/*
 * Converts between Unix-second timestamps held as strings and date text, returning "" or 0 rather
 * than throwing on unreadable input.
 */
package com.seltavia.staffs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳（Unix 秒，字符串）与日期文字的互相转换
 */
public class DateUtils {

	/** 秒级时间戳按 pattern 格式化；为空或不是数字时返回 "" */
	public static String timeStamp2Date(String seconds, String pattern) {
		if (seconds == null || seconds.trim().length() == 0) {
			return "";
		}
		try {
			long time = Long.parseLong(seconds.trim());
			// Seconds times 1000 gives Date's milliseconds, e.g. 1700000000 becomes 1700000000000.
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time * 1000L));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/** "yyyy-MM-dd" 或 "yyyy-M-d" 转为秒级时间戳；无法解析时返回 0 */
	public static long getStringToDate(String date) {
		if (date == null) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// Strict parsing rejects impossible dates such as month 13 instead of rolling them over.
		format.setLenient(false);
		try {
			return format.parse(date.trim()).getTime() / 1000L;
		} catch (ParseException e) {
			return 0;
		}
	}
}
