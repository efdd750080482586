/*
 * Same chart as its parent but fed per-member completion-date data; the cast requires the
 * environment's task list to be an EVTaskListRollup.
 */
package com.velviza.charts;

import java.util.Map;

import net.sourceforge.processdash.ev.EVTaskListRollup;

import org.jfree.data.xy.XYDataset;

public class ConfidenceIntervalMemberCompletionDateChart extends
        ConfidenceIntervalCompletionDateChart {

    @Override
    protected XYDataset createDataset(Map env, Map params) {
        EVTaskListRollup rollup = (EVTaskListRollup) getTaskList(env);
        return rollup.getTeamMemberCompletionDateData();
    }

}
