/*
 * Holds the rows of a commitment chart as three interval series, plus per-row lists of labels,
 * percent-complete values, task trees and date types that the plot and its helpers read. A rebuild
 * begins with startRebuildingData, which empties every list and series and raises a flag.
 * addElement is then called once per row, with addAssociatedTaskTree alongside where needed, and
 * doneRebuildingData clears the flag and fires a single change event. Each row fills one unit of
 * the y axis centered on its row index: the committed bar sits in the first slot, and the
 * projected and completed bars share the second.
 */
package com.velviza.charts.commit;

import com.velviza.charts.gantt.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.processdash.ev.EVCalculator;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.util.ComparableValue;

import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class CommitChartDataset extends XYIntervalSeriesCollection {

    /**
     * Series indexes; they match the order in which the constructor calls addSeries, so
     * getSeries(n) returns the series for each constant.
     */
    public static final int COMPLETED_DATASET = 0;

    public static final int PROJECTED_DATASET = 1;

    public static final int COMMITTED_DATASET = 2;

    private XYIntervalSeries commitmentSeries;

    private XYIntervalSeries projectedSeries;

    private XYIntervalSeries completedSeries;

    /**
     * One list per series, with one entry per addBar call holding DateRange.type or -1 for a null
     * range; the entry is recorded even when the bar is skipped, so list index equals row number.
     */
    private List<Integer>[] dateTypes;

    private List<String> rowLabels;

    private List<Double> percentCompletes;

    private List<EVTask> taskTrees;

    private Date effectiveDate;

    /**
     * Set between startRebuildingData and doneRebuildingData; the plot skips axis and marker setup
     * while it is true.
     */
    private boolean currentlyRebuilding;

    public CommitChartDataset() {
        ComparableValue key = new ComparableValue(CommitChart.resources
                .getString("Percent_Complete"), COMPLETED_DATASET);
        this.completedSeries = new XYIntervalSeries(key);
        addSeries(completedSeries);

        key = new ComparableValue(CommitChart.resources
                .getString("Projected_Dates"), PROJECTED_DATASET);
        this.projectedSeries = new XYIntervalSeries(key);
        addSeries(projectedSeries);

        key = new ComparableValue(CommitChart.resources
                .getString("Planned_Dates"), COMMITTED_DATASET);
        this.commitmentSeries = new XYIntervalSeries(key);
        addSeries(commitmentSeries);

        // Java cannot create a generic array, so a raw List array is made and then filled with one
        // list per series.
        this.dateTypes = new List[3];
        for (int i = 0; i < 3; i++)
            dateTypes[i] = new ArrayList<Integer>();

        this.rowLabels = new ArrayList<String>();
        this.percentCompletes = new ArrayList<Double>();
        this.taskTrees = new ArrayList<EVTask>();
    }

    public void startRebuildingData() {
        this.currentlyRebuilding = true;
        for (int i = 0; i < 3; i++)
            dateTypes[i].clear();
        rowLabels.clear();
        percentCompletes.clear();
        taskTrees.clear();
        commitmentSeries.clear();
        projectedSeries.clear();
        completedSeries.clear();
    }

    public boolean isCurrentlyRebuilding() {
        return currentlyRebuilding;
    }

    public void doneRebuildingData() {
        this.currentlyRebuilding = false;
        // Listeners are told once, after all rows are in, rather than once per added item.
        fireDatasetChanged();
    }

    public List<Integer> getCommitDateTypes(int series) {
        return dateTypes[series];
    }

    public List<String> getRowLabels() {
        return rowLabels;
    }

    public List<Double> getPercentCompletes() {
        return percentCompletes;
    }

    public List<EVTask> getTaskTrees() {
        return taskTrees;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void addElement(String label, DateRange commitDates,
            DateRange projectedDates, double actualPercentComplete) {
        // The row count before adding becomes the new row's index, so rows are numbered 0, 1, 2 in
        // call order.
        int rowNum = rowLabels.size();
        rowLabels.add(label);
        percentCompletes.add(actualPercentComplete);

        addBar(COMMITTED_DATASET, rowNum, 0, commitDates, null);
        addBar(PROJECTED_DATASET, rowNum, 1, projectedDates, null);
        // The completed bar reuses the projected dates, cut to the fraction complete: projected
        // day 0 to day 10 at 0.3 gives a completed bar from day 0 to day 3, drawn in the projected
        // bar's slot.
        addBar(COMPLETED_DATASET, rowNum, 1, projectedDates,
            actualPercentComplete);
    }

    public void addAssociatedTaskTree(EVTask task) {
        taskTrees.add(task);
    }

    private void addBar(int seriesNum, int rowNum, int barNum, DateRange dates,
            Double width) {
        XYIntervalSeries series = getSeries(seriesNum);
        // The date type is stored before validation so every row has an entry in every series
        // list.
        dateTypes[seriesNum].add(dates == null ? -1 : dates.type);

        if (!isValid(dates))
            return;

        long left = dates.startDate.getTime();
        long right = dates.finishDate.getTime();
        if (width != null) {
            // Written as a negated comparison so zero, negative and NaN fractions all add no bar.
            if (!(width > 0))
                return;
            long elapsed = right - left;
            long delta = (long) (elapsed * width);
            right = left + delta;
        }
        // With ROW_GAP 0.2 and BAR_HEIGHT 0.4, row 2 bar 1 gives 2 + 0.1 + 0.4 - 0.5 = 2.0 to 2.4;
        // a row spans index ± 0.5 with a 0.1 gap at each edge.
        double yLow = rowNum + ROW_HALF_GAP + barNum * BAR_HEIGHT - 0.5;
        double yHigh = yLow + BAR_HEIGHT;
        series.add(left, left, right, yLow, yLow, yHigh);
    }

    /**
     * Rejects a null range, either date flagged by EVCalculator.badDate, and any range whose start
     * is not strictly before its finish.
     */
    private boolean isValid(DateRange r) {
        return (r != null && !EVCalculator.badDate(r.startDate) //
                && !EVCalculator.badDate(r.finishDate) && r.startDate
                .before(r.finishDate));
    }

    private static final double ROW_GAP = 0.2;

    private static final double ROW_HALF_GAP = ROW_GAP / 2;

    /**
     * Two slots per row, because the completed bar overlaps the projected slot instead of taking
     * its own.
     */
    private static final int SERIES_PER_ROW = CommitChartDataset.PROJECTED_DATASET + 1;

    private static final double BAR_HEIGHT = (1.0 - ROW_GAP) / SERIES_PER_ROW;

}
