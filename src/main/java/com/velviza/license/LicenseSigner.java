/*
 * Command-line tool that signs each license record in an XML file. It extracts the record
 * fragments, signs the whitespace-normalized text of each one with an RSA private key read from a
 * PKCS#8 file, and writes the file back with a signature element placed before each record's
 * closing tag. Records keep their input order and are wrapped in the list element only when there
 * are two or more. The output file may be the input file itself.
 */
package com.velviza.license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.processdash.util.Base64;
import net.sourceforge.processdash.util.FileUtils;
import net.sourceforge.processdash.util.RobustFileWriter;
import net.sourceforge.processdash.util.StringUtils;

/**
 * Add digital signatures to a license file.
 */
public class LicenseSigner {

    /**
     * All input is read into memory before the output is opened, which is why in-place signing
     * with the same file works.
     */
    public static void signLicenseFile(File inFile, File outFile, File keyFile)
            throws IOException, GeneralSecurityException {
        // load the individual license records from the input file.
        List<String> licenseFragments = loadLicenseFragments(inFile);

        // load the key from the key file, and initialize a signing engine
        Signature signingEngine = Signature
                .getInstance(LicenseConstants.SIGNING_ALGORITHM);
        PrivateKey privateKey = loadPrivateKey(keyFile);

        // for each license record, produce a digital signature.
        List<String> signatures = new ArrayList<String>();
        for (String fragment : licenseFragments) {
            // The same engine is reused for every fragment; getSignature calls initSign each time,
            // which resets any earlier state.
            String signature = getSignature(signingEngine, privateKey, fragment);
            signatures.add(signature);
        }

        // write out the license records, including their signatures.
        writeLicenses(outFile, licenseFragments, signatures);
    }

    private static List<String> loadLicenseFragments(File inFile)
            throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(inFile));
        byte[] dataIn = FileUtils.slurpContents(in, true);
        String xml = new String(dataIn, LicenseConstants.ENCODING);
        List<String> fragments = LicenseXmlUtils
                .scanXmlForLicenseFragments(xml);

        // An input with no records is an error instead of producing an output file with no
        // licenses.
        if (fragments.isEmpty())
            throw new IOException("No licenses found in file '" + inFile + "'");

        return fragments;
    }

    private static PrivateKey loadPrivateKey(File keyFile) throws IOException,
            GeneralSecurityException {
        InputStream in = new BufferedInputStream(new FileInputStream(keyFile));
        byte[] keyIn = FileUtils.slurpContents(in, true);
        // The key file must hold raw binary PKCS#8 bytes; any other content makes generatePrivate
        // throw a GeneralSecurityException.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyIn);
        KeyFactory kf = KeyFactory.getInstance(LicenseConstants.KEY_ALGORITHM);
        PrivateKey privateKey = kf.generatePrivate(keySpec);
        return privateKey;
    }

    private static String getSignature(Signature signingEngine,
            PrivateKey privateKey, String licenseXml) throws IOException,
            GeneralSecurityException {
        // ensure that any whitespace gets normalized into a form that won't
        // break the signature if it is modified in transit.
        licenseXml = LicenseXmlUtils.normalizeXml(licenseXml);
        // The signed bytes are the normalized text in the shared encoding, so any check of this
        // signature has to normalize and encode the text the same way.
        byte[] licenseData = licenseXml.getBytes(LicenseConstants.ENCODING);

        // initialize the signing engine to use the given private key.
        signingEngine.initSign(privateKey);

        // now, sign the given license.
        signingEngine.update(licenseData);
        // sign() also resets the engine, leaving it ready for the next fragment.
        byte[] signature = signingEngine.sign();

        // return the signature, base64 encoded.
        String signatureText = Base64.encodeBytes(signature);
        // The Base64 text may span several lines; insertSignature indents those lines.
        return signatureText;
    }

    private static void writeLicenses(File outFile,
            List<String> licenseFragments, List<String> signatures)
            throws IOException {
        Writer out = new RobustFileWriter(outFile, LicenseConstants.ENCODING);
        out.write("<?xml version='1.0' encoding='" + LicenseConstants.ENCODING
                + "'?>" + LINE_SEP);
        // A single record is written bare; two or more are wrapped in one list element.
        if (signatures.size() > 1) {
            out.write(LINE_SEP + "<" + LicenseConstants.LICENSE_LIST_TAG + ">"
                    + LINE_SEP);
        }

        for (int i = 0; i < licenseFragments.size(); i++) {
            String licenseXml = licenseFragments.get(i);
            // Signatures line up with fragments by index because both lists were built in the same
            // loop.
            String signature = signatures.get(i);
            String signedFragment = insertSignature(licenseXml, signature);
            out.write(LINE_SEP);
            out.write(signedFragment);
            out.write(LINE_SEP);
        }

        if (signatures.size() > 1) {
            out.write(LINE_SEP + "</" + LicenseConstants.LICENSE_LIST_TAG + ">"
                    + LINE_SEP);
        }
        out.close();
    }

    private static String insertSignature(String licenseXml, String signature) {
        // Any existing signature is removed first, so signing an already signed file replaces that
        // element instead of adding a second one.
        licenseXml = LicenseXmlUtils.removeDigitalSignature(licenseXml);

        // endPos finds the last closing tag, and insertionPos is just past the '>' before it. For
        // "<pdashLicense><a/>\n</pdashLicense>", the signature goes after "<a/>", and the "\n"
        // that stood between is dropped.
        int endPos = licenseXml.lastIndexOf("</");
        int insertionPos = licenseXml.lastIndexOf('>', endPos) + 1;

        // Indents continuation lines of the Base64 text to the same eight spaces as its first
        // line.
        signature = StringUtils.findAndReplace(signature, "\n", "\n        ");

        String result = licenseXml.substring(0, insertionPos) + "\n"
                + "    <" + LicenseConstants.SIGNATURE_TAG + ">\n"
                + "        " + signature + "\n"
                + "    </" + LicenseConstants.SIGNATURE_TAG + ">\n"
                + licenseXml.substring(endPos);

        // Every run of CR/LF characters collapses to one platform separator, so blank lines
        // disappear and line endings become uniform.
        return result.replaceAll("[\r\n]+", LINE_SEP);
    }

    private static final String LINE_SEP = System.getProperty("line.separator");

    public static void main(String[] args) {
        try {
            if (args.length < 2) {
                System.out.println("Usage: java LicenseSigner sigFile in [out]");
            } else {
                File key = new File(args[0]);
                File in = new File(args[1]);
                // Arguments are key, input and optional output; with only two, the input file is
                // overwritten.
                File out = (args.length == 2 ? in : new File(args[2]));
                signLicenseFile(in, out, key);
                System.out.println("Wrote '" + out + "'");
            }
        } catch (Exception e) {
            // Failures are printed instead of rethrown, so main still returns normally.
            e.printStackTrace();
        }
    }

}
