// Stand-in for the host dashboard: the data and hierarchy of the open dataset.
package net.sourceforge.processdash;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.hier.DashHierarchy;

public interface DashboardContext {

    DataRepository getData();

    DashHierarchy getHierarchy();
}
