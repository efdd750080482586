/*
 * Serves HTML Gantt pages for activity charts registered earlier in the process. registerChart
 * stores the chart settings and task list in a static list and returns a URL whose id is the list
 * index plus a random offset. On request, writeContents resolves that id, runs the commit chart
 * calculation, turns the resulting task trees into a Gantt tree and writes the page. The task list
 * captured at registration serves the first request and is then dropped, so later requests reopen
 * it by name.
 */
package com.velviza.charts.gantt;

import com.velviza.charts.commit.CommitChartCalculator;
import com.velviza.charts.commit.CommitChartDataset;
import com.velviza.charts.commit.CommitChartSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;

public class FilteredActivityChart extends TinyCGIBase {

    private static final Resources resources = GanttChartWriter.resources;

    private static final String URL_BASE = "/extras/activity?id=";

    /**
     * Ids start at a random value below 100000; with an offset of 5000, the first chart gets id
     * 5000 and the third gets 5002.
     */
    private static int ID_OFFSET = new Random().nextInt(100000);

    /**
     * Synchronized so that reading the size and adding the entry happen together, and two callers
     * can't receive the same id.
     */
    public static synchronized String registerChart(
            CommitChartSettings settings, EVTaskList taskList) {
        int id = registeredCharts.size() + ID_OFFSET;
        registeredCharts.add(new RegisteredActivityChart(settings, taskList));
        return URL_BASE + id;
    }

    private static final List<RegisteredActivityChart> registeredCharts =
            Collections.synchronizedList(new ArrayList<>());


    /**
     * The task list name, ID and display name are copied at registration, so the chart can still
     * be rebuilt and titled after cachedTaskList is cleared.
     */
    private static class RegisteredActivityChart {
        CommitChartSettings settings;
        EVTaskList cachedTaskList;
        String taskListName, taskListID, taskListDisplayName;
        long cacheTimestamp;
        public RegisteredActivityChart(CommitChartSettings settings,
                EVTaskList taskList) {
            this.settings = settings;
            this.cachedTaskList = taskList;
            this.taskListName = taskList.getTaskListName();
            this.taskListID = taskList.getID();
            this.taskListDisplayName = taskList.getDisplayName();
            this.cacheTimestamp = System.currentTimeMillis();
        }
    }


    @Override
    protected void writeContents() throws IOException {
        RegisteredActivityChart chart = getChartFromParams();
        CommitChartDataset data = calculateData(chart);
        GanttTask gantt = buildGanttData(chart, data);
        writeGanttChart(chart, gantt);

        // clear the cached task list to reduce the memory footprint of
        // this registered chart
        chart.cachedTaskList = null;
    }

    private RegisteredActivityChart getChartFromParams()
            throws TinyCGIException {
        RegisteredActivityChart result = null;
        try {
            String idParam = getParameter("id");
            // With offset 5000, id=5002 maps to index 2. A missing or non-numeric id throws inside
            // the try and becomes a 400. An index outside the list leaves result null, which leads
            // to the expired 404.
            int id = Integer.parseInt(idParam) - ID_OFFSET;
            if (id >= 0 && id < registeredCharts.size())
                result = registeredCharts.get(id);
        } catch (Exception e) {
            throw new TinyCGIException(400, "id parameter must be provided");
        }

        if (result == null)
            throwChartExpired();

        return result;
    }

    private CommitChartDataset calculateData(RegisteredActivityChart chart)
            throws TinyCGIException {
        // reuse the cached (already-loaded) EVTaskList if possible.  If it
        // has been cleared, read a new copy.
        EVTaskList taskList = chart.cachedTaskList;
        // A reopened copy isn't stored back on the chart, so each later request reads and
        // recalculates the task list again.
        if (taskList == null) {
            taskList = EVTaskList.openExisting(chart.taskListName,
                getDataRepository(), getPSPProperties(), getObjectCache(),
                false);
            if (taskList == null)
                throwChartExpired();
            // Recalculated so the freshly opened list has computed values before the commit chart
            // uses them.
            taskList.recalc();
        }

        // run commit chart calculations on the task list
        CommitChartDataset dataset = new CommitChartDataset();
        CommitChartCalculator calc = new CommitChartCalculator(taskList,
                chart.settings, dataset, getDataRepository());
        // Keeps the task trees in the dataset, where buildGanttData reads them through
        // getTaskTrees.
        calc.retainTaskTrees(true, true);
        calc.recalc();
        return dataset;
    }

