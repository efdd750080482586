// Stand-in for the host dashboard: read access to the dataset's settings file.
package net.sourceforge.processdash;

import java.util.Properties;

/**
 * Name to value settings of the open dataset, as loaded by
 * {@link InternalSettings#initialize(String)} from a Java properties file.
 */
public class Settings {

    /** The loaded settings; a Properties table, so reads need no lock. */
    protected static final Properties settings = new Properties();

    public static String getVal(String name) {
        return settings.getProperty(name);
    }

    public static String getVal(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    /** A missing or non-numeric value gives the default. */
    public static int getInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(getVal(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A missing value gives the default; any other value is true only when it says "true". */
    public static boolean getBool(String name, boolean defaultValue) {
        String value = getVal(name);
        return (value == null ? defaultValue : Boolean.parseBoolean(value.trim()));
    }

    /** True when the settings file says {@code readOnly=true}. */
    public static boolean isReadOnly() {
        return getBool(READ_ONLY_SETTING, false);
    }

    private static final String READ_ONLY_SETTING = "readOnly";
}
