// Stand-in for the host dashboard: an XY dataset naming each of its points.
package net.sourceforge.processdash.ev.ui.chart;

import org.jfree.data.xy.XYDataset;

public interface XYNameDataset extends XYDataset {

    /** The name of one point, such as the task it was drawn for. */
    String getName(int series, int item);

}
