// Stand-in for the host dashboard: the per-person application folder.
package net.sourceforge.processdash.tool.bridge.client;

import java.io.File;

public class DirectoryPreferences {

    /**
     * The folder named by the system property {@code net.sourceforge.processdash.appDir}, else
     * {@code .velviza-host} in the user's home folder. It may not exist yet.
     */
    public static File getApplicationDirectory() {
        String dir = System.getProperty(APP_DIR_PROPERTY);
        if (dir != null && dir.length() > 0)
            return new File(dir);
        return new File(System.getProperty("user.home"), DEFAULT_DIR_NAME);
    }

    private static final String APP_DIR_PROPERTY = "net.sourceforge.processdash.appDir";

    private static final String DEFAULT_DIR_NAME = ".velviza-host";
}
