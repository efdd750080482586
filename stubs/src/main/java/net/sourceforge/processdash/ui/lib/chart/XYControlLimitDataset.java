// Stand-in for the host dashboard: the mean and the +/-3 sigma control limits of an XY dataset.
package net.sourceforge.processdash.ui.lib.chart;

import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Three horizontal lines over the x range of the source data: series 0 is the mean of its y
 * values, series 1 and 2 the upper and lower limits three standard deviations away. With
 * {@code log}, the statistics are taken on the logarithms of the (positive) values.
 */
public class XYControlLimitDataset extends AbstractXYDataset {

    private double xLow = Double.POSITIVE_INFINITY;

    private double xHigh = Double.NEGATIVE_INFINITY;

    /** Mean, upper limit, lower limit; null when the source holds no usable point. */
    private double[] limits;

    private XYControlLimitDataset(XYDataset data, boolean log) {
        int n = 0;
        double sum = 0, sumSq = 0;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            for (int i = 0; i < data.getItemCount(s); i++) {
                double y = data.getYValue(s, i);
                if (Double.isNaN(y) || (log && y <= 0))
                    continue;
                if (log)
                    y = Math.log(y);
                n++;
                sum += y;
                sumSq += y * y;
                double x = data.getXValue(s, i);
                xLow = Math.min(xLow, x);
                xHigh = Math.max(xHigh, x);
            }
        }
        if (n == 0)
            return;
        double mean = sum / n;
        double sigma = (n < 2 ? 0
                : Math.sqrt(Math.max(0, (sumSq - n * mean * mean) / (n - 1))));
        limits = new double[] { mean, mean + 3 * sigma, mean - 3 * sigma };
        if (log)
            for (int i = 0; i < limits.length; i++)
                limits[i] = Math.exp(limits[i]);
    }

    public static XYControlLimitDataset getControlLimit(XYDataset data,
            boolean log) {
        return new XYControlLimitDataset(data, log);
    }

    @Override
    public int getSeriesCount() {
        return (limits == null ? 0 : SERIES_KEYS.length);
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return SERIES_KEYS[series];
    }

    public int getItemCount(int series) {
        return 2;
    }

    public Number getX(int series, int item) {
        return (item == 0 ? xLow : xHigh);
    }

    public Number getY(int series, int item) {
        return limits[series];
    }

    private static final String[] SERIES_KEYS = { "Mean", "Upper Limit",
            "Lower Limit" };

}
