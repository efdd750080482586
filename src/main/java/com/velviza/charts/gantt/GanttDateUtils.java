package com.velviza.charts.gantt;

import net.sourceforge.processdash.ev.EVCalculator;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;

public class GanttDateUtils {

    /**
     * Returns the task's start and finish dates for the given style. When either of them is
     * missing (a bad date), the dates for the fallback style are returned instead. The type of the
     * result is the ordinal of the style whose dates were used.
     */
    public static DateRange getBestTaskDates(EVTask task, GanttDateStyle style,
            GanttDateStyle fallback) {
        DateRange result = getTaskDates(task, style);
        if (EVCalculator.badDate(result.startDate)
                || EVCalculator.badDate(result.finishDate))
            result = getTaskDates(task, fallback);
        return result;
    }

    private static DateRange getTaskDates(EVTask task, GanttDateStyle style) {
        DateRange result;
        switch (style) {
        case BASELINE:
            result = new DateRange(task.getBaselineStartDate(),
                    task.getBaselineDate());
            break;
        case PLAN:
            result = new DateRange(task.getPlanStartDate(), task.getPlanDate());
            break;
        case REPLAN:
            result = new DateRange(task.getReplanStartDate(),
                    task.getReplanDate());
            break;
        case FORECAST:
            result = new DateRange(task.getForecastStartDate(),
                    task.getForecastDate());
            break;
        default:
            result = new DateRange();
        }
        return result.setType(style.ordinal());
    }

}
