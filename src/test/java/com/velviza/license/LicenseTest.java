/*
 * Exercises the license classes against one temporary dataset that is set up once for the whole
 * class. The class rule makes the folder, openDataset writes and loads settings.ini with datasetID
 * ds-1, and an unsigned license file is placed beside it before any test runs. The tests install
 * licenses through LicenseManager.getInstance and parse License objects directly to check dataset
 * mismatch and validity. They also filter expired licenses with LicenseUtils and run
 * LicenseSigner.main on files, checking its signature against a freshly generated key pair. Every
 * test depends on the settings loaded in openDataset, which runs before any of them.
 */
package com.velviza.license;

import static com.velviza.license.LicenseTestData.DATASET_ID;
import static com.velviza.license.LicenseTestData.license;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    /**
     * A static class rule, so the folder exists before openDataset runs and is shared by every
     * test; files one test writes stay visible to the others.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dataDir;

    /** The dataset already holds one license file, which is read but cannot be valid. */
    private static final String FILED = license(DATASET_ID, "Team A", "2098-01-01");

    @BeforeClass
    public static void openDataset() throws Exception {
        dataDir = tmp.newFolder("data");
        LicenseTestData.openDataset(dataDir, "");
        // Named with the .dat ending so the file count in installRejectsUnsignedLicense includes
        // it; it carries no signature, which is why it stays invalid.
        LicenseTestData.write(new File(dataDir, "lic0001.dat"), FILED);
    }

    @Test
    public void installRejectsUnsignedLicense() throws Exception {
        LicenseManager mgr = LicenseManager.getInstance();
        String xml = license(DATASET_ID, "Team A", "2099-12-31");
        try {
            mgr.installLicenses("<pdashLicenseList>" + xml + "</pdashLicenseList>");
            fail();
        } catch (InvalidLicenseException e) {
            // The exception lists the rejected licenses; the comparison relies on equality between
            // two License objects parsed from the same XML.
            assertEquals(Arrays.asList(new License(xml)), e.getInvalidLicenses());
            // The license names ds-1, the loaded datasetID, so it fails for its missing signature
            // and not for its dataset.
            assertFalse(e.getInvalidLicenses().get(0).isDatasetMismatch());
        }
        assertTrue(mgr.getValidLicenses().isEmpty());
        assertTrue(mgr.getInvalidLicenses().contains(new License(FILED)));
        // A rejected install adds no file, so only lic0001.dat remains.
        assertEquals(1, dataDir.list((d, name) -> name.endsWith(".dat")).length);
    }

    @Test
    public void licenseForAnotherDatasetIsMismatch() throws Exception {
        License other = new License(license("ds-2", "Other", "2099-12-31"));
        assertTrue(other.isDatasetMismatch());
        assertFalse(other.isValid());
    }

    @Test
    public void malformedLicenseIsRefused() throws Exception {
        // The keyType element is never closed, so the text is not well-formed XML; the exception
        // hands back the exact input.
        String bad = "<pdashLicense><keyType>pdash-charts</pdashLicense>";
        try {
            LicenseManager.getInstance().installLicenses(bad);
            fail();
        } catch (MalformedLicenseException e) {
            assertEquals(bad, e.getBadXml());
        }
    }

    @Test
    public void currentFilterDropsExpiredLicense() throws Exception {
        License current = new License(license(DATASET_ID, "Team A", "2099-12-31"));
        License expired = new License(license(DATASET_ID, "Team A", "2000-01-01"));
        // Copied into an ArrayList because filterLicenses removes entries in place, and the list
        // from Arrays.asList cannot shrink.
        List<License> licenses = new ArrayList<>(Arrays.asList(expired, current));
        LicenseUtils.filterLicenses(licenses, LicenseUtils.FILTER_CURRENT);
        assertEquals(Arrays.asList(current), licenses);
    }

    @Test
    public void signerWritesVerifiableSignature() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(LicenseConstants.KEY_ALGORITHM);
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        File keyFile = tmp.newFile("private-key.der");
        Files.write(keyFile.toPath(), keys.getPrivate().getEncoded());
        File in = tmp.newFile("unsigned.xml");
        LicenseTestData.write(in, license(DATASET_ID, "Team A", "2099-12-31"));
        // Not created beforehand; LicenseSigner writes it.
        File out = new File(tmp.getRoot(), "signed.xml");

        // Arguments in order: the private key file, the unsigned input, then the signed output.
        LicenseSigner.main(new String[] { keyFile.getPath(), in.getPath(), out.getPath() });

        String signed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        String fragment = LicenseXmlUtils.scanXmlForLicenseFragments(signed).get(0);
        License license = new License(fragment);
        Signature verifier = Signature.getInstance(LicenseConstants.SIGNING_ALGORITHM);
        verifier.initVerify(keys.getPublic());
        // The signature covers the normalized fragment encoded with LicenseConstants.ENCODING; the
        // MIME decoder accepts line breaks inside the stored Base64 text.
        verifier.update(LicenseXmlUtils.normalizeXml(fragment).getBytes(LicenseConstants.ENCODING));
        assertTrue(verifier.verify(Base64.getMimeDecoder().decode(license.getSignature())));
        // The throwaway key is not the one LicenseValidator trusts, so the license stays invalid.
        assertFalse(license.isValid());
    }

}
