// Stand-in for the host dashboard: facts about the running code.
package net.sourceforge.processdash.util;

import java.io.File;

public class RuntimeUtils {

    /** The jar file or class folder the class was loaded from, or null when unknown. */
    public static File getClasspathFile(Class c) {
        try {
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }
}
