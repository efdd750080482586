/*
 * Drives the Kanban board report and the sundry task editor through their service methods, using a
 * hand-built CGI environment over one task list and one sundry task set stored under it. setUp
 * opens a license dataset with task adding enabled and a fixed effective date, then loads the list
 * and saves one sundry task. Editor POSTs change that saved set, and later checks build a fresh
 * SundryTaskSet to see the result. A board request returns a whole page, or, given taskId, a
 * single block whose destination column comes first as a header line.
 */
package com.velviza.charts.kanban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velviza.license.LicenseTestData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.DashboardContext;
import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.hier.DashHierarchy;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Kanban board and the sundry task editor, run as the host runs them. "Today" is Feb 14, 2024:
 * Plan A is late, Plan B is planned more than a week out, Doing is started and overspent, Done was
 * completed early; the sundry task "Errand" (skt.1) has no dates.
 */
public class KanbanTest {

    /**
     * Each task plans 60 minutes. The actual times and dates put Doing in progress, overspent at
     * 90 minutes, and Done in the completed column.
     */
    private static final String LIST = "<taskList name='TL' kind='data'>"
            + "<task name='Build'>"
            + "<task name='Plan A' planTime='60' planDate='2024-02-12'/>"
            + "<task name='Plan B' planTime='60' planDate='2024-03-20'/>"
            + "<task name='Doing' planTime='60' actualTime='90' actualStart='2024-02-10'"
            + " planDate='2024-02-16'/>"
            + "<task name='Done' planTime='60' actualTime='30' actualStart='2024-02-01'"
            + " planDate='2024-02-25' dateCompleted='2024-02-13'/>"
            + "</task></taskList>";

    /**
     * A block id is the chart id tsKan, then Task_, then the sundry task id; skt.1 is the errand
     * saved in setUp.
     */
    private static final String BLOCK = "tsKanTask_skt.1";

    /** A block's title up to the shortened name. */
    private static final String TITLE =
            "<div class=\"tsKanbanTaskTitle\"><span class=\"tsKanbanHasTip\">";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same repository and hierarchy are given to the scripts both directly and through the
     * DashboardContext, so either lookup sees the same data.
     */
    private final DataRepository data = new DataRepository();

    private final DashHierarchy hier = new DashHierarchy();

    @Before
    public void setUp() throws IOException {
        File dir = tmp.getRoot();
        // The settings text turns on the add-task control and fixes the effective date, so late,
        // early and on-time labels do not depend on the clock.
        LicenseTestData.openDataset(dir, "extras.kanban.enableAddTask=true\n"
                + "ev.effectiveDate=2024-02-14\n");
        File list = new File(dir, "tl.xml");
        LicenseTestData.write(list, LIST);
        EVTaskList.loadFile(list, data);

        // The errand gets only a name and an id, so it has no dates, which is why it sorts first
        // in the planned column.
        SundryTaskSet set = new SundryTaskSet(data, "TL");
        SundryTask errand = new SundryTask();
        errand.setName("Errand");
        errand.setTaskID("skt.1");
        set.addTask(errand);
        // The set is saved under TL, so scripts that build their own SundryTaskSet for TL find the
        // errand.
        set.save();
    }

