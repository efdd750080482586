// Stand-in for the host dashboard: loads the settings file and writes changes back to it.
package net.sourceforge.processdash;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sourceforge.processdash.util.RobustFileWriter;

/**
 * Loads the settings of a dataset from its settings file (Java properties, UTF-8) and saves the
 * whole file again whenever a value is set.
 */
public class InternalSettings extends Settings {

    private static String settingsFileName;

    /**
     * Replaces the current settings with those in the given file. A file that does not exist yet
     * gives empty settings; it is written on the first {@link #set}.
     */
    public static synchronized void initialize(String settingsFileName)
            throws IOException {
        settings.clear();
        InternalSettings.settingsFileName = settingsFileName;
        File f = new File(settingsFileName);
        if (f.isFile()) {
            try (Reader in = new InputStreamReader(Files.newInputStream(f.toPath()),
                    StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
    }

    /** Sets a value (null removes it) and saves the settings file, if one was loaded. */
    public static synchronized void set(String name, String value) {
        if (value == null)
            settings.remove(name);
        else
            settings.setProperty(name, value);

        if (settingsFileName == null)
            return;
        try (Writer out = new RobustFileWriter(new File(settingsFileName), "UTF-8")) {
            settings.store(out, null);
        } catch (IOException e) {
            System.err.println("Could not save settings to " + settingsFileName);
            e.printStackTrace();
        }
    }

    /** The value written in the settings file itself; this stand-in has no default values. */
    public static String getExplicitVal(String name) {
        return getVal(name);
    }

    static String getSettingsFileName() {
        return settingsFileName;
    }
}