    /**
     * Shared by both failure paths: an unknown id and a task list that can no longer be opened.
     */
    private void throwChartExpired() throws TinyCGIException {
        throw new TinyCGIException(404,
                resources.getString("Activity.Expired_Msg"));
    }

    private GanttTask buildGanttData(RegisteredActivityChart chart,
            CommitChartDataset dataset) {

        // get the task trees that need to be displayed.  If there is only
        // one, return it directly.
        List<EVTask> tasks = dataset.getTaskTrees();
        List<String> names = dataset.getRowLabels();
        // Task trees and row labels are parallel lists matched by index. With zero trees, the
        // generic root below is returned with no children.
        if (tasks.size() == 1)
            return buildGanttData(chart, tasks.get(0), names.get(0));

        // otherwise, underneath our root, create subnodes for each of them.
        GenericGanttTask result = new GenericGanttTask();
        result.name = resources.getString("Activity.Root_Name");
        result.children = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            EVTask task = tasks.get(i);
            String name = names.get(i);
            result.children.add(buildGanttData(chart, task, name));
        }
        return result;
    }

    private GanttTask buildGanttData(RegisteredActivityChart chart,
            EVTask task, String name) {
        EVGanttTask evData = new EVGanttTask(task, chart.taskListID,
                chart.settings.getDateStyle(), false);
        // A task named "Project/Design" with label "Design" is used as is, while the label
        // "Review" causes it to be wrapped.
        if (evData.getName().endsWith(name))
            return evData;

        // the task name doesn't match the row label.  Wrap the EVGanttTask
        // in a generic GanttTask, incorporating the row label as its name.
        GenericGanttTask result = new GenericGanttTask();
        result.name = name;
        // The wrapper copies type, completion and dates, so its bar matches the single task it
        // contains.
        result.type = evData.type;
        result.pctComplete = evData.pctComplete;
        result.dateRange = evData.dateRange;
        result.children = Collections.singletonList(evData);

        return result;
    }

    private void writeGanttChart(RegisteredActivityChart chart, GanttTask gantt)
            throws IOException {
        // configure the writer
        GanttChartWriter w = new GanttChartWriter();
        w.setRoot(gantt);
        // Levels are opened down to the first node with more than one child, so a chain of
        // single-child wrappers doesn't hide the real rows.
        w.setShowLevels(calculateFirstBranchLevel(gantt));
        w.setShowConfigButton(false);
        // The display name is inserted into the title and the heading, so the formatted text is
        // escaped once here.
        String title = HTMLUtils.escapeEntities(resources.format(
            "Activity.Title_FMT",
            chart.taskListDisplayName));

        // generate the HTML output
        out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n");
        out.write("    \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        out.write("<html><head>\n<title>");
        out.write(title);
        out.write("</title>\n");
        out.write(w.getHeaderItems());
        out.write("</head>\n<body>\n<h1>");
        out.write(title);
        out.write("</h1>\n");
        w.write(out);
        // The archive link is left out when the page is being exported.
        if (!isExporting()) {
            out.write("<p class='exportFooter'><a href=\"/dash/archive.class\">");
            out.write(resources.getHTML("Save_Archive_Msg"));
            out.write("</a></p>\n");
        }
        out.write("</body></html>");
    }

    private int calculateFirstBranchLevel(GanttTask task) {
        int depth = 1;
        // For a root whose only child has three children, the loop runs once and returns 2; a root
        // with zero or several children returns 1.
        while (task.getChildren() != null && task.getChildren().size() == 1) {
            task = task.getChildren().get(0);
            depth++;
        }
        return depth;
    }

}
