/*
 * Lays out the settings editor, with a prompt and the date-style combo in a row across the top and
 * the commitment table pane filling the rest. Both editors get the same settings object, and the
 * table pane also receives the calculator's filter task list.
 */
package com.velviza.charts.commit;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.lib.BoxUtils;

public class CommitChartSettingsPane extends JPanel {

    public CommitChartSettingsPane(CommitChartCalculator calculator,
            CommitChartSettings settings) {
        super(new BorderLayout(5, 15));

        add(new BoxUtils.HBox(new Object[] {
                CommitChart.resources.getString("Date_Style.Prompt"), 5,
                new CommitChartDateStyleEditor(settings), BoxUtils.HBox.GLUE }),
            BorderLayout.NORTH);

        EVTaskList taskList = calculator.getFilterTarget();
        CommitChartTablePane tablePane = new CommitChartTablePane(taskList,
                settings);
        add(tablePane, BorderLayout.CENTER);
    }

}
