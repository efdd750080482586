/*
 * Opens a filtered activity chart in the browser when the chart is clicked with the left button.
 * The row index is recovered from the "?row=N" URL that CommitChartAnnotator attaches to each bar.
 * A click with no entity or no URL gives -1, which makes the snapshot cover every configured row.
 */
package com.velviza.charts.commit;

import com.velviza.charts.gantt.FilteredActivityChart;

import java.awt.event.MouseEvent;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.Browser;
import net.sourceforge.processdash.util.StringUtils;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.ChartEntity;

public class CommitChartClickHandler implements ChartMouseListener {

    EVTaskList taskList;

    CommitChartCalculator calculator;


    public CommitChartClickHandler(EVTaskList taskList,
            CommitChartCalculator calculator) {
        this.taskList = taskList;
        this.calculator = calculator;
    }


    public void chartMouseClicked(ChartMouseEvent event) {
        // Only the primary button opens a chart, and other buttons are ignored.
        if (event.getTrigger().getButton() != MouseEvent.BUTTON1)
            return;

        int row = getRowForEvent(event);
        CommitChartSettings settings = calculator.getSettingsSnapshot(row);

        String url = FilteredActivityChart.registerChart(settings, taskList);

        Browser.launch(url);
    }

    private int getRowForEvent(ChartMouseEvent event) {
        ChartEntity entity = event.getEntity();
        if (entity == null)
            return -1;

        String url = entity.getURLText();
        if (!StringUtils.hasValue(url))
            return -1;

        try {
            int eqPos = url.lastIndexOf('=');
            // Parses the text after the last '=', so "?row=3" gives 3. A URL without '=' or with
            // non-numeric text falls to the catch and returns -1.
            return Integer.parseInt(url.substring(eqPos + 1));
        } catch (Exception e) {
            return -1;
        }
    }


    public void chartMouseMoved(ChartMouseEvent event) {
        // nothing to do
    }

}
