// Stand-in for the host dashboard: an average line through the points of an XY dataset.
package net.sourceforge.processdash.ui.web.reports;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYDataSourceTrendLine {

    /**
     * A line through the origin whose slope is the sum of the y values over the sum of the x
     * values, reaching the largest x. Its first point is at x = 0 when {@code fromOrigin}, else at
     * the smallest x.
     */
    public static XYDataset getAverageLine(XYDataset data, boolean fromOrigin) {
        double sumX = 0, sumY = 0;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            for (int i = 0; i < data.getItemCount(s); i++) {
                double x = data.getXValue(s, i), y = data.getYValue(s, i);
                if (Double.isNaN(x) || Double.isNaN(y))
                    continue;
                sumX += x;
                sumY += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            }
        }
        XYSeries line = new XYSeries("Average");
        if (sumX != 0) {
            double slope = sumY / sumX;
            double startX = (fromOrigin ? 0 : minX);
            line.add(startX, startX * slope);
            line.add(maxX, maxX * slope);
        }
        return new XYSeriesCollection(line);
    }

}
