// Stand-in for the host dashboard: a task list rolling up other task lists by name.
package net.sourceforge.processdash.ev;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ui.lib.chart.XYDatasetFilter;
import net.sourceforge.processdash.util.XMLUtils;

import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.Element;

/**
 * Its root task holds the root tasks of the lists it rolls up (looked up in the data repository
 * by name, so they may be loaded after it); its schedule is their schedules added up. Both are
 * built on first use and again by recalc().
 */
public class EVTaskListRollup extends EVTaskList {

    private DataRepository data;

    private List<String> subListNames = new ArrayList<String>();

    private Date effectiveDate;

    EVTaskListRollup(Element xml, DataRepository data) {
        super(xml.getAttribute("name"));
        this.data = data;
        this.effectiveDate = getEffectiveDate(xml);
        for (Element e : XMLUtils.getChildElements(xml))
            if ("subList".equals(e.getTagName()))
                subListNames.add(e.getAttribute("name"));
    }

    /** True when the data repository holds a rollup of that name. */
    public static boolean exists(DataRepository data, String taskListName) {
        return data.getTaskList(taskListName) instanceof EVTaskListRollup;
    }

    /** The number of rolled-up lists found in the data repository. */
    public int getSubScheduleCount() {
        return getSubLists().size();
    }

    public EVTaskList getSubSchedule(int i) {
        return getSubLists().get(i);
    }

    private List<EVTaskList> getSubLists() {
        List<EVTaskList> result = new ArrayList<EVTaskList>();
        for (String name : subListNames) {
            Object tl = data.getTaskList(name);
            if (tl instanceof EVTaskList)
                result.add((EVTaskList) tl);
        }
        return result;
    }

    @Override
    public EVTask getTaskRoot() {
        if (root == null)
            recalcTasks();
        return root;
    }

    @Override
    public EVSchedule getSchedule() {
        if (schedule == null)
            recalcTasks();
        return schedule;
    }

    @Override
    protected void recalcTasks() {
        EVTask newRoot = new EVTask(name);
        newRoot.fullName = "";
        List<EVSchedule> schedules = new ArrayList<EVSchedule>();
        for (EVTaskList sub : getSubLists()) {
            sub.recalcTasks();
            // the lists keep their own roots as the parents of their tasks
            newRoot.getChildren().add(sub.getTaskRoot());
            schedules.add(sub.getSchedule());
        }
        newRoot.sumUp(newRoot.getChildren());
        root = newRoot;
        schedule = new EVSchedule(this, schedules, effectiveDate);
    }

    /**
     * For each rolled-up list (a series named by its display name), the percent of its plan
     * time whose forecast finish dates fall on or before each date.
     */
    public XYDatasetFilter getTeamMemberCompletionDateData() {
        XYSeriesCollection result = new XYSeriesCollection();
        for (EVTaskList sub : getSubLists())
            result.addSeries(EVSchedule.completionCurve(sub.getDisplayName(),
                sub.getFilteredLeaves(null), EVTask::getForecastDate));
        return new XYDatasetFilter(result);
    }

}
