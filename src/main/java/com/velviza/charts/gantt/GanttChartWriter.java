package com.velviza.charts.gantt;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.ev.EVCalculator;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.util.HTMLUtils;

/**
 * Writes a tree of Gantt tasks as a plain HTML table: one row per task, indented by its depth,
 * with a bar placed on a time scale that all rows share. The markup needs the items from
 * {@link #getHeaderItems()} in the page head.
 */
public class GanttChartWriter {

    static Resources resources = Resources.getDashBundle("Extras.Gantt");

    private GanttTask root;

    /* summary rows deeper than this start collapsed; the root is at level 1 */
    private int showLevels = Integer.MAX_VALUE;

    private boolean showConfigButton;

    /* the prefix of every element ID in the chart */
    private String chartId = "tsg";

    /* the time scale shared by all rows, in milliseconds */
    private long scaleStart = Long.MAX_VALUE, scaleEnd = Long.MIN_VALUE;

    /* row names by task identifier, to name each row's dependencies */
    private Map<Object, String> namesById = new HashMap<>();

    /* the assigned-to column is left out when no row has a value for it */
    private boolean showAssignedTo;

    private Writer out;

    private int rowNum;

    public void setRoot(GanttTask root) {
        this.root = root;
    }

    public void setShowLevels(int showLevels) {
        this.showLevels = showLevels;
    }

    public void setShowConfigButton(boolean showConfigButton) {
        this.showConfigButton = showConfigButton;
    }

