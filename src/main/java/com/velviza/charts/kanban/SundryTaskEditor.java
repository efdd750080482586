/*
 * Serves a web form for creating and editing ad-hoc tasks on a kanban chart, and handles the posts
 * that save, delete or move those tasks. Each request first loads the task list's SundryTaskSet
 * and looks up the task named by the posted block ID. A GET renders the form; a POST parses the
 * form data and dispatches on the action parameter. A save that fails validation re-renders the
 * same form from the posted values, plus per-field error markers written back into the parameters.
 * Successful changes answer with a script call naming the chart and the changed block.
 */
package com.velviza.charts.kanban;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

public class SundryTaskEditor extends TinyCGIBase {

    private static final Resources resources = Resources
            .getDashBundle("Extras.Kanban.Task");

    String taskListName;

    SundryTaskSet tasks;

    String chartId;

    String taskBlockId;

    String taskId;

    /**
     * Null when no block ID was posted or no task in the set has that ID. Null selects create mode
     * in both the form and savePostedTaskData.
     */
    SundryTask task;


    private void loadSundryTaskData() {
        // Drops the first character of the prefix to get the task list name, which SundryTaskSet
        // also uses to name its stored data.
        taskListName = getPrefix().substring(1);
        // Built fresh on every call, so a reload drops any unsaved changes made to previously
        // loaded task objects.
        tasks = new SundryTaskSet(getDataRepository(), taskListName);
        chartId = getParameter(CHART_ID_PARAM);
        taskBlockId = getParameter(TASK_ID_PARAM);
        if (StringUtils.hasValue(taskBlockId)) {
            // The posted ID names a block on one chart; KanbanReportWriter maps it to the task ID
            // that keys the set.
            taskId = KanbanReportWriter.getTaskId(taskBlockId);
            task = tasks.getTasks().get(taskId);
        } else {
            taskId = null;
            task = null;
        }
    }

    /**
     * Used by delete and move, which cannot create tasks. An absent ID or an unknown ID both give
     * a 404.
     */
    private void requireTask() throws TinyCGIException {
        if (task == null)
            throw new TinyCGIException(404,
                    "No task found with ID " + taskBlockId);
    }

    /**
     * Clears the loaded set and task once the base class has handled the request, so they are not
     * held between requests; loadSundryTaskData reassigns the other fields on each call.
     */
    @Override
    public void service(InputStream in, OutputStream out, Map env)
            throws IOException {
        super.service(in, out, env);
        tasks = null;
        task = null;
    }

    @Override
    protected void doGet() throws IOException {
        writeEditTaskForm();
    }

