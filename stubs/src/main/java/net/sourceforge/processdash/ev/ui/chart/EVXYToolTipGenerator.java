// Stand-in for the host dashboard: "series: (x, y)" tooltips for EV XY charts.
package net.sourceforge.processdash.ev.ui.chart;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class EVXYToolTipGenerator extends StandardXYToolTipGenerator {

    public EVXYToolTipGenerator(NumberFormat xFormat, NumberFormat yFormat) {
        super("{0}: ({1}, {2})", xFormat, yFormat);
    }

}
