package com.velviza.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.processdash.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * One license, read from a single pdashLicense XML fragment.
 */
public class License {

    private String xmlText;

    private Element xml;

    /**
     * Text that is not well-formed XML throws MalformedLicenseException carrying that text.
     */
    public License(String xmlText) throws MalformedLicenseException {
        this.xmlText = xmlText;
        try {
            this.xml = XMLUtils.parse(xmlText).getDocumentElement();
        } catch (Exception e) {
            throw new MalformedLicenseException(xmlText);
        }
    }

    /** Returns the fragment exactly as it was given. */
    public String getXmlText() {
        return xmlText;
    }

    /**
     * Follows the path one child tag at a step, taking the first child with each name, and
     * returns the trimmed text found there. Null when any step is missing.
     */
    public String getValue(String... path) {
        Element e = xml;
        for (String tag : path) {
            e = getChild(e, tag);
            if (e == null)
                return null;
        }
        return e.getTextContent().trim();
    }

    public String getSignature() {
        return getValue(LicenseConstants.SIGNATURE_TAG);
    }

    public String getKeyType() {
        return getValue(LicenseConstants.KEY_TYPE_TAG);
    }

    public String getUniqueID() {
        return getValue(LicenseConstants.UNIQUE_ID_TAG);
    }

    public String getLicenseMessage() {
        return getValue(LicenseConstants.LICENSE_MSG_TAG);
    }

    /** True only when the license holds the element with the text "true". */
    public boolean isHideLicenseFooter() {
        return "true".equals(getValue(LicenseConstants.HIDE_LICENSE_FOOTER_TAG));
    }

    public Date getEffectiveDate() {
        return getDate(LicenseConstants.EFFECTIVE_DATE_TAG);
    }

    public Date getExpirationDate() {
        return getDate(LicenseConstants.EXPIRATION_DATE_TAG);
    }

    /**
     * Maps each child element of issuedTo (name, org, email, ...) to its trimmed text, in document
     * order. Null when the license has no issuedTo element.
     */
    public Map<String, String> getIssuedTo() {
        Element issuedTo = getChild(xml, LicenseConstants.ISSUED_TO_TAG);
        if (issuedTo == null)
            return null;
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Element e : XMLUtils.getChildElements(issuedTo))
            result.put(e.getNodeName(), e.getTextContent().trim());
        return result;
    }

    public boolean isValid() {
        return LicenseValidator.isValid(this);
    }

    /** True when the license names a dataset ID other than this dataset's. */
    public boolean isDatasetMismatch() {
        return !LicenseValidator.datasetIdMatches(this);
    }

    /**
     * Two readings of the same fragment text are the same license.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof License
                && xmlText.equals(((License) obj).xmlText));
    }

    @Override
    public int hashCode() {
        return xmlText.hashCode();
    }

    /**
     * Dates are written as yyyy-MM-dd, as TrialPeriodManager does. Missing or unreadable text
     * gives null.
     */
    private Date getDate(String tag) {
        String text = getValue(tag);
        if (text == null)
            return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Element getChild(Element parent, String tag) {
        for (Element e : XMLUtils.getChildElements(parent)) {
            if (tag.equals(e.getNodeName()))
                return e;
        }
        return null;
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd";

}
