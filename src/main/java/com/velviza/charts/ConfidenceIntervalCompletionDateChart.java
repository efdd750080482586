/*
 * Time-series chart of a schedule's confidence-interval completion-date data, shown in a panel
 * that can hide or show series, with tooltips that format dates in the short style.
 */
package com.velviza.charts;

import java.text.DateFormat;
import java.util.Map;

import net.sourceforge.processdash.ev.ui.chart.ConfidenceIntervalToolTipGenerator;
import net.sourceforge.processdash.ev.ui.chart.EVHiddenOrShownSeriesXYChartPanel;
import net.sourceforge.processdash.ui.lib.chart.XYDatasetFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class ConfidenceIntervalCompletionDateChart extends
        AbstractLicensedEVTimeSeriesChart {

    @Override
    protected ChartPanel getChartPanel(JFreeChart chart, XYDataset data) {
        // The cast requires createDataset, in this class and its subclasses, to return an
        // XYDatasetFilter; any other dataset type makes this throw ClassCastException.
        return new EVHiddenOrShownSeriesXYChartPanel(chart, (XYDatasetFilter) data);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new ConfidenceIntervalToolTipGenerator(DateFormat
                .getDateInstance(DateFormat.SHORT));
    }

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        return getSchedule(env).getConfidenceIntervalCompletionDateChartData();
    }

}
