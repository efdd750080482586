/*
 * Vertical XY line chart of a schedule's confidence-interval total cost data, drawn with the
 * parent's range renderer and confidence-interval tooltips in an EVXYChartPanel. The chart has no
 * title or axis labels and turns on the legend and tooltips but not URLs.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ev.ui.chart.ConfidenceIntervalToolTipGenerator;
import net.sourceforge.processdash.ev.ui.chart.EVXYChartPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class ConfidenceIntervalTotalCostChart extends
        AbstractLicensedEVXYChart {

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        // The range renderer is used instead of the point renderer that the control and scatter
        // charts request.
        return createRangeXYItemRenderer();
    }

    @Override
    protected JFreeChart getXYChartObject(XYDataset data) {
        return ChartFactory.createXYLineChart(null, null, null, data,
            PlotOrientation.VERTICAL, true, true, false);
    }

    @Override
    protected ChartPanel getChartPanel(JFreeChart chart, XYDataset data) {
        return new EVXYChartPanel(chart, data);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new ConfidenceIntervalToolTipGenerator();
    }

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        return getSchedule(env).getConfidenceIntervalTotalCostChartData();
    }

}
