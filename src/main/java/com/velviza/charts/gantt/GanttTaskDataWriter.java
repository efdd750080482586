/*
 * Embeds the Gantt chart as one view inside a host page that shows task-list data. It supplies the
 * view's id, its localized name, and the stylesheet and scripts the chart needs. Unlike the
 * standalone report, it receives an already opened task list, a filter and a namespace from its
 * caller. It writes the chart inside a wrapper div.
 */
package com.velviza.charts.gantt;

import com.velviza.charts.ChartLicenseUtils;
import com.velviza.charts.LicensedChartHtmlHelper;

import java.io.IOException;
import java.io.Writer;

import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListMerged;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.ev.ui.EVReportSettings;
import net.sourceforge.processdash.ev.ui.EVTaskDataWriter;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;

public class GanttTaskDataWriter implements EVTaskDataWriter {

    public String getID() {
        return "gantt";
    }

    public String getDisplayName() {
        return GanttChartWriter.resources.getString("Gantt_View");
    }

    public String getHeaderItems() {
        return ""
                + "<link rel='stylesheet' type='text/css' href='/extras/tsGantt.css'>\n"
                + "<script type='text/javascript' src='/lib/prototype.js'></script>\n"
                + "<script type='text/javascript' src='/extras/tsGantt.js'></script>\n"
                ;
    }

    public void write(Writer out, EVTaskList taskList, EVTaskFilter filter,
            EVReportSettings settings, String namespace) throws IOException {

        // The wrapper div is opened here and closed at the end even when the chart is suppressed,
        // so the surrounding page markup stays balanced.
        out.write("<div class=\"tsGanttContentWrapper\">");

		LicensedChartHtmlHelper helper = new LicensedChartHtmlHelper(taskList)
                .setResources(ChartLicenseUtils.GANTT_RESOURCES)
                .setExporting(settings.isExporting());
        if (helper.shouldShowChart()) {
            // A rollup is merged only when the chart will be shown. The caller's filter is
            // applied, and leaf preservation follows the settings.
            if (taskList instanceof EVTaskListRollup) {
                taskList = new EVTaskListMerged(taskList, true,
                        settings.shouldMergePreserveLeaves(), filter);
            }

            boolean hideAssignedTo = settings.getBool("hideAssignedTo");
            GanttDateStyle dateStyle = GanttConfigurationHelper.getDateStyle(settings);

            GanttChartWriter w = new GanttChartWriter();
            w.setRoot(new EVGanttTask(taskList.getTaskRoot(), taskList.getID(),
                    dateStyle, hideAssignedTo));
            // Prefixing the id with the namespace keeps several charts on one page distinct. For
            // example, namespace "p1_" gives "p1_tsg".
            w.setChartId(namespace + "tsg");
            w.setShowConfigButton(!settings.isExporting());
            w.setConfigPrefix(settings.getSettingsPrefix());
            w.write(out);
        }
        // The license footer is written whether or not the chart was drawn.
        helper.writeLicenseFooter(out);

        out.write("</div>\n");
    }
}
