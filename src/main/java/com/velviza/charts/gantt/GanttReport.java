/*
 * Serves a standalone HTML page that draws a Gantt chart for one earned-value task list named in
 * the report settings. The list is opened, recalculated with dependency data, turned into a merged
 * list if it is a rollup, and wrapped in an EVGanttTask tree. A GanttChartWriter renders that
 * tree. A license helper decides whether the chart body appears and writes a footer either way.
 */
package com.velviza.charts.gantt;

import com.velviza.charts.ChartLicenseUtils;
import com.velviza.charts.LicensedChartHtmlHelper;

import java.io.IOException;

import net.sourceforge.processdash.ev.EVDependencyCalculator;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListMerged;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.ev.ui.EVReportSettings;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;

public class GanttReport extends TinyCGIBase {

    @Override
    protected void writeContents() throws IOException {
        EVReportSettings settings = new EVReportSettings(getDataRepository(),
                parameters, getPrefix());
        String taskListName = settings.getTaskListName();
        // A null result means no list has this name. It becomes a 404 before any page output is
        // written.
        EVTaskList taskList = EVTaskList.openExisting(taskListName,
            getDataRepository(), getPSPProperties(), getObjectCache(), false);
        if (taskList == null)
            throw new TinyCGIException(404, "Not Found",
                    "No such task/schedule");
        EVDependencyCalculator depCalc = new EVDependencyCalculator(
                getDataRepository(), getPSPProperties(), getObjectCache());
        // The dependency calculator is attached before recalc() so that the recalculation can use
        // it.
        taskList.setDependencyCalculator(depCalc);
        taskList.recalc();
        if (taskList instanceof EVTaskListRollup) {
            // A rollup is replaced by a merged view, with no filter passed in. The chart root is
            // then taken from this merged list, not from the rollup.
            taskList = new EVTaskListMerged(taskList, true, true, null);
        }

        boolean hideAssignedTo = settings.getBool("hideAssignedTo");
        GanttDateStyle dateStyle = GanttConfigurationHelper.getDateStyle(settings);

        GanttChartWriter w = new GanttChartWriter();
        w.setRoot(new EVGanttTask(taskList.getTaskRoot(), taskList.getID(),
                dateStyle, hideAssignedTo));
        // Exported pages get no config button, because they are viewed outside the live server.
        w.setShowConfigButton(!isExporting());
        w.setConfigPrefix(settings.getSettingsPrefix());

    	out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 " +
                "Transitional//EN\"\n    " +
                "\"http://www.w3.org/TR/html4/loose.dtd\">\n");
        out.write("<html><head>\n<title>");
        // The display name is list text inserted into HTML, so it is escaped here and again in the
        // heading.
        out.write(HTMLUtils.escapeEntities(taskList.getDisplayName()));
        out.write("</title>\n");
        out.write(w.getHeaderItems());
        out.write("</head>\n<body>\n");
		out.write("<h1>");
		out.write(HTMLUtils.escapeEntities(taskList.getDisplayName()));
		out.write("</h1>\n");

		LicensedChartHtmlHelper helper = new LicensedChartHtmlHelper(taskList)
                .setResources(ChartLicenseUtils.GANTT_RESOURCES)
                .setExporting(settings.isExporting());
        // Only the chart body depends on the license check. The footer below is written whether or
        // not the chart appears.
        if (helper.shouldShowChart())
            w.write(out);

        helper.writeLicenseFooter(out);

        // The archive link is offered only in the live view and is left out of exported copies.
        if (!isExporting())
            out.write("<p class='exportFooter'><a href=\"/dash/archive.class\">" +
            		GanttChartWriter.resources.getHTML("Save_Archive_Msg") +
            		"</a></p>\n");

        out.write("</body></html>");
    }

}
