// Stand-in for the host dashboard: date helpers.
package net.sourceforge.processdash.util;

import java.util.Date;

public class DateUtils {

    /** The earlier of two dates, ignoring a null one; null when both are null. */
    public static Date minDate(Date a, Date b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return (a.before(b) ? a : b);
    }
}
