// Stand-in for the host dashboard: an earned-value task list, loaded from an XML file.
package net.sourceforge.processdash.ev;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.ui.chart.EVTaskKey;
import net.sourceforge.processdash.ev.ui.chart.XYNameDataset;
import net.sourceforge.processdash.hier.DashHierarchy;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.XMLUtils;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.Element;

/**
 * A tree of tasks (the root task is named after the list) and a schedule. The lists of a
 * dataset are kept by name in its DataRepository; {@link #loadFile} reads one.
 *
 * <h3>The task-list XML form</h3>
 * One list a file (all times in minutes, all dates yyyy-MM-dd):
 * <pre>
 * &lt;taskList name="Team Project" kind="plain" effectiveDate="2024-02-14"&gt;
 *   &lt;task name="Design" taskIDs="tp:10" labels="release-1"&gt;
 *     &lt;task name="Spec" taskIDs="tp:11" assignedTo="Ann" planTime="600"
 *           actualTime="540" planStart="2024-01-02" planDate="2024-01-10"
 *           actualStart="2024-01-02" dateCompleted="2024-01-09"&gt;
 *       &lt;note name="Team_Note"&gt;Plain text.&lt;/note&gt;
 *     &lt;/task&gt;
 *   &lt;/task&gt;
 *   &lt;schedule start="2024-01-01"&gt;
 *     &lt;period end="2024-01-08" planValue="600" earnedValue="540" planTime="600"
 *             actualTime="560"/&gt;
 *   &lt;/schedule&gt;
 * &lt;/taskList&gt;
 * </pre>
 * <ul>
 * <li>{@code taskList}: {@code name} (the list's name), {@code kind} = {@code plain} (the
 * default; a team list, which needs a chart license), {@code data} (a personal list, which never
 * needs one; EVTaskListData) or {@code rollup} (EVTaskListRollup), {@code effectiveDate} (the day
 * through which actual data counts; today when absent). Its &lt;task&gt; children are the
 * top-level tasks.</li>
 * <li>{@code task}: {@code name}; comma-separated {@code taskIDs}, {@code dependsOn} (IDs of the
 * tasks it waits for), {@code assignedTo} and {@code labels} (a task also bears the labels of the
 * tasks above it); {@code planTime}, {@code actualTime}; dates {@code planStart},
 * {@code planDate} (planned finish), {@code replanStart}, {@code replanDate}, {@code
 * forecastStart}, {@code forecastDate} (each pair falling back to the one before it),
 * {@code baselineStart}, {@code baselineDate}, {@code actualStart}, {@code dateCompleted}. Times
 * and dates count on leaves only; a parent's are summed up from its children. &lt;task&gt;
 * children are subtasks, &lt;note name="..."&gt; children notes (plain text, or HTML with
 * {@code format="html"}).</li>
 * <li>{@code schedule}: {@code start}; a &lt;period&gt; for each period in order, with its
 * {@code end} and that period's own {@code planValue}, {@code earnedValue}, {@code planTime},
 * {@code actualTime}.</li>
 * <li>A rollup holds &lt;subList name="..."/&gt; elements naming the lists it rolls up, instead
 * of tasks and a schedule.</li>
 * </ul>
 * EVTask.saveToXML writes the same &lt;task&gt; form.
 */
public class EVTaskList {

    /** Told when a task list has been recalculated. */
    public interface RecalcListener {
        void evRecalculated(EventObject e);
    }

    protected String name;

    protected EVTask root;

    protected EVSchedule schedule;

    private TaskLabeler taskLabeler;

    private EVDependencyCalculator dependencyCalculator;

    private List<RecalcListener> listeners = new ArrayList<RecalcListener>();

    protected EVTaskList(String name) {
        this.name = name;
    }

    /** Reads a plain or data list from its &lt;taskList&gt; element. */
    protected EVTaskList(Element xml) {
        this(xml.getAttribute("name"));
        root = new EVTask(xml);
        Element sched = null;
        for (Element e : XMLUtils.getChildElements(xml))
            if ("schedule".equals(e.getTagName()))
                sched = e;
        schedule = new EVSchedule(this, sched, getEffectiveDate(xml));
        recalcTasks();
    }

