/*
 * Formats the current time and epoch values in a fixed GMT+8 zone, parses date strings back to
 * epoch seconds, and builds a relative elapsed-time label. getTimeElapse parses its input through
 * date2TimeStamp, subtracts from the current time, and uses seconds since midnight from
 * getCalendarValue to separate same-day hours from yesterday, falling back to a month-day or full
 * date.
 */
package wwk.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {
    public static String DateFormatMMddHHmm = "MM-dd HH:mm";
    public static String DateFormatyyyyMMdd = "yyyy-MM-dd";
    public static String DateFormatyyyyMMddHHmmss = DateFormatyyyyMMdd + " HH:mm:ss";

    public static int getThisYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return calendar.get(Calendar.YEAR);
    }

    public static String getToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1 /*zero base*/;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // %4d pads the year with spaces, not zeros; month and day are zero-padded to two digits.
        return String.format("%4d-%02d-%02d", year, month, day);
    }

    private static int getCalendarValue(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return calendar.get(field);
    }

    public static String getNow14() {
        return getNow("yyyyMMddHHmmss");
    }

    public static String getNow() {
        return getNow(DateFormatyyyyMMddHHmmss);
    }

    public static String getNow(String pattern) {
        long ts = System.currentTimeMillis();
        return getDate(ts, pattern);
    }

    public static String getDate(long ts, String pattern) {
        Date date = new Date(ts);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(date);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; 3723500 ms gives 3723 s, 62 min and 1
     * h, so "01:02:03".
     */
    public static String getTimeString(int msec) {
        int second = msec / 1000;
        int minute = second / 60;
        int hour = minute / 60;
        return String.format("%02d:%02d:%02d", hour, minute - hour * 60, second - minute * 60);
    }

    /**
     * Returns epoch seconds; the formatter uses the default time zone, not GMT+8, and any parse
     * failure returns 0.
     */
    public static long date2TimeStamp(String date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date).getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getTimeElapse(String date) {
        long ts0 = new Date().getTime() / 1000;
        String date1 = date;
        String format = DateFormatyyyyMMdd;
        // Input as long as the full date-time pattern is parsed with it; shorter input is parsed
        // as a date only, that is, at midnight.
        if(date.length() >= DateFormatyyyyMMddHHmmss.length()) {
            format = DateFormatyyyyMMddHHmmss;
        }
        long ts1 = date2TimeStamp(date, format);
        long elapse = ts0 - ts1;
        // Seconds since midnight in GMT+8, so "hours ago" shows only for times earlier today
        // and "yesterday" only within the day before.
        int hoursOfDay = getCalendarValue(Calendar.HOUR_OF_DAY);
        int secondsOfDay = hoursOfDay * 60 * 60 + getCalendarValue(Calendar.MINUTE) * 60 + getCalendarValue(Calendar.SECOND);
        // Checks run in order of growing elapse: under a minute, under thirty minutes as a minute
        // count (600 s gives 10), then under an hour.
        if (elapse < 1 * 60) {
            date1 = "刚刚";
        } else if (elapse < 30 * 60) {
            date1 = (elapse / 60) + "分钟前";
        } else if (elapse < 60 * 60) {
            date1 = "半小时前";
        } else if (elapse < 24 * 60 * 60 && elapse < secondsOfDay) {
            date1 = (elapse / 3600) + "小时前";
        } else if (elapse < 2 * 24 * 60 * 60 && elapse < secondsOfDay + 24*60*60) {
            date1 = "昨天";
        } else if (date.length() >= 4 && Integer.parseInt(date.substring(0, 4)) == getThisYear() ) {
            date1 = date.substring(5, Math.min(10, date.length()));
        } else if (date.length() >= 10) {
            date1 = date.substring(0, 10);
        }
        return date1;
    }
}
