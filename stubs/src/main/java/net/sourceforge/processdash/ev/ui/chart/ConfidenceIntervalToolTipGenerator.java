// Stand-in for the host dashboard: "series: x, y" tooltips for the confidence interval charts.
package net.sourceforge.processdash.ev.ui.chart;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class ConfidenceIntervalToolTipGenerator extends
        StandardXYToolTipGenerator {

    /** Shows x and y as numbers. */
    public ConfidenceIntervalToolTipGenerator() {
        super(FORMAT, NumberFormat.getNumberInstance(), NumberFormat
                .getNumberInstance());
    }

    /** Shows x as a date, y as a number. */
    public ConfidenceIntervalToolTipGenerator(DateFormat xFormat) {
        super(FORMAT, xFormat, NumberFormat.getNumberInstance());
    }

    private static final String FORMAT = "{0}: {1}, {2}";

}
