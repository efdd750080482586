/*
 * Builds a configurable commit-chart widget on top of a licensed EV chart base. createDataset
 * stores the environment, loads settings from the parameters, and wires a calculator to the task
 * list and settings. It then runs an initial recalc to fill the dataset. Later settings changes
 * reach both the base class's property-change notifier and the calculator, which rebuilds the
 * dataset. The configuration methods and the click handler read the env, settings, calculator and
 * chart fields that createDataset and createChart assign, so those methods must have run first.
 */
package com.velviza.charts.commit;

import com.velviza.charts.AbstractLicensedEVChart;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Map;

import net.sourceforge.processdash.ev.DefaultTaskLabeler;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.snippet.ConfigurableSnippetWidget;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class CommitChart extends
        AbstractLicensedEVChart<CommitChartDataset, CommitChartPlot>
        implements ConfigurableSnippetWidget {

    /**
     * Package-visible so CommitChartAnnotator can format tooltips and date-type names from the
     * same bundle.
     */
    static final Resources resources = Resources
            .getDashBundle("Extras.Snippet.Commit_Chart");

    /**
     * Kept so that setChartTitle can change the title after creation.
     */
    private JFreeChart chart;

    private Map env;

    private CommitChartSettings settings;

    private CommitChartCalculator calculator;


    @Override
    public Component getWidgetComponent(Map environment, Map parameters) {
        Component result = super.getWidgetComponent(environment, parameters);

        // setChartTitle dereferences the chart field, which only createChart assigns.
        setChartTitle(parameters);

        return result;
    }


    protected JFreeChart createChart(CommitChartDataset data) {
        CommitChartPlot plot = new CommitChartPlot(data);
        // The title starts as null and is filled in from the snippet parameters. The final true
        // turns on the legend.
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        return chart;
    }

    @Override
    protected void adjustPlot(CommitChartPlot plot, CommitChartDataset data,
            Map environment, Map parameters) {

        // configureForHtml is applied only for HTML output, and it runs before the base
        // adjustments.
        if (environment.containsKey("evHtmlOutputTag"))
            plot.configureForHtml(environment, parameters);

        super.adjustPlot(plot, data, environment, parameters);
    }

    @Override
    protected CommitChartDataset createDataset(Map env, Map params) {
        // Stored for later use by getChartPanel and getWidgetConfigurationPane.
        this.env = env;
        EVTaskList taskList = getTaskList(env);
        this.settings = new CommitChartSettings();
        this.settings.loadFromParamMap(params);
        // This listener lets the base chart see settings changes. The calculator adds its own
        // listener in registerListeners.
        this.settings.addPropertyChangeListener(getPropertyChangeNotifier());
        CommitChartDataset dataset = new CommitChartDataset();

        calculator = new CommitChartCalculator(taskList, settings, dataset,
                getDataRepository(env));
        // After this, task-list recalcs and settings changes schedule dataset rebuilds through the
        // calculator's timer. The explicit recalc fills the dataset immediately for the first
        // render.
        calculator.registerListeners();
        calculator.recalc();

        return dataset;
    }

    @Override
    protected ChartPanel getChartPanel(JFreeChart chart,
            CommitChartDataset data) {
        ChartPanel chartPanel = super.getChartPanel(chart, data);

        // The handler shares this calculator so that a clicked row can be turned into a settings
        // snapshot.
        chartPanel.addChartMouseListener(new CommitChartClickHandler(
                getTaskList(env), calculator));
        chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        return chartPanel;
    }


    public Map getConfigurationParameters() {
        return settings.getAsParamMap();
    }


    public void setConfigurationParameters(Map parameters) {
        settings.loadFromParamMap(parameters);
        // If the new parameters leave the settings on default rows, this regenerates those rows
        // from the current task tree.
        calculator.maybeLoadDefaultSettings();
        setChartTitle(parameters);
    }


    private void setChartTitle(Map parameters) {
        // A missing key yields a null title.
        String chartTitle = (String) parameters.get("evCustomSnippetName");
        chart.setTitle(chartTitle);
    }


    public Component getWidgetConfigurationPane() {
        // Ensures default rows are present so the pane has rows to show.
        calculator.maybeLoadDefaultSettings();

        EVTaskList taskList = calculator.getFilterTarget();
        // The labeler is set on the filter target, which is the merged model when the task list is
        // a rollup.
        taskList.setTaskLabeler(new DefaultTaskLabeler(getDashContext(env)));

        return new CommitChartSettingsPane(calculator, settings);
    }

}
