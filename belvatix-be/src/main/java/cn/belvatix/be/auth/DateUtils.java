/*
 * One static helper turning a Date into a fixed-format GMT string, independent of the device's
 * locale and time zone.
 */
package cn.belvatix.be.auth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * HTTP date in GMT (RFC 1123), e.g. "Tue, 02 Jan 2024 03:04:05 GMT".
     */
    public static String getGMTDatetime(Date date) {
        // Locale.US keeps day and month names in English; the quoted GMT is literal text, made
        // true by the zone set next.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
