package com.velviza.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sourceforge.processdash.InternalSettings;

/**
 * Test datasets and license texts. The settings point the license server at 127.0.0.1, and are
 * loaded before any add-on class reads them.
 */
public class LicenseTestData {

    public static final String DATASET_ID = "ds-1";

    public static final String SERVER_URL = "http://127.0.0.1:1/license-server/";

    /** Writes settings.ini (datasetID, the server URL, then the extra lines) and loads it. */
    public static void openDataset(File dir, String extraSettings) throws IOException {
        File settings = new File(dir, "settings.ini");
        write(settings, "datasetID=" + DATASET_ID + "\n"
                + "extras.licenseServer.baseUrl=" + SERVER_URL + "\n" + extraSettings);
        InternalSettings.initialize(settings.getPath());
    }

    /** An unsigned chart license for the named dataset, expiring on the given yyyy-MM-dd day. */
    public static String license(String datasetID, String datasetName, String expires) {
        return "<pdashLicense version=\"1\">\n"
                + "    <uniqueId>L-" + datasetID + "-" + expires + "</uniqueId>\n"
                + "    <keyType>pdash-charts</keyType>\n"
                + "    <forDashboard><id>" + datasetID + "</id><name>" + datasetName
                + "</name></forDashboard>\n"
                + "    <expires>" + expires + "</expires>\n"
                + "</pdashLicense>";
    }

    public static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

}
