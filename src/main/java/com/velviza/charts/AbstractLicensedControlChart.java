/*
 * Draws time-series control charts where the measured data sits in dataset slot 0 as points and a
 * subclass-supplied control-limit dataset is overlaid in slot 1 with its own renderer. adjustPlot
 * installs the limits first and then runs the parent's plot adjustments. Subclasses provide the
 * data and the way limits are derived from it.
 */
package com.velviza.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Map;

import net.sourceforge.processdash.ev.ui.chart.AbstractEVTimeSeriesChart;
import net.sourceforge.processdash.ev.ui.chart.TooltipLineXYLineAndShapeRenderer;
import net.sourceforge.processdash.ui.lib.chart.XYControlLimitTooltipGenerator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public abstract class AbstractLicensedControlChart extends
        AbstractLicensedEVXYChart {

    @Override
    protected void adjustPlot(XYPlot plot, XYDataset data, Map environment,
            Map parameters) {
        // The limits get dataset index 1, so the chart data at index 0 keeps its own renderer and
        // tooltip generator.
        addControlLimit(plot, getControlLimit(data));
        super.adjustPlot(plot, data, environment, parameters);
    }

    /**
     * Subclasses derive the limit series from the chart data; the renderer below styles series 0,
     * 1 and 2 of the result.
     */
    protected abstract XYDataset getControlLimit(XYDataset data);

    private void addControlLimit(XYPlot plot, XYDataset controlLimit) {
        plot.setDataset(1, controlLimit);
        // Lines without shapes, so each limit shows as a continuous line rather than as separate
        // points.
        TooltipLineXYLineAndShapeRenderer renderer = new TooltipLineXYLineAndShapeRenderer(
                true, false);
        renderer.setBaseToolTipGenerator(new XYControlLimitTooltipGenerator());
        // Series 0 is solid blue and series 1 green, series 2 black; series 1 and 2 share one
        // dashed stroke.
        renderer.setSeriesPaint(0, Color.blue);
        renderer.setSeriesPaint(1, Color.green);
        renderer.setSeriesPaint(2, Color.black);
        BasicStroke thick = new BasicStroke(2.0f);
        renderer.setSeriesStroke(0, thick);
        // Draws 10 units and skips 5, 2 units wide, with square caps and a miter limit of 10.
        BasicStroke thickDashed = new BasicStroke(
                2.0f,
                BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER,
                10.0f,
                new float[] { 10.0f, 5.0f },
                0.0f);
        renderer.setSeriesStroke(1, thickDashed);
        renderer.setSeriesStroke(2, thickDashed);
        plot.setRenderer(1, renderer);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new AbstractEVTimeSeriesChart.EVTimeSeriesTooltipGenerator();
    }

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        return createXYLineAndShapeRenderer(false, true);
    }

    @Override
    protected JFreeChart getXYChartObject(XYDataset data) {
        // No title or axis labels; legend and tooltips on, URLs off.
        return ChartFactory.createTimeSeriesChart(null, null, null, data, true,
                true, false);
    }

}
