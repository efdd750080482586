/*
 * Checks the Gantt view as embedded in an earned-value report. GanttTaskDataWriter writes a
 * fragment rather than a whole page, with element ids built from the prefix passed to write. The
 * Alpha list is loaded through GanttReportTest.load and opened by name, and the ganttDateStyle
 * parameter reaches the writer through EVReportSettings.
 */
package com.velviza.charts.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.ui.EVReportSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GanttTaskDataWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testViewInsideEVReport() throws IOException {
        DataRepository data = new DataRepository();
        GanttReportTest.load(tmp.getRoot(), data, GanttReportTest.ALPHA);
        EVTaskList taskList = EVTaskList.openExisting("Alpha", data, null, null, false);
        Map<String, String> params = new HashMap<>();
        params.put("ganttDateStyle", "REPLAN");

        GanttTaskDataWriter view = new GanttTaskDataWriter();
        assertEquals("gantt", view.getID());
        assertTrue(view.getHeaderItems().contains("/extras/tsGantt.css"));
        StringWriter out = new StringWriter();
        // The prefix ev1_ gives the chart id ev1_tsg, which the config button and the row ids such
        // as ev1_tsg_r2 reuse.
        view.write(out, taskList, null, new EVReportSettings(data, params, "/Alpha"), "ev1_");
        String html = out.toString();

        assertTrue(html.startsWith("<div class=\"tsGanttContentWrapper\">"
                + "<div class=\"tsGantt\" id=\"ev1_tsg\">"));
        assertTrue(html.contains("<button type=\"button\" onclick=\"tsGantt.config('ev1_tsg')\">"));
        assertTrue(html.contains("id=\"ev1_tsg_r2\" class=\"tsgRow\" data-depth=\"3\">"));
        // replan dates are the plan dates here: Code runs Jan 11-21 of Jan 1-21
        assertTrue(html.contains("style=\"left:50.0%;width:50.0%\""));
        // The fragment ends with the wrapper's closing tag followed by a newline.
        assertTrue(html.endsWith("</div>\n"));
    }

}
