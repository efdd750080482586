// Stand-in for the host dashboard: tells the labels of a task.
package net.sourceforge.processdash.ev;

import java.util.List;

public interface TaskLabeler {

    List<String> getLabelsForTask(EVTask task);

}
