/*
 * Looks up the Chinese short weekday label for a Calendar.DAY_OF_WEEK number with one switch.
 */
package tools;

import java.util.Calendar;

/**
 * Calendar labels.
 */
public class CalendarUtil {

	/**
	 * The Chinese week label for a Calendar.DAY_OF_WEEK value.
	 */
	public static String getChinaDayofWeek(int dayOfWeek) {
		// Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7, so any other value, such as 0
		// or 8, falls to the default and gives "".
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			return "周日";
		case Calendar.MONDAY:
			return "周一";
		case Calendar.TUESDAY:
			return "周二";
		case Calendar.WEDNESDAY:
			return "周三";
		case Calendar.THURSDAY:
			return "周四";
		case Calendar.FRIDAY:
			return "周五";
		case Calendar.SATURDAY:
			return "周六";
		default:
			return "";
		}
	}
}
