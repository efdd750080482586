/*
 * Extracts license elements from larger XML text and rewrites license XML into one canonical form
 * for signature checks, by cutting out delimited spans and collapsing whitespace.
 */
package com.velviza.license;

import java.util.ArrayList;
import java.util.List;

class LicenseXmlUtils {


    private static final String LICENSE_FRAGMENT_START = "<pdashLicense";

    private static final String LICENSE_FRAGMENT_END = "</pdashLicense>";

    /**
     * For each closing tag, takes the nearest preceding opening tag, so a fragment never holds a
     * second start tag; scanning stops at a closing tag with no opening tag before it.
     */
    static List<String> scanXmlForLicenseFragments(String xml) {
        List<String> result = new ArrayList<String>();
        int pos = 0, end;
        while ((end = xml.indexOf(LICENSE_FRAGMENT_END, pos)) != -1) {
            int beg = xml.lastIndexOf(LICENSE_FRAGMENT_START, end);
            if (beg == -1)
                break;
            end += LICENSE_FRAGMENT_END.length();
            String fragment = xml.substring(beg, end);
            result.add(fragment);
            pos = end;
        }
        return result;
    }

    static String normalizeXml(String xml) {
        xml = removeAll(xml, "<!--", "-->");
        xml = removeAll(xml, "<?", "?>");

        xml = removeDigitalSignature(xml);

        // Once tabs and line breaks become spaces, runs of spaces collapse to one and spaces
        // beside angle brackets are dropped, so indentation and line layout do not change the
        // result.
        xml = xml.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        xml = xml.replaceAll("  +", " ");
        xml = xml.replaceAll("> ", ">");
        xml = xml.replaceAll(" >", ">");
        xml = xml.replaceAll(" />", "/>");
        xml = xml.replaceAll(" <", "<");
        xml = xml.replaceAll("< ", "<");

        return xml;
    }


    static String removeDigitalSignature(String xml) {
        return removeAll(xml, "<esig>", "</esig>");
    }

    /**
     * Cuts from the last beg before the first end through that end, so nested pairs go innermost
     * first; repeats until no complete pair remains, and an end with no beg before it stops the
     * loop.
     */
    private static String removeAll(String xml, String beg, String end) {
        while (xml.length() > 0) {
            int endPos = xml.indexOf(end);
            if (endPos == -1)
                break;
            int begPos = xml.lastIndexOf(beg, endPos);
            if (begPos == -1)
                break;
            xml = xml.substring(0, begPos)
                    + xml.substring(endPos + end.length());
        }
        return xml;
    }

}
