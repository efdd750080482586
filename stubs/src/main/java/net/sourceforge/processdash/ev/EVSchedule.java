// Stand-in for the host dashboard: the schedule periods of a task list and their chart data.
package net.sourceforge.processdash.ev;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.sourceforge.processdash.ui.lib.chart.XYDatasetFilter;
import net.sourceforge.processdash.util.XMLUtils;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.Element;

/**
 * A start date and the periods that follow it, each holding its end date and the planned value,
 * earned value, plan time and actual time of that period (minutes); the effective date is the
 * day through which actual data counts. The chart data is built from these values and from the
 * task list's leaves, with series named "Plan", "Actual" and the like.
 */
public class EVSchedule {

    private EVTaskList taskList;

    private Date start;

    private List<Period> periods = new ArrayList<Period>();

    private Date effectiveDate;

    static class Period {
        Date end;
        double planValue, earnedValue, planTime, actualTime;
    }

    /** Reads a &lt;schedule&gt; element (null for none); see EVTaskList for the form. */
    EVSchedule(EVTaskList taskList, Element xml, Date effectiveDate) {
        this.taskList = taskList;
        this.effectiveDate = effectiveDate;
        if (xml == null)
            return;
        start = EVTask.date(xml, "start");
        for (Element e : XMLUtils.getChildElements(xml)) {
            Period p = new Period();
            p.end = EVTask.date(e, "end");
            p.planValue = EVTask.num(e, "planValue");
            p.earnedValue = EVTask.num(e, "earnedValue");
            p.planTime = EVTask.num(e, "planTime");
            p.actualTime = EVTask.num(e, "actualTime");
            periods.add(p);
        }
    }

    /** The sum of other schedules: the earliest start, and like-ending periods added up. */
    EVSchedule(EVTaskList taskList, List<EVSchedule> parts, Date effectiveDate) {
        this.taskList = taskList;
        this.effectiveDate = effectiveDate;
        Map<Date, Period> byEnd = new TreeMap<Date, Period>();
        for (EVSchedule s : parts) {
            if (start == null || (s.start != null && s.start.before(start)))
                start = s.start;
            for (Period p : s.periods) {
                Period sum = byEnd.computeIfAbsent(p.end, d -> new Period());
                sum.end = p.end;
                sum.planValue += p.planValue;
                sum.earnedValue += p.earnedValue;
                sum.planTime += p.planTime;
                sum.actualTime += p.actualTime;
            }
        }
        periods.addAll(byEnd.values());
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    /** Percent of the total planned value: planned ("Plan") and earned ("Actual"). */
    public XYDataset getValueChartData() {
        double total = 0;
        for (Period p : periods)
            total += p.planValue;
        return cumulative("Plan", p -> p.planValue, "Actual",
            p -> p.earnedValue, total > 0 ? total / 100 : 1);
    }

    /** Hours of direct time, cumulative: planned ("Plan") and spent ("Actual"). */
    public XYDataset getTimeTrendChartData() {
        return cumulative("Plan", p -> p.planTime, "Actual", p -> p.actualTime,
            60);
    }

    /** Hours of value, cumulative: planned ("Plan Value") and earned ("Earned Value"). */
    public XYDataset getValueTrendChartData() {
        return cumulative("Plan Value", p -> p.planValue, "Earned Value",
            p -> p.earnedValue, 60);
    }

    /**
     * Percent of the list's planned time finished by each date, reading the leaves' finish dates
     * as planned ("Plan"), replanned ("Replan") and forecast ("Forecast").
     */
    public XYDatasetFilter getConfidenceIntervalCompletionDateChartData() {
        List<EVTask> leaves = taskList.getFilteredLeaves(null);
        XYSeriesCollection result = new XYSeriesCollection();
        result.addSeries(completionCurve("Plan", leaves, EVTask::getPlanDate));
        result.addSeries(completionCurve("Replan", leaves,
            EVTask::getReplanDate));
        result.addSeries(completionCurve("Forecast", leaves,
            EVTask::getForecastDate));
        return new XYDatasetFilter(result);
    }

    /**
     * Cost against value in hours: cumulative plan time against planned value ("Plan"), and
     * actual time against earned value through the effective date ("Actual").
     */
    public XYDataset getConfidenceIntervalTotalCostChartData() {
        XYSeries plan = new XYSeries("Plan", false), actual = new XYSeries(
                "Actual", false);
        double pv = 0, pt = 0, ev = 0, at = 0;
        plan.add(0, 0);
        actual.add(0, 0);
        for (Period p : periods) {
            plan.add((pv += p.planValue) / 60, (pt += p.planTime) / 60);
            if (isCompleted(p))
                actual.add((ev += p.earnedValue) / 60, (at += p.actualTime) / 60);
        }
        XYSeriesCollection result = new XYSeriesCollection(plan);
        result.addSeries(actual);
        return result;
    }

    /** Actual less plan time, in hours, of each period ended by the effective date. */
    public XYDataset getCompletedPeriodsDirectTimeVarianceData() {
        XYSeries s = new XYSeries("Direct Time Variance", false);
        for (Period p : periods)
            if (isCompleted(p))
                s.add(p.end.getTime(), (p.actualTime - p.planTime) / 60);
        return new XYSeriesCollection(s);
    }

    /** Plan time over actual time of each period ended by the effective date that has both. */
    public XYDataset getCompletedPeriodsPlanVsActData() {
        XYSeries s = new XYSeries("Plan / Actual", false);
        for (Period p : periods)
            if (isCompleted(p) && p.planTime > 0 && p.actualTime > 0)
                s.add(p.end.getTime(), p.planTime / p.actualTime);
        return new XYSeriesCollection(s);
    }

    /** Minutes as hours and minutes, such as "1:05". */
    public static String formatTime(double minutes) {
        long m = Math.round(Math.abs(minutes));
        return (minutes < 0 ? "-" : "") + (m / 60) + ":" + (m % 60 < 10 ? "0" : "")
                + (m % 60);
    }

    /** A fraction as a percent, such as "45%" for 0.45. */
    public static String formatPercent(double fraction) {
        return NumberFormat.getPercentInstance().format(fraction);
    }

    public static String formatDate(Date d) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
    }

