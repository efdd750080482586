/*
 * Builds a disc chart of in-progress leaf tasks from an EV task list. createDataset filters the
 * list to in-progress leaf tasks, further narrowed by the caller's task filter, and fetches
 * plan-versus-actual direct time. createChart turns the first column into a pie dataset for a
 * DiscPlot. adjustPlot then installs colors, HTML tooltips, an overspent renderer and a legend
 * axis scaled in minutes and hours. configHelper holds the widget settings and exists only after
 * adjustPlot has run, so the configuration methods and propertyChangeNotify depend on that order.
 */
package com.velviza.charts;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Map;

import net.sourceforge.processdash.ev.EVLeafTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilterCondition;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.ev.ui.chart.EVTaskKey;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.lib.chart.DiscLegendAxis;
import net.sourceforge.processdash.ui.lib.chart.DiscPlot;
import net.sourceforge.processdash.ui.lib.chart.OverspentDiscItemRenderer;
import net.sourceforge.processdash.ui.snippet.ConfigurableSnippetWidget;
import net.sourceforge.processdash.ui.snippet.WidgetConfigurationHelper;
import net.sourceforge.processdash.ui.web.reports.DiscChart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

public class TasksInProgressDiscChart
        extends
        AbstractLicensedEVChart<CategoryDataset, DiscPlot>
        implements ConfigurableSnippetWidget {

    private static final Resources resources =
        Resources.getDashBundle("Extras.Snippet.Tasks_In_Progress_Disc_Chart");

    /**
     * Assigned in createChart and read later by propertyChangeNotify.
     */
    private DiscPlot plot;

    private WidgetConfigurationHelper configHelper;


    protected JFreeChart createChart(CategoryDataset data) {
        // TableOrder.BY_COLUMN with index 0 takes the dataset's first column, keyed by row, as the
        // disc values.
        PieDataset pieData = new CategoryToPieDataset(data,
                TableOrder.BY_COLUMN, 0);
        plot = new DiscPlot(pieData);
        // No title, and false turns off the standard legend; the plot's legend axis is set in
        // adjustPlot.
        return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
    }

    @Override
    protected void adjustPlot(DiscPlot plot, CategoryDataset data,
            Map environment, Map parameters) {
        plot.setDrawingSupplier(DiscChart.DRAWING_SUPPLIER_FACTORY
                .newDrawingSupplier());

        EVTaskList taskList = getTaskList(environment);
        // The Assigned To row appears only for rollup task lists, and the hideAssignedTo parameter
        // can suppress it even then.
        boolean showAssignedTo = taskList instanceof EVTaskListRollup
                && !parameters.containsKey("hideAssignedTo");
        String tooltipFormat = getTooltipFormat(showAssignedTo);
        // Positions 1 to 4 correspond to the {1} through {4} placeholders that getTooltipFormat
        // writes; {1} is left out of the format when showAssignedTo is false.
        final int[] tooltipColumns = { -88888, // put an empty column in this
                                                // position
                10,                             // assigned to
                3, 6, 20 };                     // plan time, act time, % spent

        // configHelper must exist before getOverspentColor is called for the renderer below.
        configHelper = new WidgetConfigurationHelper(
                "/extras/tasksInProgressConfig.xml", getResources(environment),
                getPropertyChangeNotifier(), parameters,
                new String[] { OVERSPENT_COLOR });
        plot.setToolTipGenerator(new TasksInProgressTooltipGenerator(taskList,
                tooltipFormat, tooltipColumns));

        plot.setDiscRenderer(new OverspentDiscItemRenderer(data,
                getOverspentColor()));

        plot.setLegendAxis(new DiscLegendAxis(getLegendTickUnits()));
    }

    private String getTooltipFormat(boolean showAssignedTo) {
        StringBuilder result = new StringBuilder();
        result.append("<html><body>{0}<table>");
        if (showAssignedTo)
            appendTooltipTableRow(result, "Assigned_To_Label", 1);
        appendTooltipTableRow(result, "Plan_Time_Label", 2);
        appendTooltipTableRow(result, "Actual_Time_Label", 3);
        appendTooltipTableRow(result, "Percent_Spent_Label", 4);
        result.append("</table></body></html>");
        return result.toString();
    }

    private void appendTooltipTableRow(StringBuilder b, String key, int pos) {
        // Each call adds one row: a right-aligned bold label wrapped in single quotes and followed
        // by a colon, then a cell holding the {pos} placeholder.
        b.append("<tr><td align=\"right\"><b>'")
                .append(resources.getHTML(key))
                .append("':</b></td><td>{").append(pos)
                .append("}</td></tr>");
    }


    /**
     * Red is the default. The names white, black and red are matched case-insensitively, and any
     * other non-null text is parsed by Color.decode, so "#00FF00" gives green.
     */
    private Color getOverspentColor() {
        Color result = Color.red;
        String setting = (String) configHelper.get(OVERSPENT_COLOR);
        // An unparseable setting, such as "pink", makes Color.decode throw; the exception is
        // swallowed and red stays.
        try {
            if ("white".equalsIgnoreCase(setting))
                result = Color.white;
            else if ("black".equalsIgnoreCase(setting))
                result = Color.black;
            else if ("red".equalsIgnoreCase(setting))
                result = Color.red;
            else if (setting != null)
                result = Color.decode(setting);
        } catch (Exception e) {}
        return result;
    }


    @Override
    protected CategoryDataset createDataset(Map env, Map params) {
        // In-progress leaf tasks are kept first, and any filter from the environment is appended
        // to narrow the set further.
        EVTaskFilter filter = new EVLeafTaskFilter(
                new EVTaskFilterCondition[] { EVLeafTaskFilter.IN_PROGRESS })
                .appendFilter(getTaskFilter(env));
        return getTaskList(env).getPlanVsActualDirectTimeData(filter);
    }


    private class TasksInProgressTooltipGenerator implements
            PieToolTipGenerator {

        private EVTaskList.EVTaskTooltipGenerator evTaskTooltipGenerator;

        public TasksInProgressTooltipGenerator(EVTaskList taskList,
                String tooltipFormat, int[] columns) {
            evTaskTooltipGenerator = taskList.getTooltipGenerator(
                    tooltipFormat, columns);
        }

        public String generateToolTip(PieDataset dataset, Comparable key) {
            String tooltip = null;
            // Keys that are not EVTaskKey get a null tooltip, which means none is shown.
            if (key instanceof EVTaskKey)
                tooltip = evTaskTooltipGenerator
                        .getTooltip(((EVTaskKey) key).getTask());
            return tooltip;
        }
    }


    /**
     * Tick sizes are in minutes. The first six are labeled in minutes, and the rest are multiples
     * of 60 labeled in hours, from 1 to 1000 hours.
     */
    public static TickUnitSource getLegendTickUnits() {
        TickUnits units = new TickUnits();

        NumberFormat minutes =
            new TimeFormat(1.0, resources.getString("Minutes"));
        units.add(new NumberTickUnit(1.0, minutes));
        units.add(new NumberTickUnit(5.0, minutes));
        units.add(new NumberTickUnit(10.0, minutes));
        units.add(new NumberTickUnit(20.0, minutes));
        units.add(new NumberTickUnit(25.0, minutes));
        units.add(new NumberTickUnit(50.0, minutes));

        NumberFormat hours = new TimeFormat(HOURS, resources.getString("Hours"));
        units.add(new NumberTickUnit(HOURS*1, hours));
        units.add(new NumberTickUnit(HOURS*2, hours));
        units.add(new NumberTickUnit(HOURS*5, hours));
        units.add(new NumberTickUnit(HOURS*10, hours));
        units.add(new NumberTickUnit(HOURS*20, hours));
        units.add(new NumberTickUnit(HOURS*25, hours));
        units.add(new NumberTickUnit(HOURS*50, hours));
        units.add(new NumberTickUnit(HOURS*100, hours));
        units.add(new NumberTickUnit(HOURS*200, hours));
        units.add(new NumberTickUnit(HOURS*250, hours));
        units.add(new NumberTickUnit(HOURS*500, hours));
        units.add(new NumberTickUnit(HOURS*1000, hours));

        return units;
    }

    private static class TimeFormat extends DecimalFormat {
        /**
         * Divisor from minutes to the displayed unit: 1 for minutes, 60 for hours.
         */
        double ratio;
        String zeroSuffix;
        private TimeFormat(double ratio, String zeroSuffix) {
            this.ratio = ratio;
            this.zeroSuffix = zeroSuffix;
            setMaximumFractionDigits(2); // with 3, the JDK's fast path skips format() below
        }
        @Override
        public StringBuffer format(double number, StringBuffer result,
                FieldPosition fieldPosition) {
            number = number / ratio;
            super.format(number, result, fieldPosition);
            // Only values that round to zero get the unit name, so 0 renders as "0 Minutes" while
            // 120 with the hours format renders as "2".
            if (Math.abs(number) < 0.01)
                result.append(" ").append(zeroSuffix);
            return result;
        }
        @Override
        public StringBuffer format(long number, StringBuffer result,
                FieldPosition fieldPosition) {
            // Long values take the same divide-and-suffix path as doubles.
            return format((double) number, result, fieldPosition);
        }
    }


    public Map getConfigurationParameters() {
        return configHelper.getConfigurationParameters();
    }

    public Component getWidgetConfigurationPane() {
        return configHelper.getWidgetConfigurationPane();
    }

    public void setConfigurationParameters(Map parameters) {
        configHelper.setConfigurationParameters(parameters);
    }

    protected void propertyChangeNotify(PropertyChangeEvent evt) {
        // Reuses the renderer from adjustPlot, updates its color from the current settings and
        // sets it on the plot again.
        OverspentDiscItemRenderer r = (OverspentDiscItemRenderer) plot
                .getDiscRenderer();
        r.setOverspentColor(getOverspentColor());
        plot.setDiscRenderer(r);
    }


    /**
     * Minutes per hour, since all chart values are in minutes.
     */
    private static final int HOURS = 60;

    /**
     * Setting key read through configHelper and listed among its configurable parameters.
     */
    private static final String OVERSPENT_COLOR = "Overspent_Color";

}
