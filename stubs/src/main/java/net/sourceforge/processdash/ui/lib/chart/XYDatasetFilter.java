// Stand-in for the host dashboard: an XY dataset showing another one with some series hidden.
package net.sourceforge.processdash.ui.lib.chart;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Shows the series of a source dataset that are not hidden; series numbers passed to the
 * XYDataset methods count visible series only, those passed to {@link #setSeriesHidden} and
 * {@link #isSeriesHidden} count the source's series.
 */
public class XYDatasetFilter extends AbstractXYDataset implements
        DatasetChangeListener {

    private XYDataset source;

    private List<Boolean> hidden = new ArrayList<Boolean>();

    public XYDatasetFilter(XYDataset source) {
        this.source = source;
        source.addChangeListener(this);
    }

    public XYDataset getSourceDataset() {
        return source;
    }

    public boolean isSeriesHidden(int sourceSeries) {
        return sourceSeries < hidden.size() && hidden.get(sourceSeries);
    }

    public void setSeriesHidden(int sourceSeries, boolean hide) {
        while (hidden.size() <= sourceSeries)
            hidden.add(Boolean.FALSE);
        hidden.set(sourceSeries, hide);
        fireDatasetChanged();
    }

    /** Maps a visible series number to the source's series number. */
    private int map(int series) {
        for (int i = 0; i < source.getSeriesCount(); i++)
            if (!isSeriesHidden(i) && series-- == 0)
                return i;
        throw new IndexOutOfBoundsException("series " + series);
    }

    @Override
    public int getSeriesCount() {
        int result = 0;
        for (int i = 0; i < source.getSeriesCount(); i++)
            if (!isSeriesHidden(i))
                result++;
        return result;
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return source.getSeriesKey(map(series));
    }

    public int getItemCount(int series) {
        return source.getItemCount(map(series));
    }

    public Number getX(int series, int item) {
        return source.getX(map(series), item);
    }

    public Number getY(int series, int item) {
        return source.getY(map(series), item);
    }

    /** The source's value, not read through {@link #getX}, so a subclass may change either. */
    @Override
    public double getXValue(int series, int item) {
        return source.getXValue(map(series), item);
    }

    /** The source's value, not read through {@link #getY}, so a subclass may change either. */
    @Override
    public double getYValue(int series, int item) {
        return source.getYValue(map(series), item);
    }

    public void datasetChanged(DatasetChangeEvent event) {
        fireDatasetChanged();
    }

}
