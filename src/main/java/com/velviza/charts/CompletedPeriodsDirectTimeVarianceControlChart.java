/*
 * Control chart of direct time variance for completed periods on a linear axis, with limits from
 * XYControlLimitDataset with its flag set to false.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ui.lib.chart.XYControlLimitDataset;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class CompletedPeriodsDirectTimeVarianceControlChart extends
        AbstractLicensedControlChart {

    @Override
    protected XYDataset getControlLimit(XYDataset data) {
        return XYControlLimitDataset.getControlLimit(data, false);
    }

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        return getSchedule(env).getCompletedPeriodsDirectTimeVarianceData();
    }

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        // Passes true, true to the renderer factory where the base control chart passes false,
        // true.
        return createXYLineAndShapeRenderer(true, true);
    }

}
