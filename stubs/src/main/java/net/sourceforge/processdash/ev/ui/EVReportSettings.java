// Stand-in for the host dashboard: the settings of one EV report request.
package net.sourceforge.processdash.ev.ui;

import java.util.Map;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVHierarchicalFilter;
import net.sourceforge.processdash.ev.EVLabelFilter;
import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.util.StringUtils;

/**
 * Reads a report's settings from its request parameters. The prefix names the task list: prefix
 * {@code /Team Project} is task list {@code Team Project}. Parameters {@code labelFilter} and
 * {@code pathFilter} give the task filter; {@code EXPORT} marks an exported page.
 */
public class EVReportSettings {

    private DataRepository data;

    private Map parameters;

    private String prefix;

    public EVReportSettings(DataRepository data, Map parameters, String prefix) {
        this.data = data;
        this.parameters = parameters;
        this.prefix = (prefix == null ? "" : prefix);
    }

    /** The task list the prefix names, or null for an empty prefix. */
    public String getTaskListName() {
        String name = (prefix.startsWith("/") ? prefix.substring(1) : prefix);
        return (name.length() == 0 ? null : name);
    }

    /** The prefix under which the report's settings are named. */
    public String getSettingsPrefix() {
        return prefix;
    }

    /** The request parameter of that name, else null. */
    public String getSetting(String name) {
        Object value = parameters.get(name);
        return (value == null ? null : value.toString());
    }

    /** True when the parameter is present with any value but "false". */
    public boolean getBool(String name) {
        String value = getSetting(name);
        return (value != null && !"false".equalsIgnoreCase(value));
    }

    public boolean isExporting() {
        return parameters.containsKey("EXPORT");
    }

    /** Whether a merged rollup keeps each member's leaf tasks apart. */
    public boolean shouldMergePreserveLeaves() {
        return getBool("mergePreserveLeaves");
    }

    /** The label and path filters of the request joined, or null when it names neither. */
    public EVTaskFilter getEffectiveFilter(EVTaskList taskList) {
        EVTaskFilter result = null;
        String label = getSetting("labelFilter");
        if (StringUtils.hasValue(label))
            result = new EVLabelFilter(taskList, label, data);
        String path = getSetting("pathFilter");
        if (StringUtils.hasValue(path)) {
            EVHierarchicalFilter hf = EVHierarchicalFilter.getFilter(taskList, path);
            if (hf != null)
                result = hf.appendFilter(result);
        }
        return result;
    }

}
