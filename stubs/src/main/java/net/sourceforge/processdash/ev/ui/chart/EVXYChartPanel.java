// Stand-in for the host dashboard: the Swing panel showing an EV XY chart.
package net.sourceforge.processdash.ev.ui.chart;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;

/** A chart panel for an XY chart; the dataset is the one the chart shows. */
public class EVXYChartPanel extends ChartPanel {

    public EVXYChartPanel(JFreeChart chart, XYDataset data) {
        super(chart);
    }

}
