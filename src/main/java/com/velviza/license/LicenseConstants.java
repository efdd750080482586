/*
 * Shared names for the license system: XML element names and two-step element paths, encoding and
 * crypto algorithm names, dashboard link paths, and URL query parameter names. Classes use them
 * either by implementing this interface or by qualified reference.
 */
package com.velviza.license;

public interface LicenseConstants {

    /**
     * Used both to decode license files and to turn license text into the bytes that are signed,
     * so readers and signers must agree on it.
     */
    public static final String ENCODING = "UTF-8";

    public static final String LICENSE_LIST_TAG = "pdashLicenseList";

    public static final String LICENSE_TAG = "pdashLicense";

    public static final String UNIQUE_ID_TAG = "uniqueId";

    public static final String KEY_TYPE_TAG = "keyType";

    public static final String LICENSE_MSG_TAG = "licenseMsg";

    public static final String HIDE_LICENSE_FOOTER_TAG = "hideLicenseFooters";

    public static final String EFFECTIVE_DATE_TAG = "effective";

    public static final String EXPIRATION_DATE_TAG = "expires";

    public static final String ISSUED_TO_TAG = "issuedTo";

    /**
     * Element name path, outer element first: the name child inside the issuedTo element.
     */
    public static final String[] ISSUED_TO_NAME_PATH = {
            ISSUED_TO_TAG, "name" };

    public static final String FOR_DASHBOARD_TAG = "forDashboard";

    public static final String[] DATASET_ID_PATH = {
            FOR_DASHBOARD_TAG, "id" };

    public static final String[] DATASET_NAME_PATH = {
            FOR_DASHBOARD_TAG, "name" };

    public static final String FOR_PERSON_TAG = "forPerson";

    public static final String[] FOR_PERSON_NAME_PATH = {
            FOR_PERSON_TAG, "name" };

    public static final String SIGNATURE_TAG = "esig";

    /**
     * Key type handed to KeyFactory when loading the signing key; it has to match the scheme in
     * SIGNING_ALGORITHM.
     */
    public static final String KEY_ALGORITHM = "RSA";

    public static final String SIGNING_ALGORITHM = "SHA1withRSA";

    public static final String LICENSE_ABOUT_HREF = "/extras/license/about";

    public static final String LICENSE_INSTALL_HREF = "/extras/license/install";

    public static final String LICENSE_WELCOME_HREF = "/extras/license/install";

    public static final String LICENSE_ACTIVATE_HREF = "/extras/license/activate";
    
    public static final String DATASET_NAME_PARAM = "TargetDashboardName";
    
    public static final String DATASET_ID_PARAM = "TargetDashboardID";

    public static final String PERSON_NAME_PARAM = "TargetPersonName";

    public static final String LICENSE_ACTIVATE_ID_PARAM = "LicenseCode";


}
