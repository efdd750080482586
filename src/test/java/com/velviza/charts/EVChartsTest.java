/*
 * Builds each earned-value chart widget from the chart dataset opened once for the class, draws it
 * off-screen, and checks the plotted data, tooltips, popup menu and license footer. The helper
 * plot() gets the widget for a named task list through env(), unwraps its ChartPanel with
 * chartPanel(), and draws it once so the renderers hold their entities and tooltips. tooltip()
 * then asks a dataset's renderer for the text of series 0 at one item. Every test relies on the
 * dataset that openDataset opens in the class-wide temporary folder.
 */
package com.velviza.charts;

import static com.velviza.charts.ChartTestData.chartPanel;
import static com.velviza.charts.ChartTestData.env;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.ui.chart.AbstractEVChart;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The EV charts, while the chart trial lasts. */
public class EVChartsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void openDataset() throws Exception {
        ChartTestData.open(tmp.getRoot(), "");
    }

    private static XYPlot plot(AbstractEVChart chart, String taskList) {
        // An empty parameter map gives the widget no extra settings. The widget may be a wrapper
        // such as LicensedChartPanel, so chartPanel() is needed to reach the ChartPanel inside.
        Component widget = chart.getWidgetComponent(env(taskList), new HashMap());
        ChartPanel panel = chartPanel(widget);
        // drawing makes the renderers' entities and tooltips
        panel.getChart().createBufferedImage(600, 400, new ChartRenderingInfo());
        return panel.getChart().getXYPlot();
    }

    /**
     * Only series 0 is read. The dataset index picks both the renderer and the data, so secondary
     * datasets such as control limits or the overall CPI line can be checked the same way as the
     * main one.
     */
    private static String tooltip(XYPlot plot, int dataset, int item) {
        return plot.getRenderer(dataset).getToolTipGenerator(0, item)
                .generateToolTip(plot.getDataset(dataset), 0, item);
    }

    @Test
    public void everyChartPlotsTheListsData() {
        // Nine charts. Each must plot more than one point in its first series for the Team list,
        // so a chart that draws an empty or single-point series fails under its own class name.
        AbstractEVChart[] charts = { new BurnDownChart(),
                new ConfidenceIntervalCompletionDateChart(),
                new ConfidenceIntervalTotalCostChart(),
                new CompletedPeriodsDirectTimeVarianceControlChart(),
                new CompletedPeriodsPlanVsActControlChart(),
                new DirectTimeTrendChart(), new EarnedValueTrendChart(),
                new CPIControlChartCompletedTasks(),
                new CompletedTasksScatterPlot() };
        for (AbstractEVChart chart : charts)
            assertTrue(chart.getClass().getSimpleName(),
                plot(chart, "Team").getDataset().getItemCount(0) > 1);

        XYPlot trend = plot(new DirectTimeTrendChart(), "Team");
        // Series 1 of the trend chart is the actual series, and item 3 is its fourth point, whose
        // cumulative hours the next check traces.
        assertEquals("Actual", trend.getDataset().getSeriesKey(1));
        // 7 + 9 + 10 hours spent through Jan 22
        assertEquals(26.0, trend.getDataset().getYValue(1, 3), 1e-9);
        // Series 0 tooltips on the main dataset are labelled as the plan.
        assertTrue(tooltip(trend, 0, 1).startsWith("Plan: "));
    }

    @Test
    public void burnDownIsTheValueChartUpsideDown() {
        // The burn-down is checked point by point against the schedule's value chart data for the
        // first two series. Each burn-down value must be 100 minus the value chart's, so 0% earned
        // shows as 100 and full value as 0.
        XYDataset burn = plot(new BurnDownChart(), "Team").getDataset();
        XYDataset value = ((EVTaskList) env("Team").get("evTaskList"))
                .getSchedule().getValueChartData();
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < value.getItemCount(s); i++)
                assertEquals(100 - value.getYValue(s, i), burn.getYValue(s, i), 1e-9);
        // The first series starts at 100 and reaches 0 at its fifth point.
        assertEquals(100.0, burn.getYValue(0, 0), 1e-9);
        assertEquals(0.0, burn.getYValue(0, 4), 1e-9);
    }

    @Test
    public void controlChartsDrawMeanAndThreeSigmaLimits() {
        // variances -1, 1 and 2 hours: mean 2/3, sample sigma sqrt(7/3)
        XYDataset limits = plot(new CompletedPeriodsDirectTimeVarianceControlChart(),
            "Team").getDataset(1);
        // Dataset 1 holds the limit lines: series 0 is the mean, series 1 the upper limit and
        // series 2 the lower limit. With sigma about 1.528, the upper limit is about 5.25 and the
        // lower limit about -3.92.
        assertEquals(2.0 / 3, limits.getYValue(0, 0), 1e-9);
        assertEquals(2.0 / 3 + 3 * Math.sqrt(7.0 / 3), limits.getYValue(1, 1), 1e-9);
        assertEquals(2.0 / 3 - 3 * Math.sqrt(7.0 / 3), limits.getYValue(2, 0), 1e-9);

        // plan over actual time: the log chart's mean is the geometric mean
        XYPlot log = plot(new CompletedPeriodsPlanVsActControlChart(), "Team");
        assertTrue(log.getRangeAxis() instanceof LogarithmicAxis);
        // The ratios 480/420, 480/540 and 480/600 multiply to about 0.813. Its cube root, about
        // 0.933, is the mean line, which the tooltip prints as 0.93.
        double product = (480.0 / 420) * (480.0 / 540) * (480.0 / 600);
        assertEquals(Math.cbrt(product), log.getDataset(1).getYValue(0, 1), 1e-9);
        assertTrue(tooltip(log, 1, 1).startsWith("Mean: 0.93"));
    }

    @Test
    public void taskChartsNameTheirTasks() {
        XYPlot cpi = plot(new CPIControlChartCompletedTasks(), "Team");
        assertTrue(cpi.getRangeAxis() instanceof LogarithmicAxis);
        // CPI tooltips join the task path and its CPI: 10/9 rounds to 1.1, and 5/10 gives 0.5.
        assertEquals("/A/A1 : 1.1", tooltip(cpi, 0, 0));
        assertEquals("/A/A2 : 0.5", tooltip(cpi, 0, 1));

        // completed tasks: 10h planned / 9h spent and 5h / 10h; overall CPI 15/19
        XYPlot scatter = plot(new CompletedTasksScatterPlot(), "Team");
        assertTrue(tooltip(scatter, 0, 1).startsWith("/A/A2: (5"));
        // Dataset 1 is the overall CPI line. Its second point is labelled with 15/19, about 0.79,
        // shown as 0.8, while its first point has no tooltip at all.
        assertEquals("CPI = 0.8", tooltip(scatter, 1, 1));
        assertEquals(null, tooltip(scatter, 1, 0));
    }

    @Test
    public void completionDateSeriesCanBeHiddenAndShown() {
        // Uses the ChartPanel directly rather than plot(), because the test needs its popup menu.
        ChartPanel panel = chartPanel(new ConfidenceIntervalCompletionDateChart()
                .getWidgetComponent(env("Team"), new HashMap()));
        XYDataset data = panel.getChart().getXYPlot().getDataset();
        assertEquals(3, data.getSeriesCount());
        // The Forecast toggle is taken to be the last popup item. Each click removes or restores
        // the Forecast series, which comes back at the end as series 2.
        JMenuItem forecast = (JMenuItem) panel.getPopupMenu().getComponent(
            panel.getPopupMenu().getComponentCount() - 1);
        assertEquals("Forecast", forecast.getText());
        forecast.doClick();
        assertEquals(2, data.getSeriesCount());
        forecast.doClick();
        assertEquals("Forecast", data.getSeriesKey(2));

        // On the Both rollup, the member chart shows one series per member list, Team first and
        // then Mine.
        XYDataset members = plot(new ConfidenceIntervalMemberCompletionDateChart(),
            "Both").getDataset();
        assertEquals("Team", members.getSeriesKey(0));
        assertEquals("Mine", members.getSeriesKey(1));
    }

    @Test
    public void licenseFooterShowsTheTrialOnlyWhereNeeded() throws Exception {
        Component team = new BurnDownChart().getWidgetComponent(env("Team"), new HashMap());
        // The footer is whatever sits in the SOUTH slot of the LicensedChartPanel's BorderLayout.
        // For Team it is a JLabel with trial text; for Mine it is something other than a JLabel.
        Component footer = ((BorderLayout) ((LicensedChartPanel) team).getLayout())
                .getLayoutComponent(BorderLayout.SOUTH);
        assertTrue(((JLabel) footer).getText().contains("Trial period, ends"));
        Component mine = new BurnDownChart().getWidgetComponent(env("Mine"), new HashMap());
        assertFalse(((BorderLayout) ((LicensedChartPanel) mine).getLayout())
                .getLayoutComponent(BorderLayout.SOUTH) instanceof JLabel);

        StringWriter html = new StringWriter();
        // The HTML form embeds the chart as a 600 by 400 inline PNG and adds a license status div.
        // The div's class and link target differ between the Team list (trial) and the Mine list
        // (not needed, with an empty link).
        new EarnedValueTrendChart().writeChartAsHtml(html, env("Team"), new HashMap());
        assertTrue(html.toString().startsWith("<img width=\"600\" height=\"400\" "
                + "src=\"data:image/png;base64,iVBORw0KGgo"));
        assertTrue(html.toString().contains("licenseStatusTrial\"><a class=\"plain\" "
                + "target=\"_blank\" href=\"/extras/license/install\">"));
        html = new StringWriter();
        new EarnedValueTrendChart().writeChartAsHtml(html, env("Mine"), new HashMap());
        assertTrue(html.toString().contains("base64,"));
        assertTrue(html.toString().contains("licenseStatusNotNeeded\"><a class=\"plain\" "
                + "target=\"_blank\" href=\"/extras/license/about\"></a></div>"));
    }

}
