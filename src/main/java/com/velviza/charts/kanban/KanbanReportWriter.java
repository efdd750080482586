/*
 * Renders an HTML Kanban board with planned, in-progress and completed columns from a list of
 * EVTask objects, writing directly to a PrintWriter. Callers configure it through the setters
 * before calling writeReport. writeReport needs at least tasks, out and an effective day; it also
 * needs nameSimplifier whenever a task has a full name. writeReport writes a header row, then one
 * table cell per column, then a footer script that starts the client-side chart. Each column
 * filters and sorts the tasks with a TaskStatus comparator, then writes them in week-sized blocks;
 * every block after the first is hidden behind "show more" dividers. Static helpers turn a dropped
 * column id into sundry task date changes and split task block ids into chart and task parts.
 */
package com.velviza.charts.kanban;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.ev.EVCalculator;
import net.sourceforge.processdash.ev.EVSchedule;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.TaskLabeler;
import net.sourceforge.processdash.ev.ui.TaskDependencyAnalyzer;
import net.sourceforge.processdash.hier.HierarchyNameSimplifier;
import net.sourceforge.processdash.hier.HierarchyNote;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.util.DateUtils;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

/**
 * Writes out the HTML content for a Kanban report.
 */
public class KanbanReportWriter {

    /**
     * Column id suffixes: each is appended to idPrefix for a td id, and setTaskColumnId matches
     * them with endsWith, so none may end with another.
     */
    private static final String PLANNED_COLUMN_ID = "PlannedColumn";

    private static final String IN_PROGRESS_COLUMN_ID = "InProgressColumn";

    private static final String COMPLETED_COLUMN_ID = "CompletedColumn";

    /**
     * Sits between idPrefix and the task id in every task block id; getChartId and getTaskId split
     * at its first occurrence, e.g. "tsKanTask_12" gives "tsKan" and "12", so idPrefix must not
     * itself contain it.
     */
    private static final String TASK_ID_DELIMITER = "Task_";

    /* the number of completed days to show initially */
    private int numCompletedDaysToShow = 7;

    /* the number of planned days to show initially */
    private int numPlannedDaysToShow = 7;

    /* the maximum number of characters to print for a person name */
    private int maxNameCharacters = 20;

    /* the id prefix to prepend to all element IDs */
    private String idPrefix = "tsKan";

    /* the displayable name assigned to this task list */
    private String taskListName;

    /* the "end of today" date, used for relative date calculations */
    private Date effectiveDateTime;

    /* true if the sundry task add buttons should show */
    private boolean addSundryTaskEnabled;

    /* true if person names should be hidden */
    private boolean hideNames;

    /* true if the assigned to labels should show */
    private boolean showAssignedTo;

    /* true if input elements should not appear */
    private boolean readOnly;

    /* the tasks to show on the Kanban chart */
    private List<EVTask> tasks;

    /* an object that knows how to shorten the full names of the tasks */
    private HierarchyNameSimplifier nameSimplifier;

    /* an object that knows how to display custom task labels */
    private TaskLabeler taskLabeler;

    /* the output writer to receive the output HTML content */
    private PrintWriter out;

    /**
     * Shared by instance code and the TaskStatus classes; divider text uses keys of the form
     * resourceId + ".Divider_FMT".
     */
    static final Resources resources = Resources.getDashBundle("Extras.Kanban");


    /**
     * Set the prefix to prepend to all HTML element IDs.
     */
    public void setIdPrefix(String idPrefix) {
        this.idPrefix = idPrefix;
    }

    public void setTaskListName(String taskListName) {
        this.taskListName = taskListName;
    }

