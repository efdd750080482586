/*
 * Loads the shared task lists once, then drives the disc chart and the commit chart through their
 * widgets, drawing each to an image to read back its entities and pixels. The disc chart's
 * overspent colour is changed both by parameters and through its configuration pane. The commit
 * chart is checked for its default rows and for a click through to the activity page. A
 * configuration is also applied live, saved as parameters and restored into a new chart.
 */
package com.velviza.charts;

import static com.velviza.charts.ChartTestData.chartPanel;
import static com.velviza.charts.ChartTestData.env;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velviza.charts.commit.CommitChart;
import com.velviza.charts.commit.CommitChartCalculator;
import com.velviza.charts.commit.CommitChartDataset;
import com.velviza.charts.commit.CommitChartSettings;
import com.velviza.charts.commit.CommitChartTableModel;
import com.velviza.charts.gantt.FilteredActivityChart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.lib.chart.DiscPlot;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The disc chart and the commit chart, with their configuration panes. */
public class ConfigurableChartsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void openDataset() throws Exception {
        // No settings lines are given here, unlike ChartScrimTest's trial date line.
        ChartTestData.open(tmp.getRoot(), "");
    }

    /**
     * Renders at 600 by 400, hands the image back through the one-element array, and returns a
     * copy of the entity list so callers can filter it.
     */
    private static List<ChartEntity> draw(JFreeChart chart, BufferedImage[] image) {
        ChartRenderingInfo info = new ChartRenderingInfo();
        image[0] = chart.createBufferedImage(600, 400, info);
        return new ArrayList<ChartEntity>(info.getEntityCollection().getEntities());
    }

    /**
     * Depth-first search that checks the component itself before its children and returns the
     * first match in child order, or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        for (Component child : ((Container) c).getComponents())
            if (child instanceof Container && find(child, type) != null)
                return find(child, type);
        return null;
    }

    /**
     * Parses to local midnight in the default time zone as epoch milliseconds, which the checks
     * below compare with a delta of 0.
     */
    private static long date(String yyyyMMdd) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd).getTime();
    }

    @Test
    public void discChartShowsOverspentTasksInTheConfiguredColour() throws Exception {
        TasksInProgressDiscChart chart = new TasksInProgressDiscChart();
        JFreeChart jfc = chartPanel(chart.getWidgetComponent(env("Team"), new HashMap()))
                .getChart();
        BufferedImage[] image = new BufferedImage[1];
        List<PieSectionEntity> discs = new ArrayList<PieSectionEntity>();
        for (ChartEntity e : draw(jfc, image))
            if (e instanceof PieSectionEntity)
                discs.add((PieSectionEntity) e);
        // one disc per task in progress, B1 (overspent) and B2, with its tooltip table
        assertEquals(2, discs.size());
        // B1 plans 600 minutes and has 720 actual, shown as 10:00 and 12:00, and 720 / 600 gives
        // the 120% spent.
        assertTrue(discs.get(0).getToolTipText().matches("<html><body>B1<table>.*"
                + "Planned time:</b></td><td>10:00</td>.*12:00.*120%.*"));
        // 0xFFFF0000 is opaque red in ARGB; B2's colour is kept to prove later that only the
        // overspent disc changes.
        assertEquals(0xFFFF0000, centre(image[0], discs.get(0)));
        int b2 = centre(image[0], discs.get(1));

        chart.setConfigurationParameters(Collections.singletonMap("Overspent_Color",
            "#00FF00"));
        // The same JFreeChart is redrawn, and its first pie entity is again B1.
        discs.set(0, (PieSectionEntity) draw(jfc, image).stream()
                .filter(e -> e instanceof PieSectionEntity).findFirst().get());
        assertEquals(0xFF00FF00, centre(image[0], discs.get(0)));
        assertEquals(b2, centre(image[0], discs.get(1)));

        // the configuration pane applies a choice at once
        find(chart.getWidgetConfigurationPane(), JComboBox.class).setSelectedItem("black");
        DiscPlot plot = (DiscPlot) jfc.getPlot();
        // The combo choice reaches the live plot's renderer with no further call to
        // setConfigurationParameters, and the stored parameter keeps the colour name as chosen.
        assertEquals(Color.black, plot.getDiscRenderer().getDiscPaint(plot,
            discs.get(0).getSectionKey()));
        assertEquals(Collections.singletonMap("Overspent_Color", "black"),
            chart.getConfigurationParameters());
    }

    private static int centre(BufferedImage image, ChartEntity disc) {
        return image.getRGB((int) disc.getArea().getBounds2D().getCenterX(),
            (int) disc.getArea().getBounds2D().getCenterY());
    }

    @Test
    public void commitChartShowsATopLevelTaskARow() throws Exception {
        Map params = Collections.singletonMap("evCustomSnippetName", "Commitments");
        ChartPanel panel = chartPanel(new CommitChart().getWidgetComponent(env("Team"),
            params));
        assertEquals("Commitments", panel.getChart().getTitle().getText());
        CommitChartDataset data = (CommitChartDataset) panel.getChart().getXYPlot()
                .getDataset();
        assertEquals(Arrays.asList("A", "B"), data.getRowLabels());
        // B is committed to its baseline, Jan 15-19, and forecast for Jan 15 - Feb 2
        assertEquals(date("2024-01-15"), data.getStartXValue(2, 1), 0);
        assertEquals(date("2024-01-19"), data.getEndXValue(2, 1), 0);
        assertEquals(date("2024-02-02"), data.getEndXValue(1, 1), 0);
        // A is done (its completed bar covers its projected bar), B has no earned value yet
        assertEquals(1, data.getItemCount(0));
        assertEquals(data.getEndXValue(1, 0), data.getEndXValue(0, 0), 0);
        // a calculator with no settings shows the same default rows
        CommitChartDataset defaults = new CommitChartDataset();
        // A null settings argument gives the default rows, one per top-level task.
        new CommitChartCalculator((EVTaskList) env("Team").get("evTaskList"), null, defaults,
                ChartTestData.DATA).recalc();
        assertEquals(Arrays.asList("A", "B"), defaults.getRowLabels());
        assertEquals(date("2024-02-02"), defaults.getEndXValue(1, 1), 0);

        // a click on B's bar opens the activity page of row B
        ChartEntity bar = draw(panel.getChart(), new BufferedImage[1]).stream()
                .filter(e -> "?row=1".equals(e.getURLText())).findFirst().get();
        // The click's URL is read from standard output, which is restored in finally so that a
        // failing click leaves later output intact.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 1,
                    1, 1, false, MouseEvent.BUTTON1);
            // Each registered chart mouse listener receives the click as if it landed on B's bar,
            // whose URL text is ?row=1.
            for (Object l : panel.getListeners(ChartMouseListener.class))
                ((ChartMouseListener) l).chartMouseClicked(new ChartMouseEvent(panel
                        .getChart(), click, bar));
        } finally {
            System.setOut(stdout);
        }
        String url = printed.toString().trim();
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/extras/activity?id="));
        Map env = env("Team");
        // Everything after the '?' is served to the activity page as its query string, so the page
        // applies the clicked row's filter.
        env.put(TinyCGIBase.QUERY_STRING, url.substring(url.indexOf('?') + 1));
        env.put(TinyCGIBase.SCRIPT_NAME, "/extras/activity");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        new FilteredActivityChart().service(null, page, env);
        // Row 1 is B, so B1 is listed and A1 from row A is not.
        assertTrue(page.toString("UTF-8").contains(">B1<"));
        assertTrue(!page.toString("UTF-8").contains(">A1<"));
    }

    @Test
    public void commitChartConfigurationIsAppliedSavedAndRestored() throws Exception {
        CommitChart chart = new CommitChart();
        CommitChartDataset live = (CommitChartDataset) chartPanel(chart
                .getWidgetComponent(env("Team"), new HashMap())).getChart().getXYPlot()
                .getDataset();
        Map params = new HashMap();
        // One row named Build, filtered to the subtask path /B and committed to baseline dates,
        // with replan as the date style.
        params.put("DateStyle", "REPLAN");
        params.put("ChartRow", "1");
        params.put("ChartRow1_Description", "Build");
        params.put("ChartRow1_SubtaskFilter", "/B");
        params.put("ChartRow1_CommitUsesBaseline", "true");
        chart.setConfigurationParameters(params);
        // the chart follows the new settings
        Thread.sleep(300);
        // After the pause, an empty task runs on the Swing event thread, so anything already
        // queued there has finished before the check.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(Arrays.asList("Build"), live.getRowLabels());

        Map saved = chart.getConfigurationParameters();
        // The /B path is saved as B's task ID from the Team list, t:2.
        assertEquals("t:2", saved.get("ChartRow1_SubtaskFilterIDs"));
        CommitChart restored = new CommitChart();
        CommitChartDataset data = (CommitChartDataset) chartPanel(restored
                .getWidgetComponent(env("Team"), saved)).getChart().getXYPlot().getDataset();
        assertEquals(Arrays.asList("Build"), data.getRowLabels());
        // replan dates: B2 has none of its own, so its plan end of Jan 29 is used
        assertEquals(date("2024-01-29"), data.getEndXValue(1, 0), 0);
        assertEquals(saved, restored.getConfigurationParameters());
        // deleting every row of the table leaves its one blank row
        CommitChartSettings rows = new CommitChartSettings();
        rows.loadFromParamMap(params);
        CommitChartTableModel model = new CommitChartTableModel(rows);
        model.deleteRows(0, model.getRowCount() - 1);
        assertEquals(1, model.getRowCount());

        // a row that filters by label only has no subtask IDs to save
        params.remove("ChartRow1_SubtaskFilter");
        params.put("ChartRow1_LabelFilter", "review");
        // The changed map, now with a label filter in place of the subtask filter, is applied to
        // the chart that was already restored.
        restored.setConfigurationParameters(params);
        saved = restored.getConfigurationParameters();
        assertEquals("review", saved.get("ChartRow1_LabelFilter"));
        assertTrue(!saved.containsKey("ChartRow1_SubtaskFilterIDs"));
    }

}
