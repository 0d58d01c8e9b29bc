package cz.pelsatra.android.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on Dates in the default time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static boolean isToday(Date date) {
        return truncateToDay(new Date()).equals(truncateToDay(date));
    }

    /**
     * The start of the date's day.
     */
    public static Date truncateToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
