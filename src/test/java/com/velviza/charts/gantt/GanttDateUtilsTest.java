/*
 * Checks how GanttDateUtils.getBestTaskDates chooses a task's date range. It takes the first
 * requested style when the task has both that style's start and finish, falls back to the second
 * style otherwise, and records the chosen style's ordinal in the range's type.
 */
package com.velviza.charts.gantt;

import static org.junit.Assert.assertEquals;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;
import net.sourceforge.processdash.util.XMLUtils;

import org.junit.Test;

public class GanttDateUtilsTest {

    private static EVTask task(String attrs) throws Exception {
        // Every test task has plan start and finish dates, so the PLAN fallback always has a full
        // range; attrs adds further attributes to the same element.
        String xml = "<task name='T' planStart='2024-01-01' planDate='2024-01-11' " + attrs
                + "/>";
        return new EVTask(XMLUtils.parse(xml).getDocumentElement());
    }

    @Test
    public void testStyleOrFallback() throws Exception {
        EVTask t = task("baselineStart='2023-12-20' baselineDate='2024-01-05'");
        DateRange r = GanttDateUtils.getBestTaskDates(t, GanttDateStyle.BASELINE,
            GanttDateStyle.PLAN);
        // type holds an ordinal rather than the enum value, so it is compared against ordinal().
        assertEquals(GanttDateStyle.BASELINE.ordinal(), r.type);
        assertEquals(t.getBaselineStartDate(), r.startDate);
        assertEquals(t.getBaselineDate(), r.finishDate);

        // a baseline finish without a start is no baseline range: plan dates are used
        t = task("baselineDate='2024-01-05'");
        r = GanttDateUtils.getBestTaskDates(t, GanttDateStyle.BASELINE, GanttDateStyle.PLAN);
        assertEquals(GanttDateStyle.PLAN.ordinal(), r.type);
        assertEquals(t.getPlanStartDate(), r.startDate);
        assertEquals(t.getPlanDate(), r.finishDate);
    }

}
