/*
 * Log-scale control chart of plan versus actual data for completed periods; its renderer factory
 * gets true, true where the base control chart passes false, true.
 */
package com.velviza.charts;

import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class CompletedPeriodsPlanVsActControlChart extends
        AbstractLicensedLogControlChart {

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        return getSchedule(env).getCompletedPeriodsPlanVsActData();
    }

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        return createXYLineAndShapeRenderer(true, true);
    }

}
