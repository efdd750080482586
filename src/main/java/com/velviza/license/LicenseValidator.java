/*
 * Decides whether a license may be used: its dataset ID, if present, must equal the running
 * dataset's, and its signature must verify with SHA1withRSA over the normalized XML against a
 * public key bundled as a class resource. The key and the Signature engine are loaded once during
 * static initialization, after a permission check; if that load fails, every signature check
 * returns false.
 */
package com.velviza.license;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.security.DashboardPermission;
import net.sourceforge.processdash.util.Base64;
import net.sourceforge.processdash.util.FileUtils;

final class LicenseValidator {

    private static final Logger logger =
            Logger.getLogger(LicenseValidator.class.getName());

    static boolean isValid(License license) {
        return (license != null
                && datasetIdMatches(license)
                && signatureIsValid(license));
    }

    /**
     * A blank or absent dataset ID means the license is not tied to one dataset.
     */
    static boolean datasetIdMatches(License license) {
        String datasetID = license.getValue(LicenseConstants.DATASET_ID_PATH);
        if (datasetID == null || datasetID.trim().length() == 0)
            return true;
        return datasetID.equals(DashController.getDatasetID());
    }

    private static boolean signatureIsValid(License license) {
        String xml = license.getXmlText();
        // Normalizing strips comments, processing instructions, the esig block and formatting
        // whitespace so the bytes checked match the signed form.
        xml = LicenseXmlUtils.normalizeXml(xml);

        String signatureText = license.getSignature();
        if (signatureText == null || signatureText.trim().length() == 0)
            return false;

        byte[] signature = Base64.decode(signatureText);
        return verifySignature(xml, signature);
    }



    /**
     * Synchronized because the single shared Signature engine holds state across initVerify,
     * update and verify; any exception, including malformed signature bytes, yields false.
     */
    private static synchronized boolean verifySignature(String xml,
            byte[] signature) {
        try {
            if (LICENSE_SIGNING_KEY == null || VERIFICATION_ENGINE == null)
                return false;
            VERIFICATION_ENGINE.initVerify(LICENSE_SIGNING_KEY);
            VERIFICATION_ENGINE.update(xml.getBytes("UTF-8"));
            return (VERIFICATION_ENGINE.verify(signature));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Declared before LICENSE_SIGNING_KEY so it is already initialized when loadLicenseSigningKey
     * runs during class initialization.
     */
    private static final DashboardPermission LOAD_KEY_PERMISSION =
            new DashboardPermission("licensing.loadKey");

    /**
     * Has no initializer, so the value assigned inside loadLicenseSigningKey is not overwritten
     * later in static initialization.
     */
    private static Signature VERIFICATION_ENGINE;

    private static PublicKey LICENSE_SIGNING_KEY = loadLicenseSigningKey();

    /**
     * Requires the licensing.loadKey permission; on any failure it logs and returns null, which
     * makes verifySignature reject every license.
     */
    private static PublicKey loadLicenseSigningKey() {
        try {
            LOAD_KEY_PERMISSION.checkPermission();
            VERIFICATION_ENGINE = Signature.getInstance("SHA1withRSA");
            InputStream in = LicenseValidator.class
                    .getResourceAsStream("license-signing-public-key.der");
            byte[] rawKeyData = FileUtils.slurpContents(in, true);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                    rawKeyData);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(publicKeySpec);
            return pk;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                "Cannot load public key for license signing", e);
            return null;
        }
    }

}