    /**
     * The chosen settings come back as the page's own request parameters (see
     * GanttConfigurationHelper), so the chooser needs no settings prefix and this one is unused.
     */
    public void setConfigPrefix(String configPrefix) {
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public String getHeaderItems() {
        return new GanttTaskDataWriter().getHeaderItems();
    }

    public void write(Writer out) throws IOException {
        this.out = out;
        scan(root);
        if (scaleEnd <= scaleStart)
            scaleEnd = scaleStart + DAY_MILLIS;

        out.write("<div class=\"tsGantt\" id=\"" + chartId + "\">\n");
        if (showConfigButton)
            writeConfigButton();
        out.write("<table class=\"tsgChart\">\n<tr class=\"tsgHeader\"><th>"
                + resources.getHTML("Columns.Task") + "</th>");
        if (showAssignedTo)
            out.write("<th>" + resources.getHTML("Columns.Assigned_To") + "</th>");
        out.write("<th>" + resources.getHTML("Columns.Dates") + "</th><th>"
                + resources.getHTML("Columns.Percent_Complete") + "</th>"
                + "<th class=\"tsgTimeline\"><div class=\"tsgLane\">");
        writeScale();
        out.write("</div></th></tr>\n");
        writeRow(root, 1, true);
        out.write("</table>\n</div>\n");
    }

    /** Finds the time scale, the row names by identifier, and whether anyone is assigned. */
    private void scan(GanttTask t) {
        if (hasBar(t)) {
            scaleStart = Math.min(scaleStart, t.getStart().getTime());
            scaleEnd = Math.max(scaleEnd, t.getFinish().getTime());
        }
        if (t.getIdentifiers() != null)
            for (Object id : t.getIdentifiers())
                namesById.put(id, t.getName());
        if (t.getAssignedTo() != null)
            showAssignedTo = true;
        if (t.getChildren() != null)
            for (GanttTask child : t.getChildren())
                scan(child);
    }

    /**
     * The chooser reloads the page with the {@link GanttConfigurationHelper#DATE_STYLE_SETTING}
     * parameter set to the chosen style (see tsGantt.js).
     */
    private void writeConfigButton() throws IOException {
        out.write("<div class=\"tsgConfig\"><button type=\"button\" "
                + "onclick=\"tsGantt.config('" + chartId + "')\">"
                + resources.getHTML("Config_Button") + "</button>\n<select id=\""
                + chartId + "_config\" name=\""
                + GanttConfigurationHelper.DATE_STYLE_SETTING
                + "\" style=\"display:none\" onchange=\"tsGantt.setDateStyle(this)\">");
        for (GanttDateStyle style : GanttDateStyle.values())
            out.write("<option value=\"" + style.name() + "\""
                    + (style == GanttConfigurationHelper.DEFAULT_DATE_STYLE
                            ? " selected" : "") + ">"
                    + resources.getHTML("Date_Style." + style.name()) + "</option>");
        out.write("</select></div>\n");
    }

    /**
     * Writes a label every week of a scale shorter than 90 days, else at the start of every month
     * (every second month for a scale of one to two years, and so on).
     */
    private void writeScale() throws IOException {
        if (scaleStart == Long.MAX_VALUE)
            return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(scaleStart);
        boolean weekly = (scaleEnd - scaleStart < 90 * DAY_MILLIS);
        if (!weekly)
            c = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
        int step = (weekly ? 7 : 1 + (int) ((scaleEnd - scaleStart) / (365 * DAY_MILLIS)));
        while (c.getTimeInMillis() < scaleEnd) {
            out.write("<span class=\"tsgTick\" style=\"left:"
                    + percent(c.getTimeInMillis() - scaleStart) + "%\">"
                    + (weekly ? DateRange.DATE_FMT : MONTH_FMT).format(c.getTime())
                    + "</span>");
            c.add(weekly ? Calendar.DATE : Calendar.MONTH, step);
        }
    }

    private void writeRow(GanttTask t, int depth, boolean visible)
            throws IOException {
        List<GanttTask> children = t.getChildren();
        boolean hasChildren = children != null && !children.isEmpty();
        boolean expanded = depth <= showLevels;

        out.write("<tr id=\"" + chartId + "_r" + (rowNum++) + "\" class=\"tsgRow"
                + (hasChildren && !expanded ? " tsgCollapsed" : "")
                + "\" data-depth=\"" + depth + "\""
                + (visible ? "" : " style=\"display:none\"") + ">");

        // name, with a toggle for rows that have children, and the dependencies
        out.write("<td class=\"tsgName\" style=\"padding-left:" + (depth - 1)
                + ".5em\">");
        if (hasChildren)
            out.write("<a href=\"#\" class=\"tsgToggle\" "
                    + "onclick=\"return tsGantt.toggle(this)\"></a>");
        out.write(HTMLUtils.escapeEntities(t.getName()));
        writeDependencies(t);
        out.write("</td>");

        if (showAssignedTo)
            out.write("<td class=\"tsgAssigned\">" + (t.getAssignedTo() == null
                    ? "" : HTMLUtils.escapeEntities(t.getAssignedTo())) + "</td>");
        out.write("<td class=\"tsgDates\">"
                + new DateRange(goodDate(t.getStart()), goodDate(t.getFinish()))
                + "</td>");
        Double pct = t.getPercentComplete();
        out.write("<td class=\"tsgPct\">"
                + (pct == null ? "" : PCT_FMT.format(pct)) + "</td>");

        // the bar, with its completed part shaded
        out.write("<td class=\"tsgTimeline\"><div class=\"tsgLane\">");
        if (hasBar(t)) {
            long start = t.getStart().getTime();
            out.write("<div class=\"tsgBar "
                    + (t.getType() == GanttTask.BarType.SUMMARY ? "tsgSummary"
                            : "tsgTask") + "\" style=\"left:"
                    + percent(start - scaleStart) + "%;width:"
                    + percent(t.getFinish().getTime() - start) + "%\">");
            if (pct != null)
                out.write("<div class=\"tsgDone\" style=\"width:"
                        + Math.round(Math.max(0, Math.min(1, pct)) * 100)
                        + "%\"></div>");
            out.write("</div>");
        }
        out.write("</div></td></tr>\n");

        if (hasChildren)
            for (GanttTask child : children)
                writeRow(child, depth + 1, visible && expanded);
    }

    private void writeDependencies(GanttTask t) throws IOException {
        if (t.getDependencies() == null)
            return;
        List<String> names = new ArrayList<>();
        for (Object dep : t.getDependencies()) {
            String name = namesById.get(dep);
            if (name != null)
                names.add(name);
        }
        if (!names.isEmpty())
            out.write(" <span class=\"tsgDeps\">" + HTMLUtils.escapeEntities(
                resources.format("Depends_On_FMT", String.join(", ", names)))
                    + "</span>");
    }

    /** Gives a length of time as a percentage of the scale, to two decimals. */
    private double percent(long millis) {
        return Math.round(millis * 10000.0 / (scaleEnd - scaleStart)) / 100.0;
    }

    private static boolean hasBar(GanttTask t) {
        return goodDate(t.getStart()) != null && goodDate(t.getFinish()) != null;
    }

    private static Date goodDate(Date d) {
        return (EVCalculator.badDate(d) ? null : d);
    }

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static final DateFormat MONTH_FMT = new SimpleDateFormat("MMM yyyy");

    private static final NumberFormat PCT_FMT = NumberFormat.getPercentInstance();

}
