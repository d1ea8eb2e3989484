/*
 * Stateless static helpers for blank and number checks, MD5 hex digests, decimal and percent
 * formatting, and date and period strings. Period keys join a type letter, the year and a
 * zero-padded month and day, e.g. "M202403" or "D20240305"; nextPeriod and previousMonth step such
 * values. Many parsers return a fallback such as 0, "", "0" or the current time instead of
 * throwing.
 */
package com.xu.ydjyapp.util;

import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CommonUtils {


	/**
	 * Null, "" and whitespace-only strings such as "  " all count as blank.
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		if ("".equals(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * A string counts when it is an int or a dotted decimal, so "1e5" is false: it parses as a
	 * double but has no dot and is not an int.
	 */
	public static boolean isNumeric(String str) {
		return isInteger(str) || isDecimal(str);
	}

	/**
	 * True only when parseInt accepts the whole string: "12" is true, while "12.0" and values
	 * beyond int range are false.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Needs both a successful double parse and a dot: "3.5" is true, while "3" and "abc" are
	 * false.
	 */
	public static boolean isDecimal(String str) {
		try {
			Double.parseDouble(str);
			if (str.contains(".")) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}

	/**
	 * If decoding throws, the exception message is returned in place of the text.
	 */
	public static String bytesToUtf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Blank input gives "". Otherwise each digest byte is masked to 0–255 and padded to two
	 * lowercase hex digits, e.g. 0x0a becomes "0a", for 32 characters in all.
	 */
	public static String md5(String text) {
		if (CommonUtils.isBlank(text)) {
			return "";
		}
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			digest = md5.digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		String hash = "";
		for (byte a : digest) {
			int i = (a & 0xff);
			String hex = Integer.toHexString(i);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			hash = hash + hex;
		}
		return hash;
	}

	/**
	 * Builds a new list in reverse order and leaves the source untouched: [a, b, c] gives [c, b,
	 * a].
	 */
	public static List<String> reverseList(List<String> sourceList) {
		List<String> listBack = new ArrayList<String>();
		for (int i = 0; i < sourceList.size(); i++) {
			listBack.add(sourceList.get(sourceList.size() - i - 1));
		}
		return listBack;
	}

	/**
	 * Feeds the file to MD5 in 1 KB chunks and returns uppercase hex through bytesToHex; any
	 * exception, including a missing file, gives null.
	 */
	public static String fileMd5(String filePath) {

		byte[] buffer = new byte[1024];

		int len;

		try {

			InputStream inputStream = new FileInputStream(filePath);

			// 使用jdk自带的MD5加密

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			while ((len = inputStream.read(buffer)) > 0)

				// 该对象通过使用 update() 方法处理数据

				messageDigest.update(buffer, 0, len);

			// 执行md5.digest()方法

			inputStream.close();

			return bytesToHex(messageDigest.digest());

		} catch (Exception e) {

			System.out.println("error");

			return null;

		}

	}

	/**
	 * Emits two uppercase hex characters per byte, high nibble first, so a 16-byte digest gives 32
	 * characters.
	 */
	public static String bytesToHex(byte[] bytes) {

		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};     //用来将字节转换成 16 进制表示的字符

		char[] resultCharArray = new char[bytes.length * 2];    //每个字节用 16 进制表示的话，使用两个字符

		int index = 0;

		for (int i = 0; i < bytes.length; i++) {   //遍历字节数组，通过位运算转换成字符放到字符数组中去

			// Masking before the shift keeps negative bytes in range: (byte)0xAF gives 0xA0, then
			// 10, which is 'A'.
			resultCharArray[index++] = hexDigits[(bytes[i] & 0xf0) >>> 4];
			resultCharArray[index++] = hexDigits[bytes[i] & 0xf];

		}

		return new String(resultCharArray);   //字符数组组合成字符串返回

	}

	/**
	 * 1–9 gains a leading zero, 10–12 stays as is, and anything else gives "00".
	 */
	public static String padMonth(int month) {
		if (month > 0 && month < 10) {
			return "0" + String.valueOf(month);
		} else if (month > 9 && month < 13) {
			return String.valueOf(month);
		}
		return "00";
	}

	/**
	 * Same rule as padMonth with 31 as the upper bound: 5 gives "05", 0 or 32 gives "00".
	 */
	public static String padDay(int day) {
		if (day > 0 && day < 10) {
			return "0" + String.valueOf(day);
		} else if (day > 9 && day < 32) {
			return String.valueOf(day);
		}
		return "00";
	}

	public static String toMonthKey(int year, int month) {
		return String.format("M%d%s", year, padMonth(month));
	}

	public static String toDayKey(int year, int month, int day) {
		return String.format("D%d%s%s", year, padMonth(month), padDay(day));
	}

	/**
	 * "year" gives "Y2024", "month" gives "M202403" and "day" gives "D20240305"; any other type
	 * gives "".
	 */
	public static String toPeriodKey(String type, int year, int month, int day) {
		String key = "";
		if (type.equals("year")) {
			key = String.format("Y%d", year);
		} else if (type.equals("month")) {
			key = String.format("M%d%s", year, padMonth(month));
		} else if (type.equals("day")) {
			key = String.format("D%d%s%s", year, padMonth(month), padDay(day));
		}
		return key;
	}

	/**
	 * Reads the year from characters 1–4 and the month from 5–6, after the type letter. The result
	 * drops the letter: "M202412" gives "202501" and "Y2024" gives "2025". Type "day" returns "".
	 */
	public static String nextPeriod(String type, String current) {
		int year = Integer.parseInt(current.substring(1, 5));
		// A year key ("Y2024") has no month: taking it as December moves on to the next year.
		int month = type.equals("year") ? 12 : Integer.parseInt(current.substring(5, 7));
		String next = "";
		if (month >= 12) {
			year += 1;
			month = 1;
		} else {
			month += 1;
		}
		if (type.equals("year")) {
			next = String.format("%d", year);
		} else if (type.equals("month")) {
			next = String.format("%d%s", year, padMonth(month));
		}
		return next;
	}

	/**
	 * Expects "yyyyMM" with no letter: "202401" gives "202312" and "202405" gives "202404".
	 */
	public static String previousMonth(String yearMonth) {
		int year = Integer.parseInt(yearMonth.substring(0, 4));
		int month = Integer.parseInt(yearMonth.substring(4));
		if (month <= 1) {
			year -= 1;
			month = 12;
		} else {
			month -= 1;
		}
		return String.format("%d%s", year, padMonth(month));
	}
	//	获取保留1位小数
	//	21.0 转化为 21
	//	其他 转化为 21.5
	public static String formatFloat(String value) {
		// Input that does not parse becomes 0 through parseFloatSafe and yields "0"; otherwise at
		// most one decimal is kept, e.g. 3.14 gives "3.1".
		if (isBlank(value)) {
			return "";
		}
		Float x = parseFloatSafe(value);
		if (x != 0) {
			DecimalFormat decimalFormat = new DecimalFormat("###.#");
			return decimalFormat.format(x);
		}
		return "0";
	}

	/**
	 * Keeps index + 1 characters: ("abcdef", 2) gives "abc", while strings no longer than index
	 * come back whole.
	 */
	public  static String truncate(String value, int index) {
		if (isBlank(value)) {
			return "";
		}
		if (value.length() <= index) {
			return value;
		} else {
			return value.substring(0, index + 1);
		}
	}

	public static Float parseFloatSafe(String str) {
		Float value;
		try {
			value = Float.parseFloat(str);
		} catch (NumberFormatException e) {
			value = 0f;
		}
		return value;
	}

	/**
	 * A parse failure leaves f at 0 and gives "0.00"; the result always has two decimals, e.g.
	 * ("5", 2) gives "2.50".
	 */
	public static String divideToString(String value, int n) {
		float f = 0;
		try {
			f = Float.parseFloat(value) / n;
		} catch (NumberFormatException e) {

		}
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
		return df.format(f);
	}

	public static String divideFormat(double v, int n) {
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
		return df.format(v / n);
	}

	/**
	 * Years from 2016 through the current year inclusive, ascending, as strings.
	 */
	public static List<String> getYearList() {
		Calendar now = Calendar.getInstance();
		List<String> years = new ArrayList<>();
		for (int i = 0; i < (now.get(Calendar.YEAR) - 2016 + 1); i++) {
			years.add(String.valueOf(2016 + i));
		}
		return years;
	}

	/**
	 * Parses yyyy-MM-dd and returns 1, -1 or 0; a parse failure also returns 0, the same as equal
	 * dates.
	 */
	public static int compareDates(String sDay, String eDay) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dayStart;
		Date dayEnd;
		try {
			dayStart = sdf.parse(sDay);
			dayEnd = sdf.parse(eDay);
			if (dayStart.getTime() > dayEnd.getTime()) {
				return 1;
			} else if (dayStart.getTime() < dayEnd.getTime()) {
				return -1;
			}
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * A value of 0 gives "--"; otherwise at most one decimal is kept, e.g. 1 of 3 gives "33.3%".
	 */
	public static String formatPercent(Float value, Float total) {
		if (value != 0) {
			DecimalFormat decimalFormat = new DecimalFormat("###.#");
			String num = decimalFormat.format((value / total) * 100);
			return num + "%";
		}
		return "--";
	}

	/**
	 * "20240305" gives "2024-03-05"; inserting at 6 first keeps offset 4 valid for the second
	 * dash.
	 */
	public static String formatDateDashes(String value) {
		if (isBlank(value) || value.length() < 8) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value);
		sb.insert(6, "-");
		sb.insert(4, "-");
		return sb.toString();
	}

	/**
	 * Leaves out the parts the end shares with the start: the same month gives "2024年3月5日－9日".
	 */
	public static String formatDateRange(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
		if (startYear == endYear) {
			if (startMonth == endMonth) {
				if (startDay == endDay) {
					return String.format("%d年%d月%d日", startYear, startMonth, startDay);
				} else {
					return String.format("%d年%d月%d日－%d日", startYear, startMonth, startDay, endDay);
				}
			} else {
				return String.format("%d年%d月%d日－%d月%d日", startYear, startMonth, startDay, endMonth, endDay);
			}
		} else {
			return String.format("%d年%d月%d日－%d年%d月%d日", startYear, startMonth, startDay, endYear, endMonth, endDay);
		}
	}

	public static String formatMonthRange(int startYear, int startMonth, int endYear, int endMonth) {
		if (startYear == endYear) {
			if (startMonth == endMonth) {
				return String.format("%d年%d月", startYear, startMonth);
			} else {
				return String.format("%d年%d月－%d月", startYear, startMonth, endMonth);
			}
		} else {
			return String.format("%d年%d月－%d年%d月", startYear, startMonth, endYear, endMonth);
		}
	}

	/**
	 * Treats value as epoch milliseconds; text that is not a number gives "".
	 */
	public static String formatTimestamp(String value, String format) {
		long ts;
		try {
			ts = Long.parseLong(value);
		} catch (NumberFormatException e) {
			return "";
		}
		Date date = new Date();
		date.setTime(ts);
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	/**
	 * Formats and re-parses, so the result keeps only the fields the pattern holds; if formatting
	 * gives "", parsing fails and the current time is returned.
	 */
	public static Date parseTimestamp(String str, String format) {

		String value = formatTimestamp(str, format);
		return parseDateWithPattern(value, format);
	}

	/**
	 * Calendar carries over months and years: ("2024-01-31", 1) gives "2024-02-01", and a negative
	 * value goes back. A parse failure gives "".
	 */
	public static String addDays(String day, int value) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(day)); //设置初始时间
			c.add(Calendar.DATE, value);   //向后推 value 天
			Date newDate = c.getTime();
			return sdf.format(newDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the current time when day cannot be parsed.
	 */
	public static Date parseDate(String day) {
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			now = sdf.parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return now;
	}

	public static Date parseDateWithPattern(String day, String pattern) {
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			now = sdf.parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return now;
	}

	/**
	 * Returns valueKey from the first item whose key value starts with prefix; if none matches,
	 * the passed value is returned as the default.
	 */
	public static String findJsonValue (List<JSONObject> list,String key,String prefix,String valueKey,String value) {
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			JSONObject item = (JSONObject) iterator.next();
			if (item.getString(key).startsWith(prefix)) {
				value = item.getString(valueKey);
				break;
			}
		}
		return value;
	}

	/**
	 * Math.round rounds halves up: ("5", 2) gives 2.5, then 3. Blank, "0" or text that does not
	 * parse gives 0.
	 */
	public static Integer divideRounded(String value, int n) {
		float f = 0;
		if (isBlank(value) || value.equals("0")) {
			return 0;
		}
		try {
			f = Float.parseFloat(value) / n;
		} catch (NumberFormatException e) {
			return 0;
		}
		return Math.round(f);
	}

	/**
	 * BigDecimal of the double quotient is rounded HALF_UP to scale places: ("10", 3, 2) gives
	 * 3.33.
	 */
	public static double divideScaled(String value, int n, int scale) {
		double d;
		if (isBlank(value) || value.equals("0")) {
			return 0;
		}
		try {
			d = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
		return new BigDecimal(d / n).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Scale 1–6 gives that many fixed decimals; any other scale, including 0, gives a whole
	 * number. ("3.14159", 2) gives "3.14".
	 */
	public static String formatDecimal(String value, int scale) {
		double d;
		if (isBlank(value) || value.equals("0")) {
			return "0";
		}
		try {
			d = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return "0";
		}
		DecimalFormat df;
		switch (scale) {
			case 1:
				df = new DecimalFormat("0.0");
				break;
			case 2:
				df = new DecimalFormat("0.00");
				break;
			case 3:
				df = new DecimalFormat("0.000");
				break;
			case 4:
				df = new DecimalFormat("0.0000");
				break;
			case 5:
				df = new DecimalFormat("0.00000");
				break;
			case 6:
				df = new DecimalFormat("0.000000");
				break;
			default:
				df = new DecimalFormat("0");
				break;
		}
		return df.format(d);
	}

	/**
	 * Multiplies by 100 before formatting: ("0.1234", 1) gives 12.34, then "12.3".
	 */
	public static String formatPercentDecimal(String value, int scale) {
		double d;
		if (isBlank(value) || value.equals("0")) {
			return "0";
		}
		try {
			d = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return "0";
		}
		d = d * 100;
		return formatDecimal(String.valueOf(d), scale);
	}

}
