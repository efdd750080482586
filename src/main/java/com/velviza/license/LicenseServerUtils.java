/*
 * Builds URLs for the license server: a ping, an installation request and an activation request.
 * Each URL joins a base URL and a path, both read from settings once at class load, and then gets
 * query parameters through HTMLUtils. Ping URLs and activation callbacks also carry tracking
 * parameters: a random session number fixed for the run and the current time. The class also works
 * out the cutoff date before which an activation counts as old.
 */
package com.velviza.license;

import java.util.Date;
import java.util.Random;

import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.ui.Browser;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

public class LicenseServerUtils implements LicenseConstants {

    private static final String SETTINGS_PREFIX = "extras.licenseServer.";

    /**
     * These settings are read once during class initialization, so later changes to them are not
     * seen here.
     */
    private static final String LICENSE_SERVER_URL = Settings.getVal(
            SETTINGS_PREFIX + "baseUrl", "http://www.license-server.example/");

    private static final String SERVER_PING_URI = Settings.getVal(
            SETTINGS_PREFIX + "pingUri", "static/images/licensePing.gif");

    private static final String SERVER_INSTALL_URI = Settings.getVal(
            SETTINGS_PREFIX + "installUri", "licenseBootstrap");

    private static final String SERVER_ACTIVATION_URI = Settings.getVal(
            SETTINGS_PREFIX + "activateUri", "activation");

    /**
     * Converts days to milliseconds; the long literal keeps the product out of int overflow, e.g.
     * the default 90 days gives 7,776,000,000 ms.
     */
    private static final long SERVER_REACTIVATION_AGE = Settings.getInt(
            SETTINGS_PREFIX + "reactivationAge", 90) * 24l * 60 * 60 * 1000;

    private static final String INSTALLATION_CALLBACK_PARAM = "InstallationURL";

    private static final String ACTIVATION_CALLBACK_PARAM = "RedirectTo";



    public static String getLicenseServerUrl() {
        String serverUrl = LICENSE_SERVER_URL;
        // A missing or blank base URL means no server is configured; otherwise a trailing slash is
        // ensured, so the path parts can be appended directly.
        if (serverUrl == null || serverUrl.trim().length() == 0)
            return null;
        if (!serverUrl.endsWith("/"))
            serverUrl = serverUrl + "/";
        return serverUrl;
    }

    public static boolean serverUrlHasBeenConfigured() {
        return getLicenseServerUrl() != null;
    }

    public static String getPingUrl() {
        StringBuffer result = new StringBuffer();
        result.append(getLicenseServerUrl());
        result.append(SERVER_PING_URI);
        addTrackingParams(result);
        return result.toString();
    }

    public static String getInstallationRequestUrl(String datasetName,
            String datasetID) {

        // Both values are required, and the check runs before any URL is built.
        if (!StringUtils.hasValue(datasetName))
            throw new IllegalArgumentException("No window title is in place");
        if (!StringUtils.hasValue(datasetID))
            throw new IllegalArgumentException("The dataset ID is missing");

        // build the URL
        StringBuffer url = new StringBuffer();
        url.append(getLicenseServerUrl());
        url.append(SERVER_INSTALL_URI);

        // append the parameters
        HTMLUtils.appendQuery(url, DATASET_NAME_PARAM, datasetName);
        HTMLUtils.appendQuery(url, DATASET_ID_PARAM, datasetID);
        // The local install page, mapped through Browser, becomes the value of the installation
        // callback parameter.
        String callbackUrl = Browser.mapURL(LICENSE_INSTALL_HREF);
        HTMLUtils.appendQuery(url, INSTALLATION_CALLBACK_PARAM, callbackUrl);

        return url.toString();
    }

    public static String getActivationUrl(String datasetName, String datasetID,
            String personName, String licenseID) {
        // The callback URL is built first, with the license ID and tracking parameters, and is
        // then added as a single query value of the server URL.
        StringBuffer callbackUrl = new StringBuffer();
        callbackUrl.append(Browser.mapURL(LICENSE_ACTIVATE_HREF));
        HTMLUtils.appendQuery(callbackUrl, LICENSE_ACTIVATE_ID_PARAM,
            licenseID);
        addTrackingParams(callbackUrl);

        // If we do not know the license server URL, activation is not possible.
        String licenseServerUrl = getLicenseServerUrl();
        // With no configured server there is nothing to activate against, so callers get null
        // instead of a URL.
        if (licenseServerUrl == null)
            return null;

        // build the URL
        StringBuffer url = new StringBuffer();
        url.append(licenseServerUrl);
        url.append(SERVER_ACTIVATION_URI);

        // append the parameters
        HTMLUtils.appendQuery(url, DATASET_NAME_PARAM, datasetName);
        HTMLUtils.appendQuery(url, DATASET_ID_PARAM, datasetID);
        HTMLUtils.appendQuery(url, PERSON_NAME_PARAM, personName);
        HTMLUtils.appendQuery(url, LICENSE_ACTIVATE_ID_PARAM, licenseID);
        HTMLUtils.appendQuery(url, ACTIVATION_CALLBACK_PARAM, callbackUrl
                .toString());

        return url.toString();
    }

    public static Date getReactivationDate() {
        // With the default of 90 days, this returns the moment exactly 90 days before now.
        return new Date(System.currentTimeMillis() - SERVER_REACTIVATION_AGE);
    }

    private static void addTrackingParams(StringBuffer url) {
        HTMLUtils.appendQuery(url, "ss", Integer.toString(SESSION_ID));
        HTMLUtils.appendQuery(url, "ts", Long.toString(System
                .currentTimeMillis()));
    }

    /**
     * Random number drawn once when the class loads and reused in every tracking URL built during
     * this run.
     */
    private static final int SESSION_ID = Math.abs(new Random().nextInt());

}
