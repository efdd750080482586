// Stand-in for the host dashboard: tooltips naming a control limit line and its value.
package net.sourceforge.processdash.ui.lib.chart;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class XYControlLimitTooltipGenerator extends StandardXYToolTipGenerator {

    public XYControlLimitTooltipGenerator() {
        super("{0}: {2}", NumberFormat.getNumberInstance(), NumberFormat
                .getNumberInstance());
    }

}
