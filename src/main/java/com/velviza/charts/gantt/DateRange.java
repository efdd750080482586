/*
 * Holds an optional start and finish date plus an int type tag, and renders the pair as short
 * locale-formatted dates.
 */
package com.velviza.charts.gantt;

import java.text.DateFormat;
import java.util.Date;

public class DateRange {

    /**
     * Stays -1 unless setType is called; setType returns this so it can be chained after
     * construction.
     */
    public int type = -1;

    public Date startDate;

    public Date finishDate;

    public DateRange() {
    }

    public DateRange(Date startDate, Date finishDate) {
        this.startDate = startDate;
        this.finishDate = finishDate;
    }

    /**
     * Copies only the two dates, leaving type at -1; a null argument yields an empty range.
     */
    public DateRange(DateRange r) {
        if (r != null) {
            this.startDate = r.startDate;
            this.finishDate = r.finishDate;
        }
    }

    public DateRange setType(int t) {
        this.type = t;
        return this;
    }

    public boolean isEmpty() {
        return (startDate == null && finishDate == null);
    }

    @Override
    public String toString() {
        // A range with only a finish date prints just that date, and one without a finish date
        // prints nothing, even if a start date is set.
        if (finishDate == null)
            return "";
        else if (startDate == null)
            return DATE_FMT.format(finishDate);
        else
            return DATE_FMT.format(startDate) + " - "
                    + DATE_FMT.format(finishDate);
    }

    public static final DateFormat DATE_FMT = DateFormat.getDateInstance(
        DateFormat.SHORT);

}
