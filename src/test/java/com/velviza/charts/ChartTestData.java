package com.velviza.charts;

import com.velviza.license.LicenseTestData;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.jfree.chart.ChartPanel;

/**
 * Task lists for the chart tests, loaded once per test class after the settings are opened.
 * "Team" (plain: needs a license) runs Jan 1-29, 2024 and is measured through Jan 22: A1 and A2
 * are done (CPI 10/9 and 1/2), B1 is in progress and overspent, B2 in progress. "Mine" (data)
 * never needs a license; "Both" rolls up the two.
 */
public class ChartTestData {

    static final String TEAM = "<taskList name='Team' effectiveDate='2024-01-22'>"
            + "<task name='A' taskIDs='t:1'>"
            + "<task name='A1' taskIDs='t:11' planTime='600' actualTime='540'"
            + " planStart='2024-01-02' planDate='2024-01-09' dateCompleted='2024-01-10'/>"
            + "<task name='A2' taskIDs='t:12' planTime='300' actualTime='600'"
            + " planStart='2024-01-09' planDate='2024-01-16' dateCompleted='2024-01-19'/>"
            + "</task><task name='B' taskIDs='t:2'>"
            + "<task name='B1' taskIDs='t:21' planTime='600' actualTime='720'"
            + " planStart='2024-01-15' planDate='2024-01-22' actualStart='2024-01-15'"
            + " baselineStart='2024-01-15' baselineDate='2024-01-19'/>"
            + "<task name='B2' taskIDs='t:22' planTime='600' actualTime='120'"
            + " planStart='2024-01-22' planDate='2024-01-29' forecastDate='2024-02-02'"
            + " actualStart='2024-01-20'/>"
            + "</task><schedule start='2024-01-01'>"
            + "<period end='2024-01-08' planValue='600' planTime='480' actualTime='420'/>"
            + "<period end='2024-01-15' planValue='300' earnedValue='600' planTime='480'"
            + " actualTime='540'/>"
            + "<period end='2024-01-22' planValue='600' earnedValue='300' planTime='480'"
            + " actualTime='600'/>"
            + "<period end='2024-01-29' planValue='600' planTime='480'/>"
            + "</schedule></taskList>";

    static final String MINE = "<taskList name='Mine' kind='data' effectiveDate='2024-01-22'>"
            + "<task name='C' planTime='60' planStart='2024-01-02' planDate='2024-01-05'/>"
            + "<schedule start='2024-01-01'><period end='2024-01-08' planValue='60'"
            + " planTime='60'/></schedule></taskList>";

    static final String BOTH = "<taskList name='Both' kind='rollup'>"
            + "<subList name='Team'/><subList name='Mine'/></taskList>";

    static final DataRepository DATA = new DataRepository();

    /** Opens a dataset with the given settings lines, then loads the task lists. */
    static void open(File dir, String settings) throws IOException {
        LicenseTestData.openDataset(dir, settings);
        String[] lists = { TEAM, MINE, BOTH };
        for (int i = 0; i < lists.length; i++) {
            File f = new File(dir, "list" + i + ".xml");
            LicenseTestData.write(f, lists[i]);
            EVTaskList.loadFile(f, DATA);
        }
    }

    /** A chart environment for the named task list, as the host builds it. */
    static Map env(String taskList) {
        Map env = new HashMap();
        env.put("evTaskList", DATA.getTaskList(taskList));
        env.put(TinyCGIBase.DATA_REPOSITORY, DATA);
        env.put("RESOURCES", Resources
                .getDashBundle("Extras.Snippet.Tasks_In_Progress_Disc_Chart"));
        return env;
    }

    /** The chart panel inside a widget. */
    static ChartPanel chartPanel(Component c) {
        if (c instanceof ChartPanel)
            return (ChartPanel) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                ChartPanel result = chartPanel(child);
                if (result != null)
                    return result;
            }
        return null;
    }

}
