// Stand-in for the host dashboard: date rules shared by the earned-value model.
package net.sourceforge.processdash.ev;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.processdash.Settings;

public class EVCalculator {

    /** True for a missing date and for the epoch (or earlier), which stand for "no date". */
    public static boolean badDate(Date d) {
        return d == null || d.getTime() <= 0;
    }

    /**
     * The day set (yyyy-MM-dd) in the setting {@code ev.effectiveDate} to stand for today;
     * null when none is set.
     */
    public static Date getFixedEffectiveDate() {
        String s = Settings.getVal(EFFECTIVE_DATE_SETTING);
        try {
            return (s == null || s.trim().length() == 0 ? null
                    : new SimpleDateFormat(EVTask.DATE_FMT).parse(s.trim()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad " + EFFECTIVE_DATE_SETTING
                    + " setting: " + s);
        }
    }

    private static final String EFFECTIVE_DATE_SETTING = "ev.effectiveDate";

}
