// Stand-in for the host dashboard: number formats.
package net.sourceforge.processdash.util;

import java.text.NumberFormat;

public class FormatUtil {

    /** A number format showing exactly one fraction digit, such as "1.5" or "2.0". */
    public static NumberFormat getOneFractionDigitNumberFormat() {
        NumberFormat result = NumberFormat.getNumberInstance();
        result.setMinimumFractionDigits(1);
        result.setMaximumFractionDigits(1);
        return result;
    }
}