    /**
     * Specify the date to be regarded as "today" for the purposes of relative
     * date statements.
     */
    public void setEffectiveDay(Date effectiveDay) {
        // Pins the time to 23:50:00.000 on that day in the default time zone, so a task dated at
        // noon the same day has a negative sortAge of about -11h50m and counts as inside the
        // current window.
        Calendar c = Calendar.getInstance();
        c.setTime(effectiveDay);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 50);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        this.effectiveDateTime = c.getTime();
    }

    public void setAddSundryTaskEnabled(boolean addSundryTaskEnabled) {
        this.addSundryTaskEnabled = addSundryTaskEnabled;
    }

    public void setShowNames(boolean showAssignedTo, boolean hideNames) {
        this.showAssignedTo = showAssignedTo;
        this.hideNames = hideNames;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setTasks(List<EVTask> tasks) {
        this.tasks = tasks;
    }

    public void setNameSimplifier(HierarchyNameSimplifier nameSimplifier) {
        this.nameSimplifier = nameSimplifier;
    }

    public void setTaskLabeler(TaskLabeler taskLabeler) {
        this.taskLabeler = taskLabeler;
    }

    /**
     * Set the output writer to receive the output HTML content.
     */
    public void setOut(PrintWriter out) {
        this.out = out;
    }

    /**
     * Return a string of header items needed by the Kanban report.
     */
    public String getHeaderItems() {
        return HTMLUtils.cssLinkHtml("/style.css")
                + HTMLUtils.cssLinkHtml("/extras/tsKanban.css")
                + HTMLUtils.scriptLinkHtml("/lib/overlib.js")
                + HTMLUtils.scriptLinkHtml("/lib/prototype.js")
                + HTMLUtils.scriptLinkHtml("/lib/scriptaculous.js")
                + HTMLUtils.scriptLinkHtml("/extras/tsKanban.js");
    }

    /**
     * Write the HTML content that should appear on the Kanban report
     */
    public void writeReport() {
        // Order matters: the header opens the outer div, the table and the task row; the three
        // column writers each add one td in the same left-to-right order as the header cells; the
        // footer closes the row, table and div.
        writeReportHeader();
        writePlannedTasks();
        writeInProgressTasks();
        writeCompletedTasks();
        writeReportFooter();
    }

    private void writeReportHeader() {
        out.write("<div id=\"" + idPrefix);
        // Closes the id attribute value early so the read-only class can be added to the same div.
        if (readOnly)
            out.write("\" class=\"tsKanbanReadOnly");
        out.write("\">\n");
        out.write("<table class=\"tsKanbanTaskColumns\">\n");
        out.write("<tr class=\"tsKanbanHeader\">\n");
        out.write("<td><div>");
        // The add-task link appears only when editing is allowed and sundry tasks are enabled.
        if (!readOnly && addSundryTaskEnabled)
            writeLink("tsKanbanAddTask", resources.getString("Task.New_Title"));
        out.write(resources.getHTML("Planned.Header"));
        out.write("</div></td>\n");
        out.write("<td><div>");
        out.write(resources.getHTML("In_Progress.Header"));
        out.write("</div></td>\n");
        out.write("<td><div>");
        writeOptionsButtonAndMenu();
        out.write(resources.getHTML("Completed.Header"));
        out.write("</div></td>\n");
        out.write("</tr>\n");
        out.write("<tr>\n");
    }

    private void writeOptionsButtonAndMenu() {
        // The hidden menu container is always written; the link that opens it appears only when
        // some option group actually wrote content, which here is only the person filter.
        boolean hasOptions = false;
        out.write("<div class=\"tsKanbanOptionsMenu\" style=\"display:none\">");
        if (writePersonFilterOptions())
            hasOptions = true;
        out.write("</div>");
        if (hasOptions)
            writeLink("tsKanbanOptions", resources.getString("Options.Tip"));
    }

    private boolean writePersonFilterOptions() {
        // Writes nothing and reports no options when assigned-to labels are not shown, since there
        // would be nothing to filter on.
        if (hideNames || !showAssignedTo)
            return false;

        out.write(resources.getString("Options.Assigned_To"));
        out.write("<ul class=\"tsKanbanPersonFilter\"><li>");
        out.write(resources.getString("Options.Everyone"));
        // The "Unassigned" filter entry is offered only when sundry tasks can be added.
        if (addSundryTaskEnabled) {
            out.write("</li><li class=\"tsKanbanPersonUnassigned\">");
            out.write(resources.getString("Options.Unassigned"));
        }
        out.write("</li></ul>");
        return true;
    }

    /**
     * Completion is checked before start, matching the matches() rules of the status classes, so
     * the id returned is the column the task was written into.
     */
    public String getTaskColumnId(EVTask t) {
        if (isCompleted(t))
            return idPrefix + COMPLETED_COLUMN_ID;
        else if (isStarted(t))
            return idPrefix + IN_PROGRESS_COLUMN_ID;
        else
            return idPrefix + PLANNED_COLUMN_ID;
    }

    /**
     * Applies a column drop to a sundry task by editing its dates. Completed stamps the current
     * time only when not already completed, keeping an existing completion date. In Progress
     * stamps a start only when not started and clears completion. Planned clears both dates.
     * Matching by suffix lets prefixed ids such as "tsKanPlannedColumn" work.
     */
    public static void setTaskColumnId(SundryTask t, String columnId)
            throws IllegalArgumentException {
        if (columnId.endsWith(COMPLETED_COLUMN_ID)) {
            if (!isCompleted(t))
                t.setActualDate(new Date());
        } else if (columnId.endsWith(IN_PROGRESS_COLUMN_ID)) {
            if (!isStarted(t))
                t.setStartDate(new Date());
            t.setActualDate(null);
        } else if (columnId.endsWith(PLANNED_COLUMN_ID)) {
            t.setStartDate(null);
            t.setActualDate(null);
        } else {
            throw new IllegalArgumentException("Unrecognized column id "
                    + columnId);
        }
    }

    private void writePlannedTasks() {
        out.write("<td id=\"");
        out.write(idPrefix);
        out.write(PLANNED_COLUMN_ID);
        out.write("\" class=\"tsKanbanTaskHolder\">");
        // Planned tasks start with a 7-day window; later weeks are hidden until expanded.
        writeTaskList(new PlannedTaskStatus(), numPlannedDaysToShow);
        out.write("</td>\n");
    }

    private void writeInProgressTasks() {
        out.write("<td id=\"");
        out.write(idPrefix);
        out.write(IN_PROGRESS_COLUMN_ID);
        out.write("\" class=\"tsKanbanTaskHolder\">");
        // Integer.MAX_VALUE days becomes about 1.86e17 ms, computed as a long in extractTasks, so
        // in practice all in-progress tasks land in one visible block with no divider.
        writeTaskList(new InProgressTaskStatus(), Integer.MAX_VALUE);
        out.write("</td>\n");
    }

    private void writeCompletedTasks() {
        out.write("<td id=\"");
        out.write(idPrefix);
        out.write(COMPLETED_COLUMN_ID);
        out.write("\" class=\"tsKanbanTaskHolder\">");
        // Because completed ages are negated, the first block holds tasks completed within 7 days
        // before the end of the effective day.
        writeTaskList(new CompletedTaskStatus(), numCompletedDaysToShow);
        out.write("</td>\n");
    }

    private void writeTaskList(TaskStatus status, int numDaysToShow) {
        // filter out the tasks matching this status and sort them
        List<EVTask> taskList = new ArrayList<EVTask>(tasks);
        // The filter works on a copy, so the caller's task list is never modified.
        for (Iterator i = taskList.iterator(); i.hasNext();) {
            EVTask evTask = (EVTask) i.next();
            if (!status.matches(evTask))
                i.remove();
        }
        // Ascending sortAge gives the earliest due first for planned and in-progress tasks, and
        // the most recently completed first for the completed column.
        Collections.sort(taskList, status);

        // print sections of this list, demarcated by dividers.
        int ageCutoff = numDaysToShow;
        // Becomes true after the first non-empty block, so every later block and divider is
        // hidden; the divider right after the first block stays visible to offer expansion.
        boolean cutoffReached = false;
        // Each pass widens the window by 7 days, e.g. 7, 14, 21 days for planned tasks. Weeks with
        // no tasks write nothing but still advance the cutoff. The loop ends because the cutoff
        // eventually passes every remaining age, or extractTasks takes the rest.
        while (!taskList.isEmpty()) {
            List<EVTask> oneBlock = extractTasks(taskList, status, ageCutoff);
            if (!oneBlock.isEmpty()) {
                for (EVTask t : oneBlock)
                    writeTaskBlock(t, cutoffReached);

                // A divider is written only if tasks remain; its label uses the date of the last
                // task in the block just written, or no date when getCutoffDateText returns null.
                if (!taskList.isEmpty()) {
                    EVTask lastTask = oneBlock.get(oneBlock.size() - 1);
                    Date lastTaskDate = status.sortDate(lastTask);
                    String dateText = status.getCutoffDateText(lastTaskDate);
                    writeDivider(dateText, cutoffReached);
                }
                cutoffReached = true;
            }
            ageCutoff += 7;
        }
    }

    /**
     * Because src is sorted by sortAge, this removes the leading run whose age is below ageDays in
     * milliseconds and stops at the first that is not; e.g. ageDays 7 gives 604800000 ms.
     */
    private List<EVTask> extractTasks(List<EVTask> src, TaskStatus status,
            int ageDays) {
        List<EVTask> result = new ArrayList<EVTask>();
        long ageTarget = ageDays * 86400000L;
        for (Iterator i = src.iterator(); i.hasNext();) {
            EVTask evTask = (EVTask) i.next();
            if (status.sortAge(evTask) >= ageTarget)
                break;
            result.add(evTask);
            i.remove();
        }
        // If nothing fit but the head task's date fails EVCalculator.badDate, all remaining tasks
        // are taken at once rather than waiting for the weekly cutoff to pass them.
        if (result.isEmpty() && !src.isEmpty()
                && EVCalculator.badDate(status.sortDate(src.get(0)))) {
            result.addAll(src);
            src.clear();
        }
        return result;
    }

    private void writeDivider(String cutoffText, boolean hidden) {
        out.write("<div class=\"tsKanbanDivider doNotPrint\"");
        if (hidden)
            out.write(" style=\"display:none\"");
        out.write("><a class=\"tsKanbanShowMore\" href=\"#\">");
        // Without cutoff text the divider shows only the "show more" label.
        if (cutoffText != null) {
            out.write(esc(cutoffText));
            out.write(" - ");
        }
        out.write(resources.getHTML("Show_More"));
        out.write("</a></div>\n");
    }

    private void writeReportFooter() {
        out.write("</tr></table>\n");
        out.write("<script type=\"text/javascript\">\n");
        // taskListName is encoded for a JavaScript string literal, but idPrefix is written raw, so
        // the prefix must not contain quotes.
        out.write("    new TsKanbanChart(\"" + idPrefix + "\", \""
                + StringUtils.javaEncode(taskListName) + "\");\n");
        out.write("</script>\n");
        out.write("</div>\n");
    }

    /**
     * Numbers non-sundry task blocks from 1. It is an instance field, so numbering continues
     * across columns and across repeated writeReport calls on the same writer.
     */
    private int taskIdNum = 0;

    /**
     * Sundry tasks use their stored task id in the block id so getTaskId can recover it; other
     * tasks get sequential numbers. When hide is true, an inline style hides the block.
     */
    public void writeTaskBlock(EVTask task, boolean hide) {
        boolean isSundry = (task instanceof SundryTask);
        out.write("<div id=\"");
        out.write(idPrefix + TASK_ID_DELIMITER);
        if (isSundry)
            out.write(((SundryTask) task).getTaskID());
        else
            out.write(Integer.toString(++taskIdNum));
        out.write("\" class=\"tsKanbanTask ");
        if (isSundry)
            out.write("tsKanbanSundryTask");
        else
            out.write(getTaskTimelinessCssClass(task));
        if (hide)
            out.write("\" style=\"display:none");
        out.write("\">\n");

        if (isSundry)
            writeSundryHandle();
        writeTaskTitle(task);
        out.write("<div class=\"tsKanbanTaskIcons\">");
        writeTaskAssignedTo(task);
        writeTaskPctSpentGauge(task);
        writeTaskNoteIcon(task);
        writeTaskDatesIcon(task);
        writeTaskDependenciesIcon(task);
        writeTaskLabelsIcon(task);
        out.write("</div>\n");
        out.write("</div>\n");
    }

    /**
     * Compares the plan date with the completion date, or with the end of the effective day for
     * unfinished tasks. For example, a plan date 3 days after completion gives delta 259200000 ms,
     * which is below a week and so on time. A negative delta is late, and a week or more ahead is
     * early.
     */
    private String getTaskTimelinessCssClass(EVTask task) {
        Date targetDate = task.getPlanDate();
        if (targetDate == null)
            return "";
        Date compareDate = task.getDateCompleted();
        if (compareDate == null)
            compareDate = effectiveDateTime;
        long delta = targetDate.getTime() - compareDate.getTime();
        if (delta < 0)
            return "tsKanbanLate";
        else if (delta < 604800000L)
            return "tsKanbanOnTime";
        else
            return "tsKanbanEarly";
    }

    private void writeSundryHandle() {
        out.write("<div class=\"tsKanbanSundryHandle\">");
        // The handle div is always written; the delete and edit links appear only when input is
        // allowed.
        if (!readOnly) {
            writeLink("tsKanbanDelete", resources.getString("Delete"));
            writeLink("tsKanbanEdit", resources.getString("Edit_Details"));
        }
        out.write("</div>");
    }

    /**
     * Shows the simplified name with the full name as a tooltip. If simplifying returns null or
     * changes nothing, only the full name is shown. An empty full name falls back to getName with
     * no tooltip.
     */
    private void writeTaskTitle(EVTask task) {
        String shortName = null;
        String longName = task.getFullName();
        if (StringUtils.hasValue(longName)) {
            shortName = nameSimplifier.getShortenedName(longName);
            if (shortName == null || shortName.equals(longName)) {
                shortName = longName;
                longName = null;
            }
        } else {
            shortName = task.getName();
            longName = null;
        }
        out.write("<div class=\"tsKanbanTaskTitle\">");
        if (longName != null)
            out.write("<span class=\"tsKanbanHasTip\">");
        out.write(esc(shortName));
        if (longName != null) {
            out.write("<span class=\"tsKanbanTooltip tsKanbanSlowTip tsKanbanWidthTip\">");
            out.write(esc(longName));
            out.write("</span>");
            out.write("</span>");
        }
        out.write("</div>\n");
    }

    private void writeTaskAssignedTo(EVTask task) {
        if (hideNames || !showAssignedTo)
            return;

        String who = task.getAssignedToText();
        if (!StringUtils.hasValue(who))
            return;

        // Names shorter than maxNameCharacters are written whole. Otherwise a 25-character name
        // becomes its first 17 characters plus "...", 20 in all, with the full name as a tooltip.
        if (who.length() < maxNameCharacters) {
            out.write("<div class=\"tsKanbanAssigned\">");
            out.write(esc(who));
            out.write("</div>\n");
        } else {
            String shortened = who.substring(0, maxNameCharacters - 3) + "...";
            writeTippedContent("div", "tsKanbanAssigned", null, esc(who),
                    esc(shortened));
        }
    }

    private void writeTaskPctSpentGauge(EVTask task) {
        double planTime = task.getPlanTime();
        // The negated test also rejects NaN, and it guarantees the division below never has a zero
        // plan time.
        if (!(planTime > 0))
            return;

        String toolTip = getLabeledValue("Icons.Plan_Time",
                EVSchedule.formatTime(planTime));
        double actualTime = task.getActualTime();
        double percentSpent = actualTime / planTime;
        if (actualTime > 0) {
            toolTip += "<br>"
                    + getLabeledValue("Icons.Actual_Time",
                            EVSchedule.formatTime(actualTime))
                    + "<br>"
                    + getLabeledValue("Icons.Percent_Spent",
                            EVSchedule.formatPercent(percentSpent));
        }

        out.write("<div class=\"tsKanbanTimeGauge tsKanbanHasTip\">\n");
        // An overspent task draws two pieces: e.g. a ratio of 1.5 gives a 50% overspent piece and
        // a spent piece capped at 100%.
        if (percentSpent > 1.0)
            writeGaugePiece("tsKanbanTimeGaugeOverspent",
                    percentSpent - 1.0, 100);
        writeGaugePiece("tsKanbanTimeGaugePctSpent", percentSpent, 100);
        out.write("<div class=\"tsKanbanTooltip\">");
        out.write(toolTip);
        out.write("</div>\n");
        out.write("</div>\n");
    }

    private void writeGaugePiece(String className, double percent, int max) {
        // Rounds to whole percent, e.g. 0.456 gives 46, then caps at max.
        int pct = Math.min(max, (int) Math.round(percent * 100));
        out.write("<div class=\"" + className + "\" style=\"width:" + pct
                + "%\"></div>\n");
    }

    private void writeTaskNoteIcon(EVTask task) {
        Map<String, HierarchyNote> noteData = task.getNoteData();
        if (noteData == null)
            return;
        // Only the "Team_Note" entry is shown, and its HTML goes into the tooltip unescaped.
        HierarchyNote note = noteData.get("Team_Note");
        if (note != null)
            writeIcon("tsKanbanNotes", note.getAsHTML());
    }

    private void writeTaskDatesIcon(EVTask task) {
        List<String> dateInfo = new ArrayList<String>();

        maybeAppendDate(dateInfo, "Icons.Plan_Date", task.getPlanDate());

        // Completed tasks list plan and actual dates; unfinished tasks list plan, replan and
        // forecast dates. Any date that fails badDate is skipped, and no icon is written if none
        // remain.
        if (isCompleted(task)) {
            maybeAppendDate(dateInfo, "Icons.Actual_Date", task
                    .getDateCompleted());
        } else {
            maybeAppendDate(dateInfo, "Icons.Replan_Date", task.getReplanDate());
            maybeAppendDate(dateInfo, "Icons.Forecast_Date", task
                    .getForecastDate());
        }

        if (!dateInfo.isEmpty()) {
            String toolTip = StringUtils.join(dateInfo, "<br>");
            writeIcon("tsKanbanDates", toolTip);
        }
    }

    private void maybeAppendDate(List<String> info, String resKey, Date d) {
        if (!EVCalculator.badDate(d))
            info.add(getLabeledValue(resKey, EVSchedule.formatDate(d)));
    }

    private void writeTaskDependenciesIcon(EVTask task) {
        TaskDependencyAnalyzer.HTML analyzer = new TaskDependencyAnalyzer.HTML(
                task.getDependencies(), hideNames);
        int status = analyzer.getStatus();
        // Only statuses below 4 produce an icon; the status also indexes RES_KEYS to build the CSS
        // class name.
        if (status >= 4)
            return;
        String statusKey = TaskDependencyAnalyzer.RES_KEYS[status];
        String classNames = "tsKanbanIcon tsKanbanDependency_" + statusKey;
        String toolTip = analyzer.getHtmlTable(null);
        writeIcon(classNames, toolTip);
    }

    private void writeTaskLabelsIcon(EVTask task) {
        if (taskLabeler == null)
            return;
        List labels = taskLabeler.getLabelsForTask(task);
        if (labels == null || labels.isEmpty())
            return;
        String toolTip = getLabeledValue("Icons.Labels", StringUtils.join(
                labels, ", "));
        writeIcon("tsKanbanLabels", toolTip);
    }

    private String getLabeledValue(String resKey, String textValue) {
        // The label comes already in HTML form from the bundle, while the value is escaped, so
        // callers pass plain text values.
        return "<b>" + resources.getHTML(resKey) + "</b>: " + esc(textValue);
    }

    private void writeLink(String classNames, String toolTip) {
        writeTippedContent("a", "tsKanbanIcon " + classNames, "href=\"#\"",
                toolTip, null);
    }

    private void writeIcon(String classNames, String toolTip) {
        writeTippedContent("div", "tsKanbanIcon " + classNames, null, toolTip,
                null);
    }

    /**
     * The tooltip and content are written raw, so callers must escape them. The tooltip div is
     * written before the content inside the element.
     */
    private void writeTippedContent(String tag, String classNames,
            String attributes, String toolTip, String content) {
        out.write("<" + tag + " class=\"");
        out.write(classNames);
        out.write(" tsKanbanHasTip");
        out.write("\"");
        if (attributes != null) {
            out.write(" ");
            out.write(attributes);
        }
        out.write("><div class=\"tsKanbanTooltip\">");
        out.write(toolTip);
        out.write("</div>");
        if (content != null)
            out.write(content);
        out.write("</" + tag + ">\n");
    }

    /**
     * Any actual time marks a task as started. A task with zero plan time also counts once it has
     * an actual start date.
     */
    protected static boolean isStarted(EVTask t) {
        if (t.getActualTime() > 0)
            return true;

        return (t.getPlanTime() == 0 && t.getActualStartDate() != null);
    }

    /**
     * Completion alone decides; a completed task may also count as started, which is why the
     * status filters check both.
     */
    protected static boolean isCompleted(EVTask t) {
        return (t.getDateCompleted() != null);
    }

    /**
     * Each status decides column membership, orders tasks by sortAge and labels dividers;
     * resourceId is the bundle key prefix for the divider text.
     */
    private abstract class TaskStatus implements Comparator<EVTask> {

        String resourceId;

        public TaskStatus(String id) {
            this.resourceId = id;
        }

        public abstract boolean matches(EVTask t);

        public String getCutoffDateText(Date d) {
            // Null or epoch dates, where epoch is the planned placeholder, give no divider date.
            if (d == null || d.getTime() == 0)
                return null;

            String dateText = EVSchedule.formatDate(d);
            return resources.format(resourceId + ".Divider_FMT", dateText);
        }

        public abstract Date sortDate(EVTask t);

        /**
         * Returns milliseconds from the end of the effective day to sortDate, so earlier dates are
         * negative; a null date counts as 0.
         */
        public long sortAge(EVTask t) {
            Date d = sortDate(t);
            if (d == null)
                return 0;
            return d.getTime() - effectiveDateTime.getTime();
        }

        public int compare(EVTask taskA, EVTask taskB) {
            long sortAgeA = sortAge(taskA);
            long sortAgeB = sortAge(taskB);
            // Comparing explicitly avoids casting a long difference to int.
            if (sortAgeA < sortAgeB)
                return -1;
            if (sortAgeA > sortAgeB)
                return 1;
            return 0;
        }

    }

    private class PlannedTaskStatus extends TaskStatus {

        /**
         * Tasks with neither plan nor replan date get the epoch, a large negative age, so they
         * sort first and fall into the first block.
         */
        private Date NULL_DATE = new Date(0);

        public PlannedTaskStatus() {
            super("Planned");
        }

        public boolean matches(EVTask t) {
            return !isStarted(t) && !isCompleted(t);
        }

        public Date sortDate(EVTask t) {
            // Uses the earlier of plan and replan dates; a null result becomes NULL_DATE.
            Date result = DateUtils.minDate(t.getPlanDate(), t.getReplanDate());
            return (result == null ? NULL_DATE : result);
        }
    }

    /**
     * Reuses the planned sortDate. The implicit super() call first sets "Planned", and this
     * constructor then replaces it, so dividers use In_Progress keys.
     */
    private class InProgressTaskStatus extends PlannedTaskStatus {

        public InProgressTaskStatus() {
            resourceId = "In_Progress";
        }

        public boolean matches(EVTask t) {
            return isStarted(t) && !isCompleted(t);
        }
    }

    private class CompletedTaskStatus extends TaskStatus {

        public CompletedTaskStatus() {
            super("Completed");
        }

        public boolean matches(EVTask t) {
            return isCompleted(t);
        }

        public Date sortDate(EVTask t) {
            // Never null for tasks this status matches, since matches() requires a completion
            // date.
            return t.getDateCompleted();
        }

        /**
         * E.g. a task completed 2 days before the end of the effective day gets +2 days, inside
         * the first 7-day block.
         */
        public long sortAge(EVTask t) {
            // return the negative value because we sort the completed
            // tasks such that the most recently completed ones appear first.
            return -super.sortAge(t);
        }
    }

    private String esc(String s) {
        return HTMLUtils.escapeEntities(s);
    }

    static String getChartId(String taskBlockId) {
        int delimPos = taskBlockId.indexOf(TASK_ID_DELIMITER);
        // Returns null when the id has no delimiter.
        if (delimPos == -1)
            return null;
        return taskBlockId.substring(0, delimPos);
    }

    static String getTaskId(String taskBlockId) {
        int delimPos = taskBlockId.indexOf(TASK_ID_DELIMITER);
        // Without a delimiter the whole string is taken as the task id.
        if (delimPos == -1)
            return taskBlockId;
        else
            return taskBlockId
                    .substring(delimPos + TASK_ID_DELIMITER.length());
    }

    /**
     * Inverse of the two splitters: ("tsKan", "12") gives "tsKanTask_12", the same form
     * writeTaskBlock writes.
     */
    static String getTaskBlockId(String chartId, String taskId) {
        return chartId + TASK_ID_DELIMITER + taskId;
    }

}
