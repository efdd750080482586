/*
 * Runs a browser wizard that installs a license key. A GET either answers a ping, sending back a
 * spacer image only when the dataset ID matches and a 404 otherwise, or stores the license server
 * URLs in the data context and redirects to the welcome page. A POST without the Install field
 * runs the checks in a fixed order: a key is needed, the dashboard is writable and not
 * quick-launched, the dataset has a custom name, and the user is online. If all pass, it redirects
 * the browser to the license server. A POST with the Install field decodes the Base64 license data
 * it carries and installs it. Any step can stop the chain by throwing AbortAndRedirect, which
 * service turns into a Location redirect, and each redirect gets an increasing rl value from a
 * shared counter.
 */
package com.velviza.license.ui;

import com.velviza.charts.ChartLicenseUtils;
import com.velviza.license.CannotSaveLicenseException;
import com.velviza.license.InvalidLicenseException;
import com.velviza.license.License;
import com.velviza.license.LicenseConstants;
import com.velviza.license.LicenseException;
import com.velviza.license.LicenseManager;
import com.velviza.license.LicenseServerUtils;
import com.velviza.license.LicenseStatus;
import com.velviza.license.LicenseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.data.DataContext;
import net.sourceforge.processdash.data.StringData;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.hier.DashHierarchy;
import net.sourceforge.processdash.hier.PropertyKey;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.tool.quicklauncher.CompressedInstanceLauncher;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.Base64;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

public class InstallLicenseWizard extends TinyCGIBase {

    private static final String WELCOME_URI = "welcome.shtm";

    private static final String DATASET_NAME_PARAM = "datasetName";

    private static final String DATASET_NAME_URI = "datasetName.shtm";

    private static final String CHECK_ONLINE_URI = "checkOnline.shtm";

    private static final String ERROR_OFFLINE_URI = "errorOffline.shtm";

    private static final String ERROR_READ_ONLY_URI = "errorReadOnly.shtm";

    private static final String ERROR_QUICKLAUNCH_URI =
            "errorQuickLaunch.shtm";

    private static final String NO_KEY_NEEDED_URI = "noKeyNeeded.shtm";

    private static final String VALID_KEY_PRESENT_URI = "validKeyPresent.shtm";

    private static final String SPACER_URI = "/extras/license/spacer.png";

    private static final String PING_ACTION = "ping";

    private static final String INSTALL_ACTION = "Install";

    private static final String LICENSE_DATA_PARAM = "LicenseData";

    private static final String INVALID_LICENSE_URI = "errorInvalid.shtm";

    private static final String LICENSE_MISMATCH_URI = "errorMismatch.shtm";

    private static final String CANNOT_SAVE_LICENSE_URI =
            "errorCannotSave.shtm";

    private static final String SUCCESS_URI = "success.shtm";

    private static final String SERVER_HOME_URL = "license//Server_Home";

    private static final String SERVER_PING_URL = "license//Server_Ping_Img";

    private static final String CURRENT_DATASET_NAME =
            "license//Current_Dataset_Name";

    private static final String MISMATCH_DATASET_NAME =
            "license//Mismatch_Dataset_Name";

    /**
     * Wraps the base dispatch so that an AbortAndRedirect thrown anywhere in doGet or doPost
     * becomes a redirect to its target page. Other exceptions pass through unchanged.
     */
    @Override
    public void service(InputStream in, OutputStream out,
            Map env) throws IOException {
        try {
            super.service(in, out, env);
        } catch (AbortAndRedirect aar) {
            printRedirect(aar.uri);
        }
    }

    @Override
    protected void doGet() throws IOException {
        // The ping branch skips setupVariables, so a ping is answered even when no license server
        // URL is configured.
        if (parameters.get(PING_ACTION) != null)
            handlePingRequest();
        else {
            setupVariables();
            printRedirect(WELCOME_URI);
        }
    }

    @Override
    protected void doPost() throws IOException {
        setupVariables();
        // The posted form fields are parsed first, so the Install field and the LicenseData value
        // can be read through parameters and getParameter.
        parseFormData();
        if (parameters.get(INSTALL_ACTION) == null)
            prepareForInstall();
        else
            performInstall();
    }

    private void handlePingRequest() throws TinyCGIException {
        // Only a request naming this dashboard's own dataset ID gets the spacer image. A missing
        // or different ID gets a 404 error.
        String datasetId = getParameter("TargetDashboardID");
        if (datasetId != null && datasetId.equals(DashController.getDatasetID()))
            printRedirect(SPACER_URI);
        else
            // the requested dataset ID doesn't match this dashboard; respond
            // with a 404 error.
            throw new TinyCGIException(404, "Dataset Mismatch");
    }

    private void setupVariables() {
        // Without a configured server URL the wizard cannot continue, so it aborts to the license
        // about page. This check runs before the welcome redirect and before every POST step.
        serverUrl = LicenseServerUtils.getLicenseServerUrl();
        if (!StringUtils.hasValue(serverUrl))
            throw new AbortAndRedirect("/extras/license/about");

        String pingUrl = LicenseServerUtils.getPingUrl();

        // Stores the server home URL and the ping URL as string data, so pages rendered in this
        // data context can refer to them.
        DataContext ctx = getDataContext();
        ctx.putValue(SERVER_HOME_URL, StringData.create(serverUrl));
        ctx.putValue(SERVER_PING_URL, StringData.create(pingUrl));
    }

