/*
 * Turns the settings' commitments into rows of a CommitChartDataset. recalc brackets each rebuild
 * with startRebuildingData and doneRebuildingData. With no rows configured it adds one row per
 * child of the default root task. Otherwise it adds one row per usable commitment, each with
 * commit dates, projected dates and percent complete for the matched task. Task-list recalcs and
 * settings property changes restart a 20 ms single-shot Swing timer, so a burst of events yields
 * one recalc on the event thread. For rollup task lists, subtask lookups go through a lazily built
 * merged model.
 */
package com.velviza.charts.commit;

import com.velviza.charts.gantt.DateRange;
import com.velviza.charts.gantt.GanttDateUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.Timer;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVHierarchicalFilter;
import net.sourceforge.processdash.ev.EVLabelFilter;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListMerged;
import net.sourceforge.processdash.ev.EVTaskListMerger;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;
import net.sourceforge.processdash.util.StringUtils;

public class CommitChartCalculator implements EVTaskList.RecalcListener,
        PropertyChangeListener, ActionListener {

    /** The style enumeration constant indicating manual dates from a
     * Commitment. */
    public int MANUAL_DATE_STYLE = GanttDateStyle.values().length;

    private EVTaskList taskList;

    private CommitChartSettings settings;

    private CommitChartDataset dataset;

    /**
     * Set only by retainTaskTrees(). When true, each dataset row also receives its task tree.
     * preserveLeaves and simplify are passed to EVTaskListMerger for filtered commitments.
     */
    private boolean retainTaskTrees;

    private boolean preserveLeaves;

    private boolean simplify;

    private DataRepository data;

    private Timer recalcTimer;

    /**
     * Built on first use by getMergedModel and then reused.
     */
    private EVTaskListMerged _mergedModel;


    public CommitChartCalculator(EVTaskList taskList,
            CommitChartSettings settings, CommitChartDataset dataset,
            DataRepository data) {
        this.taskList = taskList;
        this.settings = settings;
        this.dataset = dataset;
        this.retainTaskTrees = false;
        this.preserveLeaves = false;
        this.simplify = false;
        this.data = data;

        // Because the timer does not repeat and the listeners call restart, events arriving within
        // 20 ms of each other keep pushing the single recalc back.
        recalcTimer = new Timer(20, this);
        recalcTimer.setRepeats(false);
    }


    public void registerListeners() {
        taskList.addRecalcListener(this);
        settings.addPropertyChangeListener(this);
    }


    public void unregisterListeners() {
        taskList.removeRecalcListener(this);
        settings.removePropertyChangeListener(this);
    }


    /**
     * Affects only rows built by later recalcs.
     */
    public void retainTaskTrees(boolean preserveLeaves, boolean simplify) {
        this.retainTaskTrees = true;
        this.preserveLeaves = preserveLeaves;
        this.simplify = simplify;
    }


    public void evRecalculated(EventObject e) {
        recalcTimer.restart();
    }


    public void propertyChange(PropertyChangeEvent evt) {
        recalcTimer.restart();
    }


    public void actionPerformed(ActionEvent e) {
        recalc();
    }


    public void recalc() {
        dataset.startRebuildingData();
        // With null or empty settings, rows come from the task tree and use baseline dates as the
        // commit dates.
        if (settings == null || settings.getRows().size() == 0) {
            recalcDefaultData();

        } else {
            for (Commitment s : settings.getRows())
                recalcCommitment(s);
        }
        // The effective date always comes from the schedule of the original task list, even when
        // lookups use the merged model.
        dataset.setEffectiveDate(taskList.getSchedule().getEffectiveDate());
        dataset.doneRebuildingData();
    }


    private EVTaskListMerged getMergedModel() {
        if (_mergedModel == null)
            _mergedModel = new EVTaskListMerged(taskList, false, false, null);
        return _mergedModel;
    }


    /**
     * For a rollup, the merged model is returned so subtask names and IDs resolve across the
     * combined tree.
     */
    public EVTaskList getFilterTarget() {
        if (taskList instanceof EVTaskListRollup)
            return getMergedModel();
        else
            return taskList;
    }

    private void recalcDefaultData() {
        // For example, a root with one project child that has three phases yields three rows, one
        // per phase.
        EVTask root = getRootTaskForDefaultSettings();

        for (EVTask task : root.getChildren()) {
            DateRange projectedDates = getProjectedDates(task);
            DateRange commitDates = getCommitDates(task,
                CommitDateSetting.USE_BASELINE, projectedDates);
            double percentComplete = task.getPercentComplete();

            dataset.addElement(maybeTruncate(task.getName()), commitDates,
                projectedDates, percentComplete);
            if (retainTaskTrees)
                dataset.addAssociatedTaskTree(task);
        }
    }


    /**
     * Does nothing unless the settings report default rows. The default-rows flag is set after
     * setRows so the new rows stay marked as generated.
     */
    public void maybeLoadDefaultSettings() {
        if (settings == null) {
            settings = new CommitChartSettings();
        }

        if (!settings.isUsingDefaultRows())
            return;

        List<Commitment> defaultRows = buildDefaultRows();
        settings.setRows(defaultRows);
        settings.setUsingDefaultRows(true);
    }

    /**
     * A negative row returns a full copy. Otherwise default rows are rebuilt so that the index
     * lines up with rows produced the same way, and an index outside the list throws from get.
     */
    public CommitChartSettings getSettingsSnapshot(int filterToRow) {
        CommitChartSettings result = new CommitChartSettings(settings);
        if (filterToRow < 0)
            return result;

        if (result.isUsingDefaultRows())
            result.setRows(buildDefaultRows());

        Commitment filteredRow = result.getRows().get(filterToRow);
        result.setRows(Collections.singletonList(filteredRow));
        return result;
    }


    /**
     * Each default row filters on the child's full name and task IDs and commits to baseline
     * dates, in the same child order that recalcDefaultData uses.
     */
    private List<Commitment> buildDefaultRows() {
        EVTask t = getRootTaskForDefaultSettings();
        List<Commitment> defaultRows = new ArrayList<Commitment>();
        for (EVTask task : t.getChildren()) {
            TaskFilterSetting filter = new TaskFilterSetting();
            filter.subtaskFilter = task.getFullName();
            filter.subtaskFilterIDs = task.getTaskIDs();

            Commitment c = new Commitment();
            c.setFilter(filter);
            c.setDescription(maybeTruncate(task.getName()));
            c.setCommitDate(CommitDateSetting.USE_BASELINE);
            defaultRows.add(c);
        }
        return defaultRows;
    }


    private EVTask getRootTaskForDefaultSettings() {
        EVTask t = getFilterTarget().getTaskRoot();
        // descend through levels that have only a single child
        while (t.getNumChildren() == 1)
            t = t.getChild(0);
        return t;
    }


    /**
     * Names of 30 or more characters keep the first 30 characters plus "...". For example, a
     * 35-character name becomes 33 characters, and a name of exactly 30 characters also gains the
     * suffix.
     */
    private String maybeTruncate(String s) {
        if (s != null && s.length() >= 30)
            return s.substring(0, 30) + "...";
        else
            return s;
    }


    private void recalcCommitment(Commitment commitment) {
        // A commitment without a description produces no row, so it does not reach the dataset.
        if (isEmpty(commitment.getDescription()))
            return;

        EVTask root = getTaskForCommitment(commitment);
        // A subtask filter that matches nothing also produces no row.
        if (root == null)
            return;

        DateRange projectedDates = getProjectedDates(root);
        DateRange commitDates = getCommitDates(root,
            commitment.getCommitDate(), projectedDates);
        double percentComplete = root.getPercentComplete();

        dataset.addElement(commitment.getDescription(), commitDates,
            projectedDates, percentComplete);
        if (retainTaskTrees)
            dataset.addAssociatedTaskTree(root);
    }

    private EVTask getTaskForCommitment(Commitment commitment) {
        TaskFilterSetting fs = commitment.getFilter();
        // With no filter, the row covers the whole task list.
        if (fs == null || fs.isEmpty())
            return taskList.getTaskRoot();

        // For a pure subtask filter, lookup is first by task IDs, then by full name. A name match
        // is accepted only if it is unique, so the result may still be null.
        if (fs.hasSubtask() && !fs.hasLabel()) {
            fs.updateFrom(getFilterTarget());
            EVTask targetRoot = getFilterTarget().getTaskRoot();
            EVTask result = targetRoot.findByTaskIDs(fs.subtaskFilterIDs);
            if (result == null) {
                List<EVTask> l = targetRoot.findByFullName(fs.subtaskFilter);
                if (l != null && l.size() == 1) {
                    result = l.get(0);
                }
            }
            return result;
        }

        // Any label filter, alone or combined with a subtask, is resolved by merging the tasks
        // that pass the filter into a new tree.
        EVTaskFilter filter = getTaskFilter(commitment);
        if (filter == null)
            return taskList.getTaskRoot();

        return new EVTaskListMerger(taskList, simplify, preserveLeaves, filter)
                .getMergedTaskRoot();
    }


    private EVTaskFilter getTaskFilter(Commitment commitment) {
        TaskFilterSetting fs = commitment.getFilter();
        if (fs == null || fs.isEmpty())
            return null;

        EVTaskFilter result = null;

        // The label filter is built first and the hierarchical filter is appended to it, so both
        // apply when both are set.
        if (fs.hasLabel())
            result = new EVLabelFilter(taskList, fs.labelFilter, data);

        if (fs.hasSubtask()) {
            fs.updateFrom(getFilterTarget());
            EVHierarchicalFilter hf;
            if (taskList instanceof EVTaskListRollup)
                hf = EVHierarchicalFilter.getFilterForMerged(taskList, "ROOT"
                        + fs.subtaskFilter);
            else
                hf = EVHierarchicalFilter.getFilter(taskList,
                    fs.subtaskFilter);
            if (hf != null)
                result = hf.appendFilter(result);
        }

        return result;
    }


    private DateRange getProjectedDates(EVTask task) {
        // With null settings the primary style is FORECAST. REPLAN is passed as the secondary
        // style.
        return GanttDateUtils.getBestTaskDates(task, settings == null
                ? GanttDateStyle.FORECAST : settings.getDateStyle(),
            GanttDateStyle.REPLAN);
    }

    private DateRange getCommitDates(EVTask task,
            CommitDateSetting cds, DateRange proj) {
        DateRange result;
        // A null or empty setting gives a DateRange with no dates.
        if (cds == null || cds.isEmpty()) {
            result = new DateRange();
        } else if (cds.useBaseline) {
            result = GanttDateUtils.getBestTaskDates(task,
                GanttDateStyle.BASELINE, GanttDateStyle.PLAN);
        } else {
            // Manual dates are tagged with MANUAL_DATE_STYLE. When only the finish date is set,
            // the start becomes the projected start if that is earlier than the finish. Otherwise
            // it is one day before the finish, so a finish at T gives a start at T minus
            // 86,400,000 ms.
            result = new DateRange(cds).setType(MANUAL_DATE_STYLE);
            if (result.startDate == null && result.finishDate != null) {
                if (proj.startDate != null
                        && proj.startDate.before(result.finishDate)) {
                    result.startDate = proj.startDate;
                } else {
                    result.startDate = new Date(result.finishDate.getTime()
                            - DAY_MILLIS);
                }
            }
        }
        return result;
    }
    /**
     * This is 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;


    private boolean isEmpty(String s) {
        return !StringUtils.hasValue(s);
    }

}
