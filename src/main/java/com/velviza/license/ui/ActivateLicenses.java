package com.velviza.license.ui;

import com.velviza.license.License;
import com.velviza.license.LicenseConstants;
import com.velviza.license.LicenseManager;
import com.velviza.license.LicenseServerUtils;
import com.velviza.license.LicenseUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

/**
 * Creates a series of tiny invisible images in the rendered output for the
 * current user's valid licenses which have not yet been activated.
 * Requesting each of these images sends an activation request to the license
 * server.
 * 
 * Each image is given a one-time usage key in its variable name, taken from a
 * global counter. If a fragment was already written recently for the same
 * number of licenses, no new fragment is generated.
 */
public class ActivateLicenses extends TinyCGIBase {

    private static final String ACT_VAR_PREFIX = "_licenseActivation";

    private static final String SPACER_URI = "/extras/license/spacer.png";

    @Override
    protected void doGet() throws IOException {
        String uniqueID = getParameter("LicenseCode");
        if (uniqueID != null)
            markActivated(uniqueID);
        else {
            writeHeader();
            writeActivationFragment(out);
        }
    }

    private void markActivated(String uniqueID) {
        LicenseManager.getInstance().markActivated(uniqueID, true);
        System.out.println("Activated license with ID " + uniqueID);
        out.write("Location: " + SPACER_URI + "\r\n\r\n");
    }


    public static void writeActivationFragment(Writer out) throws IOException {
        // Get a list of the user's licenses. Filter out all but the ones which
        // need activation.
        List<License> licenses = new ArrayList(LicenseManager.getInstance()
                .getValidLicenses());
        LicenseUtils.filterLicenses(licenses, "needsActivation");
        if (licenses.isEmpty())
            return;

        if (writeFragmentWasCalledRecently(licenses.size()))
            return;

        // Get the name and unique id of the current dataset
        String datasetName = Settings.getVal("window.title");
        String datasetID = DashController.getDatasetID();

        // Generate JavaScript to create hidden images with one-time usage
        // keys in their variable names.
        int randomSeed;
        synchronized (ActivateLicenses.class) {
            randomSeed = UNIQUE_COUNTER;
            UNIQUE_COUNTER += licenses.size();
        }
        out.write("<script type=\"text/javascript\">\n");
        for (License l : licenses) {
            // Compute reasonable variable name and URL to activation service.
            // If we don't have a full set of information, do nothing.
            String variable = ACT_VAR_PREFIX + randomSeed++;
            String url =
                    LicenseServerUtils.getActivationUrl(datasetName, datasetID,
                        l.getValue(LicenseConstants.FOR_PERSON_NAME_PATH), l
                                .getUniqueID());
            if (url == null)
                continue;

            // Write some Javascript code to create an image which will trigger
            // a request to the server.
            out.write("   var ");
            out.write(variable);
            out.write(" = new Image(); ");
            out.write(variable);
            out.write(".src = \"");
            out.write(url);
            out.write("\";\n");
        }
        out.write("</script>\n");
    }


    /** This counter acts as the one-time use key for an activation request. */
    private static int UNIQUE_COUNTER = 1;

    /**
     * Returns true if a fragment was written within the last 15 minutes for
     * the same number of licenses. Otherwise, records the license count and
     * timestamp of this request and returns false.
     * 
     * @param numLicenses
     *                the number of licenses needing activation
     */
    private static synchronized boolean writeFragmentWasCalledRecently(
            int numLicenses) {
        boolean countAgrees = numLicenses == LAST_FRAGMENT_LICENSE_COUNT;
        long now = System.currentTimeMillis();
        long lastFragmentAge = now - LAST_FRAGMENT_TIMESTAMP;
        boolean lastFragmentRecent = lastFragmentAge < FRAGMENT_RETRY_PERIOD;

        if (lastFragmentRecent && countAgrees)
            return true;

        LAST_FRAGMENT_LICENSE_COUNT = numLicenses;
        LAST_FRAGMENT_TIMESTAMP = now;
        return false;
    }

    private static long LAST_FRAGMENT_LICENSE_COUNT = 0;

    private static long LAST_FRAGMENT_TIMESTAMP = 0;

    private static final long FRAGMENT_RETRY_PERIOD = 15 /* minutes */
            * 60 /* seconds */ * 1000 /* milliseconds */;

}