    private void prepareForInstall() {
        // The order matters. Each check throws AbortAndRedirect to its own page, so the first
        // unmet requirement decides where the user lands, and the redirect to the license server
        // happens only when every check passes.
        ensureLicenseKeyIsNeeded(false);
        checkRuntimeStatus();
        ensureDatasetHasCustomName();
        checkOnlineStatus();
        redirectToLicenseServer();
    }

    private void ensureLicenseKeyIsNeeded(boolean installing) {
        try {
            // A key counts as needed only when the hierarchy holds a team or master project root,
            // or a licensable rollup task list exists. If a current key is already installed, the
            // user goes to the valid-key page instead.
            if (!teamProjectRootsFound() && !licensableTaskListsFound())
                throw new AbortAndRedirect(NO_KEY_NEEDED_URI);
            else if (validLicenseKeyExists())
                throw new AbortAndRedirect(VALID_KEY_PRESENT_URI);
        } catch (AbortAndRedirect aar) {
            // On the install path, installing=true is added to the abort target, so the page
            // reached can tell an install attempt from a pre-install check.
            if (installing)
                aar.append("installing", "true");
            throw aar;
        }
    }

    private boolean teamProjectRootsFound() {
        return teamProjectRootsFound(getPSPProperties(), PropertyKey.ROOT);
    }

    private static final String TEAM_ROOT = "/TeamRoot";

    private static final String MASTER_ROOT = "/MasterRoot";

    /**
     * Searches the hierarchy depth first from node and returns true as soon as any template ID
     * ends in /TeamRoot or /MasterRoot; for example, an ID ending "/MasterRoot" stops the search.
     * Children are visited from last to first.
     */
    private boolean teamProjectRootsFound(DashHierarchy hier, PropertyKey node) {
        String templateID = hier.getID(node);
        if (templateID != null && //
                (templateID.endsWith(TEAM_ROOT) //
                        || templateID.endsWith(MASTER_ROOT)))
            return true;

        for (int i = hier.getNumChildren(node); i-- > 0;) {
            PropertyKey child = hier.getChildKey(node, i);
            if (teamProjectRootsFound(hier, child))
                return true;
        }

        return false;
    }

    private boolean licensableTaskListsFound() {
        // Only task lists that exist as rollups are opened. The first one for which
        // ChartLicenseUtils reports that a license is needed returns true.
        String[] taskLists = EVTaskList.findTaskLists(getDataRepository(),
            false, false);
        for (String oneName : taskLists) {
            if (EVTaskListRollup.exists(getDataRepository(), oneName)) {
                EVTaskList tlr = EVTaskList.open(oneName, getDataRepository(),
                    getPSPProperties(), null, false);
                if (ChartLicenseUtils.isLicenseNeeded(tlr))
                    return true;
            }
        }
        return false;
    }

    private boolean validLicenseKeyExists() {
        // Looks up the pdash-charts license for the current date. A null status, or one that is
        // not current, counts as no valid key.
        LicenseStatus result = LicenseUtils.getLicenseForDate("pdash-charts",
            new Date());
        return (result != null && result.isCurrent());
    }

    private void checkRuntimeStatus() {
        // Read-only mode and running from compressed quick-launch data each abort to their own
        // error page before any name is saved.
        if (Settings.isReadOnly())
            throw new AbortAndRedirect(ERROR_READ_ONLY_URI);

        if (CompressedInstanceLauncher.isRunningFromCompressedData())
            throw new AbortAndRedirect(ERROR_QUICKLAUNCH_URI);
    }

    private void ensureDatasetHasCustomName() {
        // see if this request sent us a new dataset name. If it did, save it.
        String newName = getParameter(DATASET_NAME_PARAM);
        // A submitted name is trimmed first. A blank name returns to the name page with ?missing
        // added. A non-blank name is saved as the window title before the check below reads it
        // back.
        if (newName != null) {
            newName = newName.trim();
            if (newName.length() <= 0)
                throw new AbortAndRedirect(DATASET_NAME_URI + "?missing");
            InternalSettings.set("window.title", newName);
        }

        // determine what the current dataset name is. If it is empty or "Team
        // Dashboard", then the user has not yet chosen a name: throw him back
        // to the screen where he is prompted for a name.
        String currentName = InternalSettings
                .getExplicitVal("window.title");
        if (!windowNameIsCustom(currentName))
            throw new AbortAndRedirect(DATASET_NAME_URI);
    }

    /**
     * A null name, a name that is blank after trimming, or exactly "Team Dashboard" counts as not
     * custom. For example, "  Team Dashboard " trims to the default name and is rejected.
     */
    private boolean windowNameIsCustom(String name) {
        if (name == null)
            return false;
        name = name.trim();
        return (name.length() > 0 //
                && (!"Team Dashboard".equals(name)));
    }

