// Stand-in for the host dashboard: base of the EV charts plotted over dates.
package net.sourceforge.processdash.ev.ui.chart;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * A time-series chart drawing each series as a line, with "series: date, value" tooltips.
 */
public abstract class AbstractEVTimeSeriesChart extends AbstractEVXYChart {

    @Override
    protected JFreeChart getXYChartObject(XYDataset data) {
        return ChartFactory.createTimeSeriesChart(null, null, null, data, true,
            true, false);
    }

    @Override
    protected XYItemRenderer createRenderer(JFreeChart chart) {
        return createXYLineAndShapeRenderer(true, false);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new EVTimeSeriesTooltipGenerator();
    }

    /** Tooltips naming the series, the date and the value. */
    public static class EVTimeSeriesTooltipGenerator extends
            StandardXYToolTipGenerator {
        public EVTimeSeriesTooltipGenerator() {
            super("{0}: {1}, {2}", DateFormat.getDateInstance(DateFormat.SHORT),
                    NumberFormat.getNumberInstance());
        }
    }

}
