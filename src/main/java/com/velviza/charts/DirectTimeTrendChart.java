/*
 * Time-series chart of the schedule's time trend data, using the licensed base's default
 * rendering.
 */
package com.velviza.charts;

import java.util.Map;

import org.jfree.data.xy.XYDataset;

public class DirectTimeTrendChart extends AbstractLicensedEVTimeSeriesChart {

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        return getSchedule(env).getTimeTrendChartData();
    }
}