    /**
     * Reloads the data itself, so it can be called again after a failed save. Because the reload
     * looks the task up afresh, a new task that failed validation is shown in create mode again.
     */
    private void writeEditTaskForm() {
        loadSundryTaskData();
        boolean create = (task == null);
        // The Assigned-to field is offered only when the list is a rollup.
        boolean isRollup = EVTaskListRollup.exists(getDataRepository(),
            taskListName);

        String title = resources.getHTML(create ? "New_Title" : "Edit_Title");
        writeHtmlHeader(title);
        out.write("<body id='tsKanbanEditTaskForm'>\n");
        out.write("<h2>" + title + "</h2>\n");
        out.write("<form action='kanbanEditTask' method='post'>\n");
        out.write("<input type='hidden' name='" + ACTION_PARAM
                + "' value='edit'/>\n");
        out.write("<input type='hidden' name='" + CHART_ID_PARAM
                + "' id='" + CHART_ID_PARAM + "' value='" + esc(chartId)
                + "'/>\n");
        // With no hidden task ID in the post, the lookup finds no task and the save creates a new
        // one.
        if (!create) {
            out.write("<input type='hidden' name='" + TASK_ID_PARAM
                    + "' id='" + TASK_ID_PARAM + "' value='" + esc(taskBlockId)
                    + "'/>\n");
        }

        String taskName = create ? null : task.getName();
        writeFormItem("Task_Name", TASK_NAME_PARAM, taskName, null);

        String planDate = create ? null : formatDate(task.getPlanDate());
        writeFormItem("Plan_Date", PLAN_DATE_PARAM, planDate, "dateItem", null);

        String actualDate = create ? null : formatDate(task.getDateCompleted());
        writeFormItem("Actual_Date", ACTUAL_DATE_PARAM, actualDate, "dateItem",
                null);

        if (isRollup) {
            String assignedTo = create ? null : task.getAssignedToText();
            writeFormItem("Assigned_To", ASSIGNED_TO_PARAM, assignedTo, null);
        }

        // A posted description wins over the stored note, so text typed before a failed save is
        // kept.
        String description = null;
        if (parameters.containsKey(DESCRIPTION_PARAM))
            description = getParameter(DESCRIPTION_PARAM);
        else if (!create)
            description = task.getNoteText();

        writeFormItemLabel("Description", DESCRIPTION_PARAM, null);
        out.write("<textarea rows='5' name='" + DESCRIPTION_PARAM + "' id='"
                + DESCRIPTION_PARAM + "'>");
        if (description != null)
            out.write(esc(description));
        // Closes the entry and wrapper divs opened by writeFormItemLabel.
        out.write("</textarea></div></div>\n");

        out.write("<div class='buttons'>\n");
        out.write("<input type='submit' name='" + SAVE_PARAM + "' value='"
                + resources.getHTML("Save") + "'/>\n");
        out.write("<input type='button' onclick='window.close()' name='"
                + CANCEL_PARAM + "' value='" + resources.getHTML("Cancel")
                + "'/>\n");
        out.write("</div>\n");

        out.write("</form>\n");
        out.write("<div id=\"tsKanbanAutocomplete\" style=\"display:none\"></div>\n");
        // Written after the form so the form's elements already exist when the script runs.
        writeFormInitScript();
        out.write("</body></html>");
    }

    private void writeHtmlHeader(String titleHtml) {
        writeHeader();
        out.write("<html><head>\n");
        out.write("<title>" + titleHtml + "</title>\n");
        out.write(HTMLUtils.cssLinkHtml("/lib/jacs.css"));
        out.write(HTMLUtils.cssLinkHtml("/extras/tsKanban.css"));
        out.write(HTMLUtils.scriptLinkHtml("/lib/prototype.js"));
        out.write(HTMLUtils.scriptLinkHtml("/lib/scriptaculous.js"));
        out.write(HTMLUtils.scriptLinkHtml("/lib/jacs.js"));
        out.write(HTMLUtils.scriptLinkHtml("/extras/tsKanban.js"));
        out.write("</head>");
    }

    private void writeFormItem(String resKey, String name, String value,
            String classNames) {
        writeFormItem(resKey, name, value, null, classNames);
    }

    /**
     * A posted value for the field replaces the stored value, which keeps the user's input when a
     * failed save re-renders the form.
     */
    private void writeFormItem(String resKey, String name, String value,
            String wrapperClass, String classNames) {
        writeFormItemLabel(resKey, name, wrapperClass);

        if (parameters.containsKey(name))
            value = getParameter(name);
        // The marker is present only after savePostedTaskData rejects the field; its value picks
        // the tooltip text.
        String errorSuffix = getParameter(errParam(name));

        out.write("<input class='formItem");
        if (classNames != null)
            out.write(" " + classNames);
        if (errorSuffix != null)
            out.write(" hasError");
        out.write("' type='text' name='" + name + "' id='" + name);
        // For example, a missing task name gives the suffix "Missing", so the tooltip key is
        // "Task_Name_Missing".
        if (errorSuffix != null)
            out.write("' title='" + resources.getHTML(resKey + "_"
                    + errorSuffix));
        if (value != null)
            out.write("' value='" + esc(value));
        out.write("' autocomplete='off'/></div></div>");
    }

