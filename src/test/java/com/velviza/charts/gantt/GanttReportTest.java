/*
 * Runs the Gantt report as a CGI-style script and checks the HTML it writes, over three task lists
 * loaded into a new DataRepository before each test. Alpha and Beta are data lists, and Both is a
 * rollup naming the two, so its output shows their merged tree. run() fills the environment the
 * report reads: the GET method, the query string, a script path holding the task list name, and
 * the repository. load() is shared with GanttTaskDataWriterTest.
 */
package com.velviza.charts.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GanttReportTest {

    /** Spec runs Jan 1-11 and is done; Code is planned Jan 11-21, forecast to end Jan 31. */
    static final String ALPHA = "<taskList name='Alpha' kind='data'>"
            + "<task name='Design'>"
            + "<task name='Spec' taskIDs='a:1' assignedTo='Ann' planTime='600'"
            + " planStart='2024-01-01' planDate='2024-01-11' dateCompleted='2024-01-10'/>"
            + "<task name='Code' taskIDs='a:2' dependsOn='a:1' assignedTo='Bob'"
            + " planTime='600' planStart='2024-01-11' planDate='2024-01-21'"
            + " forecastDate='2024-01-31'/>"
            + "</task></taskList>";

    private static final String BETA = "<taskList name='Beta' kind='data'>"
            + "<task name='Design'><task name='Review' assignedTo='Cy' planTime='60'"
            + " planStart='2024-01-05' planDate='2024-01-15'/></task></taskList>";

    private static final String BOTH = "<taskList name='Both' kind='rollup'>"
            + "<subList name='Alpha'/><subList name='Beta'/></taskList>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test, so each test gets its own repository and
     * never sees another test's lists.
     */
    private DataRepository data = new DataRepository();

    static void load(File dir, DataRepository data, String... lists) throws IOException {
        for (int i = 0; i < lists.length; i++) {
            // Files are named by argument position, so a second call into the same folder would
            // overwrite them. Each file is loaded into the repository right after it is written.
            File f = new File(dir, i + ".xml");
            Files.write(f.toPath(), lists[i].getBytes(StandardCharsets.UTF_8));
            EVTaskList.loadFile(f, data);
        }
    }

    @Before
    public void setUp() throws IOException {
        load(tmp.getRoot(), data, ALPHA, BETA, BOTH);
    }

    private String run(String taskList, String query) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put(TinyCGIBase.REQUEST_METHOD, "GET");
        env.put(TinyCGIBase.QUERY_STRING, query);
        // The task list name is the path prefix before //extras/gantt. An unknown name makes the
        // report throw TinyCGIException with status 404, as the first test checks.
        env.put(TinyCGIBase.SCRIPT_NAME, "/" + taskList + "//extras/gantt");
        env.put(TinyCGIBase.DATA_REPOSITORY, data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The report gets a null input stream, since these requests carry everything in the query
        // string.
        new GanttReport().service(null, out, env);
        return out.toString("UTF-8");
    }

    @Test
    public void testRowsBarsAndDependencies() throws IOException {
        String html = run("Alpha", "");
        assertTrue(html.contains("<h1>Alpha</h1>"));
        assertTrue(html.contains("tsGantt.js"));
        // forecast dates by default: the scale runs Jan 1-31
        assertTrue(html.contains("data-depth=\"3\"><td class=\"tsgName\" style=\"padding-left:"
                + "2.5em\">Spec</td><td class=\"tsgAssigned\">Ann</td>"));
        // Forecast dates give a 30-day scale that starts where Spec starts. Spec lasts 10 days, so
        // its bar has left 0% and width 33.33%, and because it is completed it is 100% done.
        assertTrue(html.contains("<div class=\"tsgBar tsgTask\" style=\"left:0.0%;width:33.33%\">"
                + "<div class=\"tsgDone\" style=\"width:100%\"></div>"));
        assertTrue(html.contains("Code <span class=\"tsgDeps\">(after Spec)</span>"));
        // Code starts 10 days in and runs 20 days to its forecast end, giving left 33.33% and
        // width 66.67% with 0% done.
        assertTrue(html.contains("style=\"left:33.33%;width:66.67%\"><div class=\"tsgDone\" "
                + "style=\"width:0%\">"));
        // parents get summary bars, half done here
        assertTrue(html.contains("<div class=\"tsgBar tsgSummary\" style=\"left:0.0%;"
                + "width:100.0%\"><div class=\"tsgDone\" style=\"width:50%\">"));
        // With no ganttDateStyle in the query, the selector marks FORECAST as selected.
        assertTrue(html.contains("<select id=\"tsg_config\" name=\"ganttDateStyle\""));
        assertTrue(html.contains("<option value=\"FORECAST\" selected>"));
        try {
            run("Gone", "");
            fail();
        } catch (TinyCGIException e) {
            assertEquals(404, e.getStatus());
        }
    }

    @Test
    public void testDateStyleAndHiddenNames() throws IOException {
        // hideAssignedTo drops the assignee names and the column header, and EXPORT drops the
        // config control and the export footer.
        String html = run("Alpha", "ganttDateStyle=PLAN&hideAssignedTo&EXPORT");
        // plan dates: the scale runs Jan 1-21
        assertTrue(html.contains("style=\"left:50.0%;width:50.0%\""));
        assertFalse(html.contains("Ann"));
        assertFalse(html.contains(GanttChartWriter.resources.getString("Columns.Assigned_To")));
        assertFalse(html.contains("tsgConfig"));
        assertFalse(html.contains("exportFooter"));
    }

    @Test
    public void testRollupShowsMergedTree() throws IOException {
        String html = run("Both", "");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the exact
        // number of occurrences. One Design name cell means the two Design parents were merged
        // into one row.
        assertEquals(1, html.split("Design</td>", -1).length - 1);
        // Beta's Review and Alpha's Code both sit at depth 3 under that single merged row.
        assertTrue(html.contains("data-depth=\"3\"><td class=\"tsgName\" style=\"padding-left:"
                + "2.5em\">Review</td><td class=\"tsgAssigned\">Cy</td>"));
        assertTrue(html.contains("2.5em\">Code"));
    }

}
