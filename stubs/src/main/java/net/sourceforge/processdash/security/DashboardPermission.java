// Stand-in for the host dashboard: a named permission checked by the security manager.
package net.sourceforge.processdash.security;

import java.security.BasicPermission;

public class DashboardPermission extends BasicPermission {

    public DashboardPermission(String name) {
        super(name);
    }

    /** Asks the installed security manager, if any; throws SecurityException when denied. */
    @SuppressWarnings("removal")
    public void checkPermission() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(this);
    }
}
