package com.velviza.charts.kanban;

import com.velviza.charts.ChartLicenseUtils;
import com.velviza.charts.LicensedChartHtmlHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.ev.DefaultLeafNameSimplifier;
import net.sourceforge.processdash.ev.DefaultTaskLabeler;
import net.sourceforge.processdash.ev.EVCalculator;
import net.sourceforge.processdash.ev.EVDependencyCalculator;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.ev.ui.EVReport;
import net.sourceforge.processdash.ev.ui.EVReportSettings;
import net.sourceforge.processdash.hier.HierarchyNameSimplifier;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

/**
 * Kanban board for an EV task list. It can also return the HTML for a single task block, or switch
 * on the add-task feature.
 */
public class KanbanReport extends TinyCGIBase {

    static final String TASK_ID_PARAM = "taskId";

    private static final String ADD_TASK_ENABLED_SETTING = "extras.kanban.enableAddTask";

    private static final Resources resources = KanbanReportWriter.resources;


    @Override
    protected void doGet() throws IOException {
        if (!maybeEnableTaskCreation())
            writeReport();
    }

    /**
     * Returns true only when it has already written a complete response. "showAdd" stores the
     * setting persistently; under a project prefix the report is still drawn afterwards.
     */
    private boolean maybeEnableTaskCreation() {
        if (parameters.containsKey("showAdd")) {
            InternalSettings.set(ADD_TASK_ENABLED_SETTING, "true");
            if (!StringUtils.hasValue(getPrefix())) {
                // if we enabled the task creation feature from the root namespace,
                // write out a message so the user knows what happened.
                writeHeader();
                out.write("<html><body><h2>Enabled creation of new tasks" +
                        "</h2></body></html>");
                return true;
            }
        }
        return false;
    }

    private void writeReport() throws IOException {
        EVReportSettings settings = new EVReportSettings(getDataRepository(),
                parameters, getPrefix());
        String taskListName = settings.getTaskListName();
        // Without a task list name neither the sundry tasks nor the title can be determined.
        if (taskListName == null)
            throw new IOException("No EV task list specified.");

        // read the sundry tasks data from the data repository.
        SundryTaskSet sundryTasks = new SundryTaskSet(getDataRepository(),
                taskListName);

        // check to see what the current day is.
        Date effectiveDate = EVCalculator.getFixedEffectiveDate();
        // The system clock is used only when no fixed effective date is set.
        if (effectiveDate == null)
            effectiveDate = new Date();

        // determine the label to show for the report
        String titleHtml = HTMLUtils.escapeEntities(resources.format(
            "Report_Title_FMT", EVTaskList.cleanupName(taskListName)));

        // determine if this is a rollup, and whether to show names
        boolean isRollup = EVTaskListRollup.exists(getDataRepository(),
            taskListName);
        boolean hideNames = settings.getBool("hideAssignedTo");
        // Names are shown only for rollups, and never when hideAssignedTo is set.
        boolean showAssignedTo = isRollup && !hideNames;

        // create a KanbanReportWriter for writing the report.
        KanbanReportWriter writer = new KanbanReportWriter();
        writer.setTaskListName(taskListName);
        writer.setEffectiveDay(effectiveDate);
        writer.setShowNames(showAssignedTo, hideNames);
        // The board is read-only when the dashboard is read-only or the page is being exported.
        writer.setReadOnly(Settings.isReadOnly() || isExporting());
        writer.setOut(out);

        // see if the user is requesting the HTML for a single task block
        String taskBlockId = getParameter(TASK_ID_PARAM);
        // Only sundry tasks are looked up here, so an ID that is not a sundry task gets a 404.
        if (StringUtils.hasValue(taskBlockId)) {
            // ok, we're going to write an individual task block.
            // first, verify that the task block actually exists
            String taskId = KanbanReportWriter.getTaskId(taskBlockId);
            SundryTask t = sundryTasks.getTasks().get(taskId);
            if (t == null)
                throw new TinyCGIException(404, "Task with ID " + taskId
                        + " not found");

            // check to see which column the task is now part of
            String destColumnId = writer.getTaskColumnId(t);
            // These lines precede writeHeader() so they go out as response headers.
            // X-Kanban-Dest-Column names the task's current column, and Expires: 0 keeps the block
            // from being cached.
            out.write("X-Kanban-Dest-Column: " + destColumnId + "\r\n");
            out.write("Expires: 0\r\n");

            // This path returns the bare block, with no page skeleton and without opening or
            // recalculating the EV model.
            writeHeader();
            writer.writeTaskBlock(t, false);
            return;
        }

        // open the task list and create a task filter from the report settings
        EVTaskList evModel = EVTaskList.openExisting(taskListName,
            getDataRepository(), getPSPProperties(), getObjectCache(), false);
        // This check comes after the single-block path, so block requests never open the task
        // list.
        if (evModel == null)
            throw new TinyCGIException(404, "Not Found",
                    "No such task/schedule");
        EVTaskFilter taskFilter = settings.getEffectiveFilter(evModel);

        // recalculate the tasks in the model
        EVDependencyCalculator depCalc = new EVDependencyCalculator(
                getDataRepository(), getPSPProperties(), getObjectCache());
        evModel.setDependencyCalculator(depCalc);
        evModel.setTaskLabeler(new DefaultTaskLabeler(getDashboardContext()));
        evModel.recalc();

        // retrieve the leaf tasks from the model which satisfy the filter.
        List<EVTask> tasks = evModel.getFilteredLeaves(taskFilter);
        // Sundry tasks are appended after filtering, so the task filter never hides them. This
        // also changes the list returned by getFilteredLeaves.
        tasks.addAll(sundryTasks.getTasks().values());
        writer.setTasks(tasks);

        // create a simplifier to eliminate any common prefix for the leaf names.
        HierarchyNameSimplifier nameSimplifier = new DefaultLeafNameSimplifier(
                tasks, null);
        writer.setNameSimplifier(nameSimplifier);

        // set a label provider to make leaf names more descriptive
        writer.setTaskLabeler(new DefaultTaskLabeler(getDashboardContext()));

        // see if we should make the "add task" button available
        writer.setAddSundryTaskEnabled(Settings.getBool(
                ADD_TASK_ENABLED_SETTING, false));

        // write the HTML header
        writeHeader();
        out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 " +
                "Transitional//EN\"\n    " +
                "\"http://www.w3.org/TR/html4/loose.dtd\">\n");
        out.write("<html><head>\n<title>");
        out.write(titleHtml);
        out.write("</title>\n");
        out.write(writer.getHeaderItems());
        // The filter stylesheet is linked only when a filter is in effect.
        if (taskFilter != null)
            out.write("<link rel=stylesheet type='text/css' " +
                    "href='/reports/filter-style.css'>\n");
        out.write("</head>\n<body>\n");

        // emit the report title
		out.write("<h1>");
		out.write(titleHtml);
		out.write("</h1>\n");
		EVReport.printFilterInfo(out, taskFilter, false);

		// generate the chart
		LicensedChartHtmlHelper helper = new LicensedChartHtmlHelper(evModel)
                .setResources(ChartLicenseUtils.KANBAN_RESOURCES)
                .setExporting(isExporting());
        // The license helper decides whether the board is drawn, but the license footer is written
        // either way.
        if (helper.shouldShowChart())
            writer.writeReport();

        // write the footer
        helper.writeLicenseFooter(out);
        out.write("</body></html>\n");
    }

}
