// Stand-in for the host dashboard: in-memory data values and task lists of the dataset.
package net.sourceforge.processdash.data.repository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.processdash.data.DataContext;
import net.sourceforge.processdash.data.SimpleData;

/**
 * Maps absolute data names (such as {@code /Task-Schedule/X/Sundry_Tasks}) to values, and holds
 * the dataset's task lists by name.
 */
public class DataRepository implements DataContext {

    private final Map<String, SimpleData> values = new ConcurrentHashMap<String, SimpleData>();

    private final Map<String, Object> taskLists = new LinkedHashMap<String, Object>();

    public SimpleData getSimpleValue(String name) {
        return values.get(name);
    }

    public void putValue(String name, SimpleData value) {
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
    }

    /** A context whose relative names are resolved under the given prefix. */
    public DataContext getSubcontext(final String prefix) {
        return new DataContext() {
            public SimpleData getSimpleValue(String name) {
                return DataRepository.this.getSimpleValue(createDataName(prefix, name));
            }
            public void putValue(String name, SimpleData value) {
                DataRepository.this.putValue(createDataName(prefix, name), value);
            }
        };
    }

    /** A name starting with "/" is absolute; any other is joined to the prefix with "/". */
    public static String createDataName(String prefix, String name) {
        if (name.startsWith("/"))
            return name;
        return (prefix == null ? "" : prefix) + "/" + name;
    }

    public synchronized void putTaskList(String name, Object taskList) {
        taskLists.put(name, taskList);
    }

    public synchronized Object getTaskList(String name) {
        return taskLists.get(name);
    }

    /** The names of the task lists, in the order they were put. */
    public synchronized Set<String> getTaskListNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(taskLists.keySet()));
    }
}
