/*
 * Log-scale control chart of CPI for completed leaf tasks, one point per task, with tooltips
 * naming each task. Only tasks that are completed and have both plan and actual time are kept; the
 * environment's task filter is appended after these conditions.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ev.EVLeafTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskFilterCondition;
import net.sourceforge.processdash.ev.ui.chart.XYNameDataset;
import net.sourceforge.processdash.util.FormatUtil;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class CPIControlChartCompletedTasks extends
        AbstractLicensedLogControlChart {

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        EVTaskFilter filter = new EVLeafTaskFilter(new EVTaskFilterCondition[] {
                EVLeafTaskFilter.COMPLETED, EVLeafTaskFilter.HAS_PLAN_TIME,
                EVLeafTaskFilter.HAS_ACTUAL_TIME }).appendFilter(getTaskFilter(env));
        return getTaskList(env).getCPIData(filter);
    }

    @Override
    protected XYToolTipGenerator getTooltipGenerator() {
        return new EVCPICompletedTaskTooltipGenerator();
    }

    public static class EVCPICompletedTaskTooltipGenerator implements
            XYToolTipGenerator {

        /**
         * Returns null, meaning no tooltip, when the dataset cannot supply names; otherwise gives
         * the task name and its y value with one fraction digit, such as "Design : 1.2".
         */
        public String generateToolTip(XYDataset dataset, int series, int item) {
            String tooltip = null;
            if (dataset instanceof XYNameDataset) {
                XYNameDataset xyn = (XYNameDataset) dataset;
                tooltip = xyn.getName(series, item)
                        + " : "
                        + FormatUtil.getOneFractionDigitNumberFormat().format(
                            dataset.getYValue(series, item));
            }
            return tooltip;
        }

    }

}
