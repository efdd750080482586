/*
 * Loads every Java source under src/main/java, keyed by simple class name, and works out which
 * bundle each class's resources field names. It then looks up every string-literal key passed to
 * getString, getHTML or format in that bundle. Keys the patterns cannot see are listed per bundle
 * in BUILT_KEYS, and license messages are checked in their fallback order. Failures are collected
 * so that one run reports them all.
 */
package com.velviza;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.processdash.i18n.Resources;

import org.junit.Test;

/**
 * Every key the add-on reads from its bundles resolves: the literal keys passed to each bundle
 * variable in src/main/java, plus the keys the code builds at run time.
 */
public class BundleKeysTest {

    @Test
    public void everyNamedKeyResolves() throws IOException {
        Map<String, String> src = new HashMap<String, String>();
        // Falls back to the working directory when the basedir system property is not set; if the
        // path is wrong, nothing is collected and the count check below fails.
        collect(new File(System.getProperty("basedir", "."), "src/main/java"), src);

        // Each class's own "resources": its getDashBundle call, or another class's bundle.
        Map<String, String> bundles = new HashMap<String, String>();
        Map<String, String> aliases = new HashMap<String, String>();
        for (Map.Entry<String, String> e : src.entrySet()) {
            Matcher m = OWN.matcher(e.getValue());
            if (m.find())
                bundles.put(e.getKey(), m.group(1));
            m = ALIAS.matcher(e.getValue());
            if (m.find())
                aliases.put(e.getKey(), m.group(1));
        }
        // Aliases are resolved only after the first loop, so every own bundle is already recorded;
        // an alias to a class with no getDashBundle call maps to null.
        for (Map.Entry<String, String> e : aliases.entrySet())
            bundles.put(e.getKey(), bundles.get(e.getValue()));

        List<String> missing = new ArrayList<String>();
        int count = 0;
        for (Map.Entry<String, String> e : src.entrySet()) {
            Matcher m = CALL.matcher(e.getValue());
            while (m.find()) {
                // A qualified call such as GanttChartWriter.resources.getHTML("x") is checked
                // against that class's bundle, and an unqualified one against the file's own.
                String owner = (m.group(1) == null ? e.getKey() : m.group(1));
                String bundle = bundles.get(owner);
                count++;
                // A class with no named bundle is skipped when its source uses the global bundle;
                // otherwise each of its keys is reported as Owner?:key.
                if (bundle != null)
                    check(missing, bundle, m.group(2));
                else if (!String.valueOf(src.get(owner)).contains("getGlobalBundle()"))
                    missing.add(owner + "?:" + m.group(2)); // no bundle found
            }
        }
        // Guards against patterns that silently match nothing: with an empty source map the count
        // stays 0 and the message reads "found only 0 keys".
        assertTrue("found only " + count + " keys", count > 50);

        for (String[] keys : BUILT_KEYS)
            for (int i = 1; i < keys.length; i++)
                check(missing, keys[0], keys[i]);

        // LicenseUtils tries the product bundle first, then Extras.License.
        for (String product : new String[] { "Charts", "Gantt", "Kanban" }) {
            String bundle = "Extras.License." + product;
            // Descr_Prefix must be in the product bundle itself, while each message below may come
            // from either bundle.
            check(missing, bundle, "Descr_Prefix");
            for (String key : new String[] { "Grace_Period_Msg", "Expired_Msg",
                    "Not_Found_Msg" })
                if (!resolves(bundle, key))
                    check(missing, "Extras.License", key);
        }

        if (!missing.isEmpty())
            fail("missing keys: " + missing);
    }

    private static void collect(File f, Map<String, String> src) throws IOException {
        if (f.isDirectory()) {
            for (File child : f.listFiles())
                collect(child, src);
        } else if (f.getName().endsWith(".java")) {
            // The key is the simple class name, the same form the CALL pattern captures as an
            // owner.
            src.put(f.getName().replace(".java", ""),
                new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }

    private static void check(List<String> missing, String bundle, String key) {
        if (!resolves(bundle, key))
            missing.add(bundle + ":" + key);
    }

    private static boolean resolves(String bundle, String key) {
        try {
            // A missing bundle and a missing key both surface as a RuntimeException here, so
            // either counts as unresolved.
            Resources.getDashBundle(bundle).getString(key);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Captures the name in resources = Resources.getDashBundle("Name", allowing spaces around the
     * equals sign and the dot.
     */
    private static final Pattern OWN = Pattern.compile(
        "resources\\s*=\\s*Resources\\s*\\.\\s*getDashBundle\\(\"([^\"]+)\"");

    /**
     * Captures the class name in resources = Other.resources; so that the file borrows that
     * class's bundle.
     */
    private static final Pattern ALIAS = Pattern.compile(
        "resources\\s*=\\s*(\\w+)\\.resources\\s*;");

    /**
     * A key matches only when its literal is followed by a comma or a closing parenthesis, so
     * GanttChartWriter's "Date_Style." + style.name() is not seen, and those four keys sit in
     * BUILT_KEYS instead.
     */
    private static final Pattern CALL = Pattern.compile("\\b(?:(\\w+)\\.)?resources"
        + "\\s*\\.\\s*(?:getString|getHTML|format)\\(\\s*\"([^\"]+)\"\\s*[,)]");

    /** Keys built at run time or passed through helpers, per bundle. */
    private static final String[][] BUILT_KEYS = {
        { "Extras.License", "KeyTypes.pdash-charts.Description" },
        { "Extras.Kanban", "Planned.Divider_FMT", "In_Progress.Divider_FMT",
            "Completed.Divider_FMT", "Icons.Plan_Time", "Icons.Actual_Time",
            "Icons.Percent_Spent", "Icons.Plan_Date", "Icons.Actual_Date",
            "Icons.Replan_Date", "Icons.Forecast_Date", "Icons.Labels" },
        { "Extras.Kanban.Task", "New_Title", "Edit_Title", "Task_Name",
            "Task_Name_Missing", "Plan_Date", "Plan_Date_Invalid", "Actual_Date",
            "Actual_Date_Invalid", "Assigned_To", "Description" },
        { "Extras.Snippet.Commit_Chart", "Columns.Description", "Columns.Filter",
            "Columns.Commit_Date", "Table.Insert_Tooltip", "Table.Delete_Tooltip",
            "Filter.Label_FMT", "Filter.Subtask_FMT", "Filter.Subtask_and_Label_FMT",
            "Projected_Bar_Tooltip_FMT", "Commit_Bar_Tooltip_FMT" },
        { "Extras.Snippet.Tasks_In_Progress_Disc_Chart", "Assigned_To_Label",
            "Plan_Time_Label", "Actual_Time_Label", "Percent_Spent_Label",
            "Overspent_Color_Label" },
        { "Extras.Gantt", "Date_Style.BASELINE", "Date_Style.PLAN", "Date_Style.REPLAN",
            "Date_Style.FORECAST" },
    };

}
