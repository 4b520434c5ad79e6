package sbgc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

    /**
     * Formats date with a {@link SimpleDateFormat} pattern, e.g. "yyyyMMddHHmmss".
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