    /**
     * Reads one task-list file (the form is in this class's header) and puts the list in the
     * data repository under its name.
     */
    public static EVTaskList loadFile(File xml, DataRepository data)
            throws IOException {
        EVTaskList result;
        try (InputStream in = new FileInputStream(xml)) {
            Element e = XMLUtils.parse(in).getDocumentElement();
            String kind = e.getAttribute("kind");
            if ("rollup".equals(kind))
                result = new EVTaskListRollup(e, data);
            else if ("data".equals(kind))
                result = new EVTaskListData(e);
            else
                result = new EVTaskList(e);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw new IOException("Cannot read task list " + xml + ": " + ex, ex);
        }
        data.putTaskList(result.getTaskListName(), result);
        return result;
    }

    /** The list of that name in the data repository; null when there is none. */
    public static EVTaskList openExisting(String taskListName,
            DataRepository data, DashHierarchy hier, Object cache,
            boolean willNeedChangeNotification) {
        Object result = data.getTaskList(taskListName);
        return (result instanceof EVTaskList ? (EVTaskList) result : null);
    }

    /**
     * As openExisting: in this stand-in lists come only from the loaded files, so none is made
     * here.
     */
    public static EVTaskList open(String taskListName, DataRepository data,
            DashHierarchy hier, Object cache, boolean willNeedChangeNotification) {
        return openExisting(taskListName, data, hier, cache,
            willNeedChangeNotification);
    }

    /** The names of the data repository's task lists, in the order they were loaded. */
    public static String[] findTaskLists(DataRepository data,
            boolean excludeRollups, boolean excludeDataLists) {
        List<String> result = new ArrayList<String>();
        for (String name : data.getTaskListNames()) {
            Object tl = data.getTaskList(name);
            if (!(excludeRollups && tl instanceof EVTaskListRollup)
                    && !(excludeDataLists && tl instanceof EVTaskListData))
                result.add(name);
        }
        return result.toArray(new String[result.size()]);
    }

    /** The name as shown to people: trimmed, with each run of white space made one space. */
    public static String cleanupName(String taskListName) {
        return (taskListName == null ? null : taskListName.trim().replaceAll(
            "\\s+", " "));
    }

    public String getTaskListName() {
        return name;
    }

    public String getDisplayName() {
        return cleanupName(name);
    }

    /** The list's ID; a list is known by its name. */
    public String getID() {
        return name;
    }

    public EVTask getTaskRoot() {
        return root;
    }

    public EVSchedule getSchedule() {
        return schedule;
    }

    public void setTaskLabeler(TaskLabeler labeler) {
        this.taskLabeler = labeler;
    }

    /** The labels the list's labeler gives the task; null when the list has no labeler. */
    public List<String> getLabelsForTask(EVTask task) {
        return (taskLabeler == null ? null : taskLabeler.getLabelsForTask(task));
    }

    public void setDependencyCalculator(EVDependencyCalculator calc) {
        this.dependencyCalculator = calc;
    }

    public void addRecalcListener(RecalcListener l) {
        listeners.add(l);
    }

    public void removeRecalcListener(RecalcListener l) {
        listeners.remove(l);
    }

    /**
     * Sums the tasks up again, looks their dependencies up when the list has a dependency
     * calculator, and tells the recalc listeners.
     */
    public void recalc() {
        recalcTasks();
        if (dependencyCalculator != null)
            dependencyCalculator.recalculate(getTaskRoot());
        EventObject e = new EventObject(this);
        for (RecalcListener l : new ArrayList<RecalcListener>(listeners))
            l.evRecalculated(e);
    }

    protected void recalcTasks() {
        root.recalcTree("");
    }

    /** The leaf tasks passing the filter (all leaves for null), in tree order; a new list. */
    public List<EVTask> getFilteredLeaves(EVTaskFilter filter) {
        List<EVTask> result = new ArrayList<EVTask>();
        for (EVTask t : getTaskRoot().getSubtree())
            if (t.getNumChildren() == 0 && (filter == null || filter.include(t)))
                result.add(t);
        return result;
    }