    /**
     * Leaves the wrapper and entry divs open; each caller writes the input and then closes both.
     */
    private void writeFormItemLabel(String resKey, String name,
            String wrapperClass) {
        out.write("<div id='" + name + "Wrapper' class='formItemWrapper");
        if (wrapperClass != null)
            out.write(" " + wrapperClass);
        out.write("'>\n<div class='label'>");
        out.write(resources.getHTML(resKey));
        out.write(":</div>\n");
        out.write("<div class='entry'>");
    }

    private void writeFormInitScript() {
        out.write("<script type=\"text/javascript\">"
                + "TsKanbanChartEditor.init()</script>\n");
    }

    @Override
    protected void doPost() throws IOException {
        // Parameters must be parsed before loadSundryTaskData reads the chart and task IDs from
        // them.
        parseFormData();
        loadSundryTaskData();
        String action = getParameter(ACTION_PARAM);
        if (ACTION_EDIT.equals(action))
            handleEditAction();
        else if (ACTION_DELETE.equals(action))
            handleDeleteTask();
        else if (ACTION_CHANGE_COL.equals(action))
            handleChangeTaskColumn();
        else
            throw new TinyCGIException(500,
                    "Unrecognized/missing 'action' parameter");
    }

    /**
     * The edit path returns a full HTML page that embeds the change script, unlike delete and
     * move, which return a bare script.
     */
    private void handleEditAction() {
        boolean success = savePostedTaskData();
        if (!success) {
            writeEditTaskForm();
            return;
        }

        String title = resources.getHTML("Task_Saved");
        writeHtmlHeader(title);
        out.write("<body><h3>" + title + "</h3>\n");
        out.write("<script type=\"text/javascript\">");
        writeTaskChangedScript("taskSaved");
        out.write("</script>\n" + "</body></html>");
    }

    /**
     * Fields are applied to the task even when another field fails; on failure nothing is added or
     * saved, and the reload in writeEditTaskForm discards those edits.
     */
    private boolean savePostedTaskData() {
        if (task == null)
            task = new SundryTask();

        boolean foundError = false;

        String newName = getTrimmedParam(TASK_NAME_PARAM);
        if (newName != null)
            task.setName(newName);
        else {
            parameters.put(errParam(TASK_NAME_PARAM), "Missing");
            foundError = true;
        }

        // A blank assignee leaves the current one unchanged, unlike a blank date, which clears it.
        String newAssignedTo = getTrimmedParam(ASSIGNED_TO_PARAM);
        if (newAssignedTo != null)
            task.setAssignedTo(newAssignedTo);

        String newPlanDate = getTrimmedParam(PLAN_DATE_PARAM);
        if (newPlanDate == null) {
            task.setPlanDate(null);
        } else {
            try {
                task.setPlanDate(parseDate(newPlanDate));
            } catch (ParseException pe) {
                parameters.put(errParam(PLAN_DATE_PARAM), "Invalid");
                foundError = true;
            }
        }

        String newCompletionDate = getTrimmedParam(ACTUAL_DATE_PARAM);
        if (newCompletionDate == null) {
            task.setActualDate(null);
        } else {
            try {
                task.setActualDate(parseDate(newCompletionDate));
            } catch (ParseException pe) {
                parameters.put(errParam(ACTUAL_DATE_PARAM), "Invalid");
                foundError = true;
            }
        }

        // A blank description becomes null and clears the note.
        String newDescription = getTrimmedParam(DESCRIPTION_PARAM);
        task.setNoteText(newDescription);

        if (foundError)
            return false;

        // addTask assigns an ID to a new task, so the block ID can be built only after it.
        tasks.addTask(task);
        tasks.save();
        taskId = task.getTaskID();
        taskBlockId = KanbanReportWriter.getTaskBlockId(chartId, taskId);
        return true;
    }

    /**
     * Saves the whole set after removal, then answers with a script rather than a page.
     */
    private void handleDeleteTask() throws IOException {
        requireTask();
        tasks.removeTask(task);
        tasks.save();
        writeTaskChangedScriptDoc("taskDeleted");
    }

