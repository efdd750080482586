// Stand-in for the host dashboard: the kinds of start and finish dates a task has.
package net.sourceforge.processdash.ev.ui;

/**
 * Which of a task's date pairs to show: EVTask's getBaselineStartDate/getBaselineDate,
 * getPlanStartDate/getPlanDate, getReplanStartDate/getReplanDate or
 * getForecastStartDate/getForecastDate.
 */
public enum GanttDateStyle {
    BASELINE, PLAN, REPLAN, FORECAST
}
