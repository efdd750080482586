// Stand-in for the host dashboard: base of the EV charts drawn on an XY plot.
package net.sourceforge.processdash.ev.ui.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Builds the chart from {@link #getXYChartObject}, then sets the plot's renderer from
 * {@link #createRenderer} with the tooltips of {@link #getTooltipGenerator}.
 */
public abstract class AbstractEVXYChart extends
        AbstractEVChart<XYDataset, XYPlot> {

    @Override
    protected JFreeChart createChart(XYDataset data) {
        JFreeChart chart = getXYChartObject(data);
        XYItemRenderer renderer = createRenderer(chart);
        renderer.setBaseToolTipGenerator(getTooltipGenerator());
        chart.getXYPlot().setRenderer(renderer);
        return chart;
    }

    protected abstract JFreeChart getXYChartObject(XYDataset data);

    protected abstract XYItemRenderer createRenderer(JFreeChart chart);

    protected abstract XYToolTipGenerator getTooltipGenerator();

    protected XYLineAndShapeRenderer createXYLineAndShapeRenderer(
            boolean lines, boolean shapes) {
        return new XYLineAndShapeRenderer(lines, shapes);
    }

    /** Draws the first two series as lines and shades the range between them. */
    protected XYItemRenderer createRangeXYItemRenderer() {
        return new XYDifferenceRenderer(RANGE_PAINT, RANGE_PAINT, false);
    }

    private static final Color RANGE_PAINT = new Color(128, 128, 255, 80);

}
