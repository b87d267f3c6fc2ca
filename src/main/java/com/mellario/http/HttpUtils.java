/*
 * Static helpers that store and fetch the IoSession as a request property, parse the Range header
 * into begin and end offsets (-1 when absent) and format a Content-Range value.
 */
package com.mellario.http;

import com.mellario.http.request.DefaultHttpRequestExt;
import com.mellario.util.Propertyable;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.session.IoSession;

public class HttpUtils {

    private static String HEADER_RANGE = "Range";
    private static String HEADER_CONTENT_RANGE = "Content-Range";

    private HttpUtils() {
        // not used
    }

    public static void setIoSessionToRequest(DefaultHttpRequestExt req,
            String propertyName, IoSession session) {
        req.setProperty(propertyName, session);
    }

    public static IoSession getIoSessionFromRequest(String propertyName,
            HttpRequest req) {
        // A request that is not Propertyable fails the cast with ClassCastException, so the null
        // check only catches a null request.
        Propertyable propertyable = (Propertyable) req;
        if (null == propertyable) {
            throw new RuntimeException("Can't get session from request.");
        }
        return (IoSession) propertyable.getProperty(propertyName);
    }

    public static void removeIoSessionFromRequest(String propertyName,
            DefaultHttpRequestExt req) {
        req.setProperty(propertyName, null);
    }

    // first is begin, second is end
    // and left null when missing; returns null without a Range header
    private static Object[] parseRequestRange(HttpRequest req) {
        if (req.containsHeader(HEADER_RANGE)) {
            Object[] ret = new Object[2];

            String rangeValue = req.getHeader(HEADER_RANGE);

            // "bytes=100-199" becomes "100-199" and yields {100, 199}; "bytes=500-" yields {500,
            // null}; "bytes=-300" yields {null, 300}.
            int idx = rangeValue.indexOf("=");
            if (-1 != idx) {
                rangeValue = rangeValue.substring(idx + 1);
            }

            idx = rangeValue.indexOf("-");
            // Without a dash both entries stay null, so both getters return -1.
            if (-1 != idx) {
                try {
                    String val = rangeValue.substring(0, idx);
                    if (StringUtils.isNotBlank(val)) {
                        // the first contains the begin range
                        ret[0] = Integer.parseInt(val);
                    }
                    val = rangeValue.substring(idx + 1);
                    if (StringUtils.isNotBlank(val)) {
                        // the second contains the end range
                        ret[1] = Integer.parseInt(val);
                    }
                } catch (Exception e) {
                    // Non-numeric parts, such as a multi-range "0-1,5-9" where "1,5-9" fails
                    // parseInt, raise this exception carrying the text after "=".
                    throw new RuntimeException(
                            "Http Range Error : rangeValue is [" + rangeValue
                                    + "]");
                }
            }
            return ret;
        }
        return null;
    }

    public static int getRequestRangeBegin(HttpRequest req) {
        Object[] ret = parseRequestRange(req);
        // A missing header and an empty begin both give -1; the header is parsed again on each
        // call.
        return (null == ret) ? -1 : (null == ret[0]) ? -1 : (Integer) ret[0];
    }

    public static int getRequestRangeEnd(HttpRequest req) {
        Object[] ret = parseRequestRange(req);
        return (null == ret) ? -1 : (null == ret[1]) ? -1 : (Integer) ret[1];
    }

    /**
     * (0, 99, 1000) gives "bytes 0-99/1000"; order and bounds are not checked.
     */
    public static String genContentRange(int begin, int end, int total) {
        StringBuilder sb = new StringBuilder("bytes ");
        sb.append(begin).append("-").append(end).append("/").append(total);
        return sb.toString();
    }

}