    private boolean isCompleted(Period p) {
        return effectiveDate == null || !p.end.after(effectiveDate);
    }

    /**
     * Two cumulative series from the start date: the first over every period, the second
     * through the period holding the effective date, its last point at that date.
     */
    private XYDataset cumulative(String planKey, ToDoubleFunction<Period> plan,
            String actKey, ToDoubleFunction<Period> act, double scale) {
        XYSeries ps = new XYSeries(planKey, false), as = new XYSeries(actKey,
                false);
        if (start != null) {
            ps.add(start.getTime(), 0);
            as.add(start.getTime(), 0);
        }
        double pSum = 0, aSum = 0;
        boolean done = false;
        for (Period p : periods) {
            ps.add(p.end.getTime(), (pSum += plan.applyAsDouble(p)) / scale);
            if (done)
                continue;
            aSum += act.applyAsDouble(p);
            done = !isCompleted(p);
            as.add(done ? effectiveDate.getTime() : p.end.getTime(), aSum / scale);
        }
        XYSeriesCollection result = new XYSeriesCollection(ps);
        result.addSeries(as);
        return result;
    }

    /**
     * The percent of the leaves' total plan time whose finish dates fall on or before each
     * finish date; leaves without that date are left out.
     */
    static XYSeries completionCurve(String key, List<EVTask> leaves,
            Function<EVTask, Date> finish) {
        double total = 0;
        List<EVTask> dated = new ArrayList<EVTask>();
        for (EVTask t : leaves) {
            total += t.getPlanTime();
            if (!EVCalculator.badDate(finish.apply(t)))
                dated.add(t);
        }
        dated.sort(Comparator.comparing(finish));
        XYSeries result = new XYSeries(key, false);
        double sum = 0;
        for (EVTask t : dated)
            result.add(finish.apply(t).getTime(),
                100 * (sum += t.getPlanTime()) / (total > 0 ? total : 1));
        return result;
    }

}
