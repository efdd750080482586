// Stand-in for the host dashboard: passes tasks carrying a label.
package net.sourceforge.processdash.ev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.processdash.data.repository.DataRepository;

/**
 * Passes a task when it, or a task above it, carries one of the labels named in the filter text
 * (labels separated by commas). The labels are read from the tasks, as DefaultTaskLabeler does.
 */
public class EVLabelFilter implements EVTaskFilter {

    private List<String> wanted = new ArrayList<String>();

    public EVLabelFilter(EVTaskList taskList, String filter,
            DataRepository data) {
        for (String label : Arrays.asList(filter.split(",")))
            if (label.trim().length() > 0)
                wanted.add(label.trim());
    }

    public boolean include(EVTask task) {
        for (String label : DefaultTaskLabeler.labelsOf(task))
            if (wanted.contains(label))
                return true;
        return false;
    }

}
