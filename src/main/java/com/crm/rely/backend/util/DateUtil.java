/*
 * Truncates a date to the start of its day, using the JVM's default time zone.
 */
package com.crm.rely.backend.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The same day at 00:00:00.000.
     */
    public static Date getPureDate(Date date) {
        // A server in another zone may map the same instant to a different day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