    private void handleChangeTaskColumn() throws IOException {
        requireTask();

        // An invalid column surfaces as an IllegalArgumentException, which becomes a 500 with its
        // message; in that case nothing is saved.
        try {
            String newColumn = getParameter(NEW_COLUMN_PARAM);
            KanbanReportWriter.setTaskColumnId(task, newColumn);
            tasks.save();
        } catch (IllegalArgumentException iae) {
            throw new TinyCGIException(500, iae.getMessage());
        }

        writeTaskChangedScriptDoc("taskMoved");
    }

    /**
     * Writes its own content-type header because the reply is JavaScript, not the HTML page that
     * writeHtmlHeader starts.
     */
    private void writeTaskChangedScriptDoc(String changeType) {
        out.print("Content-type: text/javascript; charset=" + charset
                + "\r\n\r\n");
        writeTaskChangedScript(changeType);
    }

    /**
     * The IDs are Java-encoded so they fit inside single-quoted script strings.
     */
    private void writeTaskChangedScript(String changeType) {
        long refreshToken = nextRefreshToken++;
        out.write("TsKanbanChartEditor." + changeType + "('" + enc(chartId)
                + "', '" + enc(taskBlockId) + "', " + refreshToken + ");\n");
    }

    /**
     * Seeded from the clock in units of 1024 ms, keeping the low 24 bits. Each change script then
     * takes the next value, so successive replies carry successive tokens.
     */
    private static long nextRefreshToken = (System.currentTimeMillis() >> 10)
            & 0xFFFFFF;

    /**
     * Treats blank and whitespace-only input as absent, so "  " gives null, just as a missing
     * parameter does.
     */
    private String getTrimmedParam(String paramName) {
        String value = getParameter(paramName);
        if (value == null)
            return null;
        value = value.trim();
        return (value.length() == 0 ? null : value);
    }

    /**
     * For example, "planDate" gives "planDateError".
     */
    private String errParam(String paramName) {
        return paramName + "Error";
    }

    private static String esc(String text) {
        return HTMLUtils.escapeEntities(text);
    }

    private static String enc(String text) {
        return StringUtils.javaEncode(text);
    }

    private static String formatDate(Date d) {
        return (d == null ? null : DATE_FMT.format(d));
    }

    /**
     * An empty input gives null, which clears the date. An out-of-range field or trailing text is
     * invalid.
     */
    private static Date parseDate(String s) throws ParseException {
        if (StringUtils.hasValue(s)) {
            ParsePosition pos = new ParsePosition(0);
            Date result = DATE_FMT.parse(s, pos);
            // After a successful parse, the position marks where parsing stopped; any position
            // short of the end means extra characters followed the date.
            if (result == null || pos.getIndex() < s.length())
                throw new ParseException(s, pos.getIndex());
            return result;
        } else {
            return null;
        }
    }

    private static DateFormat DATE_FMT =
        new SimpleDateFormat("yyyy-MM-dd");
    static {
        // Strict mode makes the format reject out-of-range fields, such as month 13, instead of
        // rolling them into the next year.
        DATE_FMT.setLenient(false);
    }

    private static final String ACTION_PARAM = "action";

    private static final String ACTION_EDIT = "edit";

    private static final String ACTION_DELETE = "delete";

    private static final String ACTION_CHANGE_COL = "changeColumn";

    private static final String NEW_COLUMN_PARAM = "newColumn";

    private static final String CHART_ID_PARAM = "chartId";

    private static final String TASK_ID_PARAM = "taskId";

    private static final String TASK_NAME_PARAM = "taskName";

    private static final String ASSIGNED_TO_PARAM = "assignedTo";

    private static final String PLAN_DATE_PARAM = "planDate";

    private static final String ACTUAL_DATE_PARAM = "actualDate";

    private static final String DESCRIPTION_PARAM = "description";

    private static final String SAVE_PARAM = "save";

    private static final String CANCEL_PARAM = "cancel";

}