    /** Runs a script under /TL//extras/; a body makes it a POST. */
    private String run(TinyCGIBase script, String query, String body) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put(TinyCGIBase.REQUEST_METHOD, body == null ? "GET" : "POST");
        env.put(TinyCGIBase.QUERY_STRING, query);
        env.put(TinyCGIBase.SCRIPT_NAME, "/TL//extras/"
                + (script instanceof KanbanReport ? "kanban" : "kanbanEditTask"));
        byte[] in = (body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        // Content length and type are always set, to length 0 for a GET, so the script reads
        // exactly the declared body.
        env.put(TinyCGIBase.CONTENT_LENGTH, Integer.toString(in.length));
        env.put(TinyCGIBase.CONTENT_TYPE, "application/x-www-form-urlencoded");
        env.put(TinyCGIBase.DATA_REPOSITORY, data);
        env.put(TinyCGIBase.PSP_PROPERTIES, hier);
        env.put(TinyCGIBase.OBJECT_CACHE, new Object());
        env.put(TinyCGIBase.DASHBOARD_CONTEXT, new DashboardContext() {
            public DataRepository getData() {
                return data;
            }

            public DashHierarchy getHierarchy() {
                return hier;
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        script.service(new ByteArrayInputStream(in), out, env);
        return out.toString("UTF-8");
    }

    private String post(String body) throws IOException {
        // Every editor POST names the board chart tsKan, which the editor echoes back in its
        // JavaScript callbacks.
        return run(new SundryTaskEditor(), "", "chartId=tsKan&" + body);
    }

    /** The id of the column named in the answer to a task block request. */
    private String blockColumn(String blockId) throws IOException {
        String block = run(new KanbanReport(), "taskId=" + blockId, null);
        assertTrue(block.contains("<div id=\"" + blockId + "\" class=\"tsKanbanTask "));
        assertFalse(block.contains("<html>"));
        assertTrue(block.startsWith("X-Kanban-Dest-Column: "));
        // A reply beginning with the header name, then tsKanPlannedColumn, then CRLF yields
        // tsKanPlannedColumn.
        return block.substring(block.indexOf(": ") + 2, block.indexOf("\r\n"));
    }

    private static void assertStatus(int status, IOException e) {
        // If the script threw some other IOException, the cast throws ClassCastException, which
        // also fails the test.
        assertEquals(status, ((TinyCGIException) e).getStatus());
    }

    private static String between(String s, String from, String to) {
        // Returns the text from the first occurrence of from up to, but not including, the next
        // occurrence of to. If from is absent, substring gets -1 and throws.
        int start = s.indexOf(from);
        return s.substring(start, s.indexOf(to, start));
    }

    @Test
    public void testBoard() throws IOException {
        String html = run(new KanbanReport(), "", null);
        assertTrue(html.contains("<title>Kanban Board - TL</title>"));
        assertTrue(html.contains("/extras/tsKanban.js"));
        assertTrue(html.contains("new TsKanbanChart(\"tsKan\", \"TL\");"));
        assertTrue(html.contains("tsKanbanIcon tsKanbanAddTask tsKanbanHasTip"));

        // Each column's HTML is cut at its first closing cell tag, so a task matched here really
        // sits in that column.
        String planned = between(html, "id=\"tsKanPlannedColumn\"", "</td>");
        String inProgress = between(html, "id=\"tsKanInProgressColumn\"", "</td>");
        String completed = between(html, "id=\"tsKanCompletedColumn\"", "</td>");
        // the sundry task has no date, so it sorts first; Plan B lies past the first week
        assertTrue(planned.matches("(?s).*<div id=\"tsKanTask_skt.1\" class=\"tsKanbanTask "
                + "tsKanbanSundryTask\">.*tsKanbanLate\">\n" + TITLE + "Plan A.*<a class=\""
                + "tsKanbanShowMore\" href=\"#\">Planned through .*style=\"display:none\">\n"
                + TITLE + "Plan B.*"));
        // Doing spent 90 of its 60 planned minutes, so the overspent gauge shows the 30-minute
        // excess as 50%.
        assertTrue(inProgress.matches("(?s).*tsKanbanOnTime\">\n" + TITLE + "Doing.*"
                + "<div class=\"tsKanbanTimeGaugeOverspent\" style=\"width:50%\">.*"));
        assertTrue(completed.matches("(?s).*tsKanbanEarly\">\n" + TITLE + "Done.*"));
        // Only the planned column has a show-more link, and Doing appears only in the in-progress
        // column.
        assertFalse(inProgress.contains("tsKanbanShowMore") || completed.contains("Doing"));
    }

    @Test
    public void testTaskBlock() throws IOException {
        assertEquals("tsKanPlannedColumn", blockColumn(BLOCK));
        try {
            // skt.2 was never saved, so the block request fails with 404.
            run(new KanbanReport(), "taskId=tsKanTask_skt.2", null);
            fail();
        } catch (IOException e) {
            assertStatus(404, e);
        }
    }

    @Test
    public void testShowAddFromTheRoot() throws IOException {
        // After clearing the setting, asking for showAdd at the root path turns it back on: the
        // reply confirms it, and Settings reads true.
        InternalSettings.set("extras.kanban.enableAddTask", null);
        Map<String, Object> env = new HashMap<>();
        env.put(TinyCGIBase.QUERY_STRING, "showAdd");
        env.put(TinyCGIBase.SCRIPT_NAME, "/extras/kanban");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new KanbanReport().service(null, out, env);
        assertTrue(out.toString("UTF-8").contains("Enabled creation of new tasks"));
        assertTrue(Settings.getBool("extras.kanban.enableAddTask", false));
    }

    @Test
    public void testEditorForm() throws IOException {
        // Without taskId the editor shows an add form with no taskId field; with the block id it
        // shows the saved errand for editing.
        String form = run(new SundryTaskEditor(), "chartId=tsKan", null);
        assertTrue(form.contains("<h2>Add a Task</h2>"));
        assertFalse(form.contains("name='taskId'"));
        assertTrue(form.contains("TsKanbanChartEditor.init()"));

        form = run(new SundryTaskEditor(), "chartId=tsKan&taskId=" + BLOCK, null);
        assertTrue(form.contains("<h2>Edit Task</h2>"));
        assertTrue(form.contains("name='taskId' id='taskId' value='" + BLOCK + "'"));
        assertTrue(form.contains("name='taskName' id='taskName' value='Errand'"));
    }

    @Test
    public void testEditChecksFields() throws IOException {
        Resources res = Resources.getDashBundle("Extras.Kanban.Task");
        // A blank name and an unparseable plan date are both flagged, while the valid actual date
        // is not. The typed description is kept in the form, and nothing is saved, so the errand
        // keeps its name.
        String form = post("action=edit&taskId=" + BLOCK + "&taskName=+&planDate=soon"
                + "&actualDate=2024-02-13&description=typed");
        assertTrue(form.contains("<input class='formItem hasError' type='text' name='taskName'"
                + " id='taskName' title='" + res.getHTML("Task_Name_Missing") + "' value=' '"));
        assertTrue(form.contains("<input class='formItem hasError' type='text' name='planDate'"
                + " id='planDate' title='" + res.getHTML("Plan_Date_Invalid") + "' value='soon'"));
        assertFalse(form.contains("name='actualDate' id='actualDate' title"));
        assertTrue(form.contains(">typed</textarea>"));
        assertEquals("Errand", new SundryTaskSet(data, "TL").getTasks().get("skt.1").getName());
    }

    @Test
    public void testEditSavesTask() throws IOException {
        // With no taskId, the edit action creates a task. The name is trimmed and the description
        // becomes its note.
        String page = post("action=edit&taskName=+Shop+&planDate=2024-02-20"
                + "&description=milk");
        Map<String, SundryTask> tasks = new SundryTaskSet(data, "TL").getTasks();
        assertEquals(2, tasks.size());
        // The errand's id is known, so removing it leaves only the new task, whose id the editor
        // assigned.
        tasks.remove("skt.1");
        SundryTask t = tasks.values().iterator().next();
        assertEquals("Shop", t.getName());
        assertEquals("milk", t.getNoteText());
        assertTrue(page.contains("<h3>Task saved</h3>"));
        assertTrue(page.contains("TsKanbanChartEditor.taskSaved('tsKan', 'tsKanTask_"
                + t.getTaskID() + "', "));
        assertTrue(run(new KanbanReport(), "taskId=tsKanTask_" + t.getTaskID(), null)
                .contains("Shop"));
    }

    @Test
    public void testChangeColumnAndDelete() throws IOException {
        // Moves the errand through each column in turn; after each move, the block request must
        // report the new column.
        for (String column : new String[] { "InProgress", "Completed", "Planned" }) {
            String script = post("action=changeColumn&taskId=" + BLOCK
                    + "&newColumn=tsKan" + column + "Column");
            assertTrue(script.startsWith("Content-type: text/javascript"));
            assertTrue(script.contains("TsKanbanChartEditor.taskMoved('tsKan', '" + BLOCK));
            assertEquals("tsKan" + column + "Column", blockColumn(BLOCK));
        }
        try {
            // A column id that is not one of the board's columns fails with 500.
            post("action=changeColumn&taskId=" + BLOCK + "&newColumn=Elsewhere");
            fail();
        } catch (IOException e) {
            assertStatus(500, e);
        }

        String script = post("action=delete&taskId=" + BLOCK);
        assertTrue(script.contains("TsKanbanChartEditor.taskDeleted('tsKan', '" + BLOCK));
        assertTrue(new SundryTaskSet(data, "TL").getTasks().isEmpty());
        try {
            // The task is already deleted, so a second delete fails with 404.
            post("action=delete&taskId=" + BLOCK);
            fail();
        } catch (IOException e) {
            assertStatus(404, e);
        }
    }

}
