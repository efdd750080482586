/*
 * Control chart with a logarithmic range axis whose limits come from XYControlLimitDataset with
 * its flag set to true, where the linear direct time variance chart passes false.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ui.lib.chart.XYControlLimitDataset;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

public abstract class AbstractLicensedLogControlChart extends
        AbstractLicensedControlChart {

    @Override
    protected void adjustPlot(XYPlot plot, XYDataset data, Map environment,
            Map parameters) {
        // The axis is replaced before super.adjustPlot, so the limit dataset the parent adds is
        // drawn on this log axis.
        LogarithmicAxis rangeAxis = new LogarithmicAxis(null);
        plot.setRangeAxis(rangeAxis);
        super.adjustPlot(plot, data, environment, parameters);
    }

    @Override
    protected XYDataset getControlLimit(XYDataset data) {
        return XYControlLimitDataset.getControlLimit(data, true);
    }

}
