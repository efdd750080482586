/*
 * Shows a schedule's value chart data with every y value replaced by 100 minus the original, so a
 * rise toward 100 becomes a fall toward zero. The wrapper keeps the source's series and x values
 * and rewrites only y.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ui.lib.chart.XYDatasetFilter;

import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

public class BurnDownChart extends AbstractLicensedEVTimeSeriesChart {

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        XYDataset base = getSchedule(env).getValueChartData();
        return new UpsideDownDataset(base);
    }

    private static class UpsideDownDataset extends XYDatasetFilter {

        public UpsideDownDataset(XYDataset source) {
            super(source);
        }

        @Override
        public Number getY(int series, int item) {
            Number base = super.getY(series, item);
            // A missing value stays null rather than turning into 100; a value of 30 becomes 70.
            if (base == null)
                return null;
            else
                return new Double(100 - base.doubleValue());
        }

        @Override
        public double getYValue(int series, int item) {
            // The primitive path applies the same 100 minus y mapping.
            return 100 - super.getYValue(series, item);
        }

        public Range getRangeBounds(boolean includeInterval) {
            // compute the range from this dataset's own (flipped) values
            return DatasetUtilities.iterateXYRangeBounds(this);
        }
    }
}