    private void checkOnlineStatus() {
        // "true" means online, "false" means offline; anything else means
        // the online check has not been performed yet
        String status = getParameter("online");
        // A missing or unrecognized value sends the user to the check-online page. Only the exact
        // string true lets the chain go on to the license server.
        if ("false".equals(status))
            throw new AbortAndRedirect(ERROR_OFFLINE_URI);
        if (!"true".equals(status))
            throw new AbortAndRedirect(CHECK_ONLINE_URI);
    }

    /**
     * Redirects the browser to the installation URL that LicenseServerUtils builds from the
     * current window title and dataset ID. printRedirect also adds its rl token to this URL.
     */
    private void redirectToLicenseServer() {
        String datasetName = Settings.getVal("window.title");
        String datasetID = DashController.getDatasetID();

        // Ask the license server for the URL that the web browser should be
        // sent to.
        String url = LicenseServerUtils.getInstallationRequestUrl(datasetName,
            datasetID);

        // Redirect to that URL, and return.
        printRedirect(url);
    }

    private void performInstall() {
        // The need check is repeated on install. If a key became current in the meantime, or no
        // key is needed any more, the request stops before any license data is decoded.
        ensureLicenseKeyIsNeeded(true);
        if (tryToInstallLicense() != true)
            throw new AbortAndRedirect(INVALID_LICENSE_URI);
        else
            printRedirect(SUCCESS_URI);
    }

    /**
     * Returns false when the data is missing, blank, undecodable or empty, and on any failure
     * except a save failure or a dataset mismatch, which abort to their own pages. A false result
     * leads performInstall to the invalid-license page.
     */
    private boolean tryToInstallLicense() {
        String licenseData = getParameter(LICENSE_DATA_PARAM);
        if (!StringUtils.hasValue(licenseData))
            return false;

        byte[] decoded = Base64.decode(licenseData);
        if (decoded == null || decoded.length == 0)
            return false;

        String xml;
        try {
            // The decoded bytes are read as UTF-8 text and passed to the license manager in one
            // call.
            xml = new String(decoded, "UTF-8");
            LicenseManager.getInstance().installLicenses(xml);
            return true;
        } catch (CannotSaveLicenseException csle) {
            // A save failure is kept apart from an invalid key by aborting straight to the
            // cannot-save page.
            throw new AbortAndRedirect(CANNOT_SAVE_LICENSE_URI);
        } catch (InvalidLicenseException ile) {
            // If the key belongs to another dataset, this throws to the mismatch page. Otherwise
            // it returns, and the key is reported as invalid.
            checkForDatasetMismatch(ile);
            return false;
        } catch (LicenseException le) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void checkForDatasetMismatch(InvalidLicenseException ile) {
        // Only the first invalid license is inspected. When it is a dataset mismatch, the current
        // dataset name and the licensed dataset name are both stored for the mismatch page.
        List<License> invalidLicenses = ile.getInvalidLicenses();
        if (invalidLicenses == null || invalidLicenses.isEmpty())
            return;

        License license = invalidLicenses.get(0);
        if (license.isDatasetMismatch()) {
            saveString(CURRENT_DATASET_NAME,
                InternalSettings.getExplicitVal("window.title"));
            saveString(MISMATCH_DATASET_NAME,
                license.getValue(LicenseConstants.DATASET_NAME_PATH));

            throw new AbortAndRedirect(LICENSE_MISMATCH_URI);
        }
    }

    /**
     * A null or blank value stores null under the name instead of an empty string.
     */
    private void saveString(String dataName, String value) {
        StringData sd = null;
        if (StringUtils.hasValue(value))
            sd = StringData.create(value);
        getDataContext().putValue(dataName, sd);
    }

    /**
     * An unchecked exception used to jump out of any wizard step with a target page; service
     * catches it and prints the redirect.
     */
    private class AbortAndRedirect extends RuntimeException {
        String uri;

        public AbortAndRedirect(String uri) {
            this.uri = uri;
        }

        /**
         * Returns this, so a query parameter can be added to the target in the same expression
         * that rethrows it.
         */
        public AbortAndRedirect append(String name, String value) {
            uri = HTMLUtils.appendQuery(uri, name, value);
            return this;
        }
    }

    private String serverUrl;

    /**
     * Every redirect gets an rl parameter holding the next counter value, joined with ? or &
     * depending on whether the URL already has a query. For example, "success.shtm" with the
     * counter at 5 becomes "success.shtm?rl=5". The blank line that follows ends the headers.
     */
    private void printRedirect(String url) {
        out.print("Location: ");
        out.print(url);
        if (url.indexOf('?') == -1)
            out.print("?rl=");
        else
            out.print("&rl=");
        out.print(Integer.toString(REFRESH_TOKEN++));
        out.print("\r\n\r\n");
        out.flush();
    }

    /**
     * Static, so rl values keep increasing across all requests and wizard instances, starting from
     * 0.
     */
    private static int REFRESH_TOKEN = 0;

}
