/*
 * Scatter plot of plan versus actual time for completed leaf tasks, with an average trend line
 * built from the same data and overlaid as a second dataset. Both axes are made to include zero,
 * so points and trend line are seen against the origin. Point tooltips name each task, and the
 * trend line's tooltip gives a CPI computed from the line's second point.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ev.EVLeafTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilterCondition;
import net.sourceforge.processdash.ev.ui.chart.EVXYChartPanel;
import net.sourceforge.processdash.ev.ui.chart.EVXYToolTipGenerator;
import net.sourceforge.processdash.ev.ui.chart.TooltipLineXYLineAndShapeRenderer;
import net.sourceforge.processdash.ev.ui.chart.XYNameDataset;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.web.reports.XYDataSourceTrendLine;
import net.sourceforge.processdash.util.FormatUtil;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class CompletedTasksScatterPlot extends AbstractLicensedEVXYChart {

    @Override
    protected void adjustPlot(XYPlot plot, XYDataset data, Map environment,
            Map parameters) {
        // Parent adjustments run first; the casts hold because createScatterPlot gives the plot
        // number axes on both sides.
        super.adjustPlot(plot, data, environment, parameters);
        ((NumberAxis) plot.getDomainAxis()).setAutoRangeIncludesZero(true);
        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
        addTrendLine(plot, XYDataSourceTrendLine.getAverageLine(data, true));
    }

    private void addTrendLine(XYPlot plot, XYDataset averageLine) {
        // Index 1 keeps the trend line apart from the points, and its renderer draws lines without
        // shapes.
        plot.setDataset(1, averageLine);
        TooltipLineXYLineAndShapeRenderer renderer = new TooltipLineXYLineAndShapeRenderer(
                true, false);
        renderer.setBaseToolTipGenerator(new EVScatterPlotTrendLineTooltipGenerator());
        plot.setRenderer(1, renderer);
    }

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        return createXYLineAndShapeRenderer(false, true);
    }

    @Override
    protected JFreeChart getXYChartObject(XYDataset data) {
        return ChartFactory.createScatterPlot(null, null, null, data,
            PlotOrientation.VERTICAL, true, true, false);
    }

    @Override
    protected ChartPanel getChartPanel(JFreeChart chart, XYDataset data) {
        return new EVXYChartPanel(chart, data);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new EVScatterPlotTooltipGenerator();
    }

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        // Unlike the CPI chart, only completion is required, so tasks missing plan or actual time
        // still appear.
        EVTaskFilter filter = new EVLeafTaskFilter(
                new EVTaskFilterCondition[] { EVLeafTaskFilter.COMPLETED })
                .appendFilter(getTaskFilter(env));
        return getTaskList(env).getPlanVsActualTimeData(filter);
    }

    /**
     * Formats both coordinates with one fraction digit and puts the task name into the tooltip
     * when the dataset can supply names.
     */
    private static class EVScatterPlotTooltipGenerator extends
            EVXYToolTipGenerator {
        public EVScatterPlotTooltipGenerator() {
            super(FormatUtil.getOneFractionDigitNumberFormat(), FormatUtil
                    .getOneFractionDigitNumberFormat());
        }

        @Override
        protected Object[] createItemArray(XYDataset dataset, int series,
                int item) {
            Object[] result = super.createItemArray(dataset, series, item);
            if (dataset instanceof XYNameDataset) {
                XYNameDataset xyn = (XYNameDataset) dataset;
                // Replaces the first entry of the parent's array; other datasets keep the parent's
                // values.
                result[0] = xyn.getName(series, item);
            }
            return result;
        }

    }

    public static class EVScatterPlotTrendLineTooltipGenerator implements XYToolTipGenerator {

        /**
         * Shared by every instance for the CPI label.
         */
        static Resources resources = Resources.getGlobalBundle();

        public String generateToolTip(XYDataset dataset, int series, int item) {
            // Only the point at index 1 gets a tooltip, showing its x divided by its y: the point
            // (12, 8) gives "CPI = 1.5".
            if (item == 1) {
                return resources.getString("CPI")
                        + " = "
                        + FormatUtil.getOneFractionDigitNumberFormat().format(
                            dataset.getXValue(series, item)
                                    / dataset.getYValue(series, item));
            }
            return null;
        }

    }

}
