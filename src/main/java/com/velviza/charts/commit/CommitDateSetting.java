/*
 * Holds one commit date choice, either a start/finish range inherited from DateRange or the
 * useBaseline flag, and converts it to and from a string parameter map. The flag takes precedence
 * everywhere: once it is set, emptiness, display text, equality and hashing ignore any dates.
 */
package com.velviza.charts.commit;

import com.velviza.charts.gantt.DateRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.sourceforge.processdash.util.StringUtils;

/**
 * A commitment date range, or a flag indicating that baseline dates should be
 * used instead.
 */
public class CommitDateSetting extends DateRange {

    public boolean useBaseline;

    public CommitDateSetting() {}

    public CommitDateSetting(boolean useBaseline) {
        this.useBaseline = useBaseline;
    }

    public CommitDateSetting(Date startDate, Date finishDate) {
        super(startDate, finishDate);
    }

    /**
     * The baseline key counts if present at all, whatever its value. Otherwise each date is parsed
     * separately, and a missing, blank or unparseable value leaves that date null.
     */
    public CommitDateSetting(Map params) {
        if (params.containsKey(USE_BASELINE_PARAM)) {
            this.useBaseline = true;
        } else {
            this.startDate = getDate(params, COMMIT_START_PARAM);
            this.finishDate = getDate(params, COMMIT_FINISH_PARAM);
        }

    }

    @Override
    public boolean isEmpty() {
        // A baseline setting is never empty, even without dates.
        return !useBaseline && super.isEmpty();
    }

    @Override
    public String toString() {
        if (useBaseline)
            return CommitChart.resources.getString("Commit_Date.Use_Baseline");
        else
            return super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommitDateSetting) {
            CommitDateSetting that = (CommitDateSetting) obj;
            // Two baseline settings are equal whatever their dates. hashCode matches this by
            // giving every baseline setting the same fixed value.
            if (this.useBaseline && that.useBaseline)
                return true;
            else if (this.useBaseline != that.useBaseline)
                return false;

            return eq(this.startDate, that.startDate)
                    && eq(this.finishDate, that.finishDate);
        } else {
            return false;
        }
    }

    private boolean eq(Object a, Object b) {
        if (a == b)
            return true;
        else if (a == null)
            return false;
        else
            return a.equals(b);
    }

    @Override
    public int hashCode() {
        if (useBaseline)
            return 42;
        else {
            // XOR of the two date hashes, with a null date contributing nothing.
            int result = 0;
            if (startDate != null)
                result = startDate.hashCode();
            if (finishDate != null)
                result ^= finishDate.hashCode();

            return result;
        }
    }

    public static final CommitDateSetting USE_BASELINE = //
        new CommitDateSetting(true);

    /**
     * For a baseline setting only the flag is written, so its dates are not saved. Null dates are
     * left out, and the yyyy-MM-dd format drops the time of day on a round trip.
     */
    public void storeInParamMap(Map result) {
        if (useBaseline)
            result.put(USE_BASELINE_PARAM, "true");
        else {
            storeDate(result, COMMIT_START_PARAM, startDate);
            storeDate(result, COMMIT_FINISH_PARAM, finishDate);
        }
    }

    private void storeDate(Map result, String name, Date date) {
        if (date != null)
            result.put(name, PARAM_DATE_FMT.format(date));
    }

    private Date getDate(Map params, String name) {
        String val = (String) params.get(name);
        if (StringUtils.hasValue(val)) {
            try {
                return PARAM_DATE_FMT.parse(val);
            } catch (ParseException e) {}
        }
        return null;
    }

    private static final DateFormat PARAM_DATE_FMT = new SimpleDateFormat(
            "yyyy-MM-dd");

    private static final String USE_BASELINE_PARAM = "CommitUsesBaseline";

    private static final String COMMIT_START_PARAM = "CommitStartDate";

    private static final String COMMIT_FINISH_PARAM = "CommitFinishDate";

}
