package cr.ole.appxi.utils;

import java.util.Date;

public class DateUtils {

    /**
     * True when the date falls on today's calendar day. A null date is not today.
     */
    public static boolean isToday(Date date) {
        return date != null && android.text.format.DateUtils.isToday(date.getTime());
    }
}
