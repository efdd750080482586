/*
 * Supplies item labels, click URLs and tooltips for commit chart bars through one shared INSTANCE.
 * The y value of each item is rounded to a row index. That index selects the row's label, percent
 * complete and date type from the CommitChartDataset. URLs encode the index as "?row=N", which
 * CommitChartClickHandler parses back into a settings row.
 */
package com.velviza.charts.commit;

import java.text.NumberFormat;
import java.util.Date;

import net.sourceforge.processdash.ev.ui.GanttDateStyle;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

public class CommitChartAnnotator implements XYItemLabelGenerator,
        XYURLGenerator, XYToolTipGenerator {

    public static final CommitChartAnnotator INSTANCE = new CommitChartAnnotator();


    public String generateLabel(XYDataset xyDataset, int series, int item) {
        // The cast means this generator only works with a CommitChartDataset.
        CommitChartDataset dataset = (CommitChartDataset) xyDataset;
        int rowNum = getRowNum(xyDataset, series, item);

        double percentComplete = dataset.getPercentCompletes().get(rowNum);
        // Uses the default-locale percent format, for example 0.75 becomes "75%".
        return PCT_FORMAT.format(percentComplete);
    }

    public String generateURL(XYDataset xyDataset, int series, int item) {
        return "?row=" + getRowNum(xyDataset, series, item);
    }

    public String generateToolTip(XYDataset xyDataset, int series, int item) {
        CommitChartDataset dataset = (CommitChartDataset) xyDataset;
        int rowNum = getRowNum(xyDataset, series, item);

        String rowDescription = dataset.getRowLabels().get(rowNum);
        double percentComplete = dataset.getPercentCompletes().get(rowNum);

        Date start = getDate(dataset.getStartX(series, item));
        Date end = getDate(dataset.getEndX(series, item));
        // No tooltip is shown when either end of the bar has no x value.
        if (start == null || end == null)
            return null;

        String type = decodeDateType(dataset.getCommitDateTypes(series).get(
            rowNum));
        String resKey;
        // Projected and completed bars share one tooltip format. All other series use the commit
        // format.
        if (series == CommitChartDataset.PROJECTED_DATASET
                || series == CommitChartDataset.COMPLETED_DATASET)
            resKey = "Projected_Bar_Tooltip_FMT";
        else
            resKey = "Commit_Bar_Tooltip_FMT";

        return CommitChart.resources.format(resKey, rowDescription, type, start,
            end, percentComplete);
    }

    private Date getDate(Number n) {
        return (n == null ? null : new Date(n.longValue()));
    }

    /**
     * The null check comes first because the comparisons below unbox t. Any value that matches
     * none of the four ordinals falls back to the committed-dates name, including one past the
     * last GanttDateStyle ordinal.
     */
    private String decodeDateType(Integer t) {
        if (t == null)
            return CommitChart.resources.getString("Committed_Dates");

        if (t == GanttDateStyle.BASELINE.ordinal())
            return CommitChart.resources.getString("Baseline_Dates");
        if (t == GanttDateStyle.PLAN.ordinal())
            return CommitChart.resources.getString("Plan_Dates");
        if (t == GanttDateStyle.REPLAN.ordinal())
            return CommitChart.resources.getString("Replan_Dates");
        if (t == GanttDateStyle.FORECAST.ordinal())
            return CommitChart.resources.getString("Forecast_Dates");

        return CommitChart.resources.getString("Committed_Dates");
    }

    private static final NumberFormat PCT_FORMAT = NumberFormat
            .getPercentInstance();

    /**
     * Rounding absorbs small floating error, so a y value of 2.0000001 still maps to row 2.
     */
    private int getRowNum(XYDataset xyDataset, int series, int item) {
        double yVal = xyDataset.getYValue(series, item);
        return (int) Math.round(yVal);
    }

}