    /**
     * Plan time over actual time ("CPI") of each completed leaf passing the filter, against its
     * completion date, named by the task's full name.
     */
    public XYNameDataset getCPIData(EVTaskFilter filter) {
        List<EVTask> tasks = getFilteredLeaves(filter);
        tasks.removeIf(t -> t.getDateCompleted() == null);
        tasks.sort(Comparator.comparing(EVTask::getDateCompleted));
        NamedXYDataset result = new NamedXYDataset("CPI");
        for (EVTask t : tasks)
            result.add(t, t.getDateCompleted().getTime(), t.getPlanTime()
                    / t.getActualTime());
        return result;
    }

    /** Actual hours against plan hours of each leaf passing the filter. */
    public XYNameDataset getPlanVsActualTimeData(EVTaskFilter filter) {
        NamedXYDataset result = new NamedXYDataset("Plan vs. Actual");
        for (EVTask t : getFilteredLeaves(filter))
            result.add(t, t.getPlanTime() / 60, t.getActualTime() / 60);
        return result;
    }

    /**
     * Plan and actual minutes of each leaf passing the filter: one row a task, keyed by an
     * EVTaskKey; column 0 "Plan", column 1 "Actual".
     */
    public CategoryDataset getPlanVsActualDirectTimeData(EVTaskFilter filter) {
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        int pos = 0;
        for (EVTask t : getFilteredLeaves(filter)) {
            EVTaskKey key = new EVTaskKey(pos++, t);
            result.addValue(t.getPlanTime(), key, "Plan");
            result.addValue(t.getActualTime(), key, "Actual");
        }
        return result;
    }

    public EVTaskTooltipGenerator getTooltipGenerator(String format,
            int[] columns) {
        return new EVTaskTooltipGenerator(format, columns);
    }

    /**
     * Tooltips from a MessageFormat: {0} is the task's name, {i} (i &gt; 0) the value of the
     * task's column {@code columns[i]}: 3 plan time, 6 actual time, 10 assigned to, 20 percent
     * of the plan time spent; any other column (such as -88888) is empty. Values are
     * HTML-escaped.
     */
    public static class EVTaskTooltipGenerator {

        private MessageFormat format;

        private int[] columns;

        public EVTaskTooltipGenerator(String format, int[] columns) {
            this.format = new MessageFormat(format);
            this.columns = columns;
        }

        public String getTooltip(EVTask task) {
            Object[] args = new Object[Math.max(1, columns.length)];
            args[0] = HTMLUtils.escapeEntities(task.getName());
            for (int i = 1; i < columns.length; i++)
                args[i] = HTMLUtils.escapeEntities(getColumnValue(task,
                    columns[i]));
            return format.format(args);
        }

        private String getColumnValue(EVTask t, int column) {
            switch (column) {
            case PLAN_TIME_COLUMN:
                return EVSchedule.formatTime(t.getPlanTime());
            case ACTUAL_TIME_COLUMN:
                return EVSchedule.formatTime(t.getActualTime());
            case ASSIGNED_TO_COLUMN:
                return (t.getAssignedToText() == null ? "" : t.getAssignedToText());
            case PCT_SPENT_COLUMN:
                return (t.getPlanTime() > 0 ? EVSchedule.formatPercent(t
                        .getActualTime() / t.getPlanTime()) : "");
            default:
                return "";
            }
        }
    }

    /** One series of points, each named by its task's full name (or name). */
    private static class NamedXYDataset extends XYSeriesCollection implements
            XYNameDataset {

        private XYSeries series;

        private List<String> names = new ArrayList<String>();

        NamedXYDataset(String key) {
            addSeries(series = new XYSeries(key, false));
        }

        void add(EVTask t, double x, double y) {
            series.add(x, y);
            names.add(t.getFullName() != null ? t.getFullName() : t.getName());
        }

        public String getName(int seriesNum, int item) {
            return names.get(item);
        }
    }

    /** The effectiveDate attribute; today when it is absent. */
    static Date getEffectiveDate(Element xml) {
        Date d = EVTask.date(xml, "effectiveDate");
        return (d != null ? d : new Date());
    }

    private static final int PLAN_TIME_COLUMN = 3;

    private static final int ACTUAL_TIME_COLUMN = 6;

    private static final int ASSIGNED_TO_COLUMN = 10;

    private static final int PCT_SPENT_COLUMN = 20;

}
