/*
 * Parses and formats HTTP date strings in three layouts, each held in one shared SimpleDateFormat
 * fixed to the US locale and the GMT zone. An instance wraps the Date parsed when it is built and
 * formats it on demand. Parsing with type ANY tries RFC 1123, then RFC 850, then asctime, and
 * returns the first that succeeds. Formatting defaults to RFC 1123, and ANY also formats as RFC
 * 1123.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDate {

    public static final String CLASS = HttpDate.class.getName();

    public static final int HTTP_DATE_TYPE_ANY = 0;
    public static final int HTTP_DATE_TYPE_RFC1123 = 1;
    public static final int HTTP_DATE_TYPE_RFC850 = 2;
    public static final int HTTP_DATE_TYPE_ASCTIME = 3;

    private static SimpleDateFormat s_rfc1123DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private static SimpleDateFormat s_rfc850DateFormat;
    private static SimpleDateFormat s_ascTimeDateFormat;

    private Date m_date;
    // begin of static constructor //
    static {
        // The zone is set once here, so output always ends in GMT and the asctime layout, which
        // carries no zone field, is read as GMT.
        s_rfc1123DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Four or more E letters mean the full day name, e.g. "Sunday, 06-Nov-94 08:49:37 GMT";
        // the two-digit year is placed by SimpleDateFormat within about 80 years before to 20
        // after the format's creation.
        s_rfc850DateFormat = new SimpleDateFormat("EEEEEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
        s_rfc850DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        s_ascTimeDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        s_ascTimeDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    } // end of static constructor //

    public HttpDate(String string) throws java.text.ParseException {
        m_date = parseDate(string);
    }

    public static Date parseDate(String string) throws java.text.ParseException {
        return parseDate(string, HTTP_DATE_TYPE_ANY);
    }

    // the date formats are shared and not thread-safe: parse and format one at a time
    public static synchronized Date parseDate(String string, int type) throws java.text.ParseException {
        // Null or empty input fails with an unchecked exception before any format is tried, not
        // with a ParseException.
        if (string == null || string.length() <= 0) {
            throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
                    5, "string");
        }

        Date date = null;
        switch (type) {
            // The nested calls re-enter this synchronized method on the same class lock. For "Sun
            // Nov 06 08:49:37 1994" the first two layouts fail at the missing comma and asctime
            // succeeds; only the asctime failure reaches the caller.
            case HTTP_DATE_TYPE_ANY:
                try {
                    date = parseDate(string, HTTP_DATE_TYPE_RFC1123);
                } catch (ParseException e) {
                    try {
                        date = parseDate(string, HTTP_DATE_TYPE_RFC850);
                    } catch (ParseException e1) {
                        try {
                            date = parseDate(string, HTTP_DATE_TYPE_ASCTIME);
                        } catch (ParseException e2) {
                            throw e2;
                        }
                    }
                }
                break;
            case HTTP_DATE_TYPE_RFC1123:
                date = s_rfc1123DateFormat.parse(string);
                break;
            case HTTP_DATE_TYPE_RFC850:
                date = s_rfc850DateFormat.parse(string);
                break;
            case HTTP_DATE_TYPE_ASCTIME:
                date = s_ascTimeDateFormat.parse(string);
                break;
            // An unknown type code is a caller error and gets an unchecked exception.
            default:
                throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
                        2, "type");
        }
        return date;
    }

    public static String formatDate(Date date) {
        return formatDate(date, HTTP_DATE_TYPE_RFC1123);
    }

    public static synchronized String formatDate(Date date, int type) {
        switch (type) {
            // ANY has no meaning for output, so it falls through to RFC 1123.
            case HTTP_DATE_TYPE_ANY:
            case HTTP_DATE_TYPE_RFC1123:
                return s_rfc1123DateFormat.format(date);
            case HTTP_DATE_TYPE_RFC850:
                return s_rfc850DateFormat.format(date);
            case HTTP_DATE_TYPE_ASCTIME:
                return s_ascTimeDateFormat.format(date);
            default:
                throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
                        2, "type");
        }
    }

    public String formatDate() {
        return formatDate(HTTP_DATE_TYPE_RFC1123);
    }

    /**
     * m_date is set only by the constructor, whose parse either returns a date or throws.
     */
    public String formatDate(int type) {
        return formatDate(m_date, type);
    }

    /**
     * The date appears in Date's default text, not in an HTTP layout.
     */
    public String toString() {
        return new StringBuffer().append(this.getClass().getName()).append("[date=").append(m_date).append("]").toString();
    }

} // end of HttpDate class //
