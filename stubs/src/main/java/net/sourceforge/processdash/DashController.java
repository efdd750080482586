// Stand-in for the host dashboard: facts about the open dataset.
package net.sourceforge.processdash;

public class DashController {

    /** Path of the settings file given to InternalSettings.initialize, or null. */
    public static String getSettingsFileName() {
        return InternalSettings.getSettingsFileName();
    }

    /** The {@code datasetID} setting of the open dataset. */
    public static String getDatasetID() {
        return Settings.getVal(DATASET_ID_SETTING);
    }

    private static final String DATASET_ID_SETTING = "datasetID";
}
