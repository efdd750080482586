// Stand-in for the host dashboard: a chart panel whose menu hides and shows the chart's series.
package net.sourceforge.processdash.ev.ui.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import net.sourceforge.processdash.ui.lib.chart.XYDatasetFilter;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;

/**
 * Adds a check box per series of the filter's source to the panel's popup menu; unticking one
 * hides that series.
 */
public class EVHiddenOrShownSeriesXYChartPanel extends EVXYChartPanel {

    public EVHiddenOrShownSeriesXYChartPanel(JFreeChart chart,
            final XYDatasetFilter data) {
        super(chart, data);
        getPopupMenu().addSeparator();
        XYDataset source = data.getSourceDataset();
        for (int i = 0; i < source.getSeriesCount(); i++) {
            final int series = i;
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(String
                    .valueOf(source.getSeriesKey(i)), !data.isSeriesHidden(i));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    data.setSeriesHidden(series, !item.isSelected());
                }
            });
            getPopupMenu().add(item);
        }
    }

}
