// Stand-in for the host dashboard: base of the EV charts, as a Swing widget or an HTML image.
package net.sourceforge.processdash.ev.ui.chart;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.DashboardContext;
import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVSchedule;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;

/**
 * A chart of an EV task list. Both forms build it the same way: createDataset, createChart,
 * adjustPlot. The widget then wraps it in getChartPanel; the HTML form writes it as an inline PNG
 * image.
 * <p>
 * The environment holds the task list under {@code evTaskList}, an optional filter under
 * {@code evTaskFilter}, the host's data under {@link TinyCGIBase#DATA_REPOSITORY} and
 * {@link TinyCGIBase#DASHBOARD_CONTEXT}, and the widget's own bundle under {@link #RESOURCES}.
 * The HTML form adds {@link #HTML_OUTPUT} to the environment it builds the chart with.
 */
public abstract class AbstractEVChart<D extends Dataset, P extends Plot> {

    /** Environment key of the widget's resource bundle. */
    public static final String RESOURCES = "RESOURCES";

    /** Environment key present while the chart is built for HTML output. */
    public static final String HTML_OUTPUT = "evHtmlOutputTag";

    private JFreeChart chart;

    public Component getWidgetComponent(Map environment, Map parameters) {
        D data = createDataset(environment, parameters);
        return getChartPanel(buildChart(data, environment, parameters), data);
    }

    public void writeChartAsHtml(Writer out, Map environment, Map parameters)
            throws IOException {
        Map env = new HashMap(environment);
        env.put(HTML_OUTPUT, Boolean.TRUE);
        JFreeChart chart = buildChart(createDataset(env, parameters), env,
            parameters);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ChartUtilities.writeChartAsPNG(png, chart, HTML_WIDTH, HTML_HEIGHT);
        out.write("<img width=\"" + HTML_WIDTH + "\" height=\"" + HTML_HEIGHT
                + "\" src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray())
                + "\">\n");
    }

    private JFreeChart buildChart(D data, Map environment, Map parameters) {
        chart = createChart(data);
        adjustPlot((P) chart.getPlot(), data, environment, parameters);
        return chart;
    }

    protected abstract D createDataset(Map env, Map params);

    protected abstract JFreeChart createChart(D data);

    /** Gives the plot a white background; subclasses add their own adjustments. */
    protected void adjustPlot(P plot, D data, Map environment, Map parameters) {
        plot.setBackgroundPaint(Color.white);
    }

    protected ChartPanel getChartPanel(JFreeChart chart, D data) {
        return new ChartPanel(chart);
    }

    /** A listener handing every event to {@link #propertyChangeNotify}. */
    protected PropertyChangeListener getPropertyChangeNotifier() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                propertyChangeNotify(evt);
            }
        };
    }

    /** Redraws the chart. */
    protected void propertyChangeNotify(PropertyChangeEvent evt) {
        if (chart != null)
            chart.fireChartChanged();
    }

    protected EVTaskList getTaskList(Map env) {
        return (EVTaskList) env.get("evTaskList");
    }

    protected EVSchedule getSchedule(Map env) {
        return getTaskList(env).getSchedule();
    }

    protected EVTaskFilter getTaskFilter(Map env) {
        return (EVTaskFilter) env.get("evTaskFilter");
    }

    protected DataRepository getDataRepository(Map env) {
        return (DataRepository) env.get(TinyCGIBase.DATA_REPOSITORY);
    }

    protected DashboardContext getDashContext(Map env) {
        return (DashboardContext) env.get(TinyCGIBase.DASHBOARD_CONTEXT);
    }

    /** The widget's bundle from the environment, else the host's global bundle. */
    protected Resources getResources(Map env) {
        Resources result = (Resources) env.get(RESOURCES);
        return (result != null ? result : Resources.getGlobalBundle());
    }

    private static final int HTML_WIDTH = 600;

    private static final int HTML_HEIGHT = 400;

}
