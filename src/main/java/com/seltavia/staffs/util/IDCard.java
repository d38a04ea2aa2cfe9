/*
 * Checks an 18-character ID number: 17 digits weighted and summed, an eight-digit birth date
 * starting at index 6, and a final check character looked up from the sum.
 */
package com.seltavia.staffs.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 18 位居民身份证号码校验：17 位数字加校验位（数字或 X），出生日期有效，
 * 校验位符合 ISO 7064 MOD 11-2
 */
public class IDCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	public boolean verify(String idcardno) {
		if (idcardno == null || idcardno.length() != 18) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = idcardno.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			sum += (c - '0') * WEIGHTS[i];
		}
		// Digits are checked first, so the substring given to isBirthday holds only digits.
		if (!isBirthday(idcardno.substring(6, 14))) {
			return false;
		}
		char last = Character.toUpperCase(idcardno.charAt(17));
		// The sum modulo 11 picks the expected character: a sum of 123 leaves 2, which selects
		// 'X'; upper-casing also accepts 'x'.
		return last == CHECK_CODES.charAt(sum % 11);
	}

	/** yyyyMMdd 是真实日期，不早于 1900 年，不晚于今天 */
	private boolean isBirthday(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		// Non-lenient parsing returns null for impossible values such as month 13.
		if (date == null || position.getIndex() != text.length()) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) >= 1900 && !date.after(new Date());
	}
}
