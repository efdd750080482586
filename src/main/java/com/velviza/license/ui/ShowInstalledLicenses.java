/*
 * Renders the current user's valid licenses as an HTML list, narrowed by the filter_ALL parameter.
 * The quiet parameter drops the page wrapper, the heading and all explanatory text, so only the
 * list is written, and nothing at all when no licenses remain. The brief parameter drops only the
 * heading. Licenses are sorted by LicenseComparator, and each becomes a list item showing its
 * localized key type, description, holder, effective date and expiry; a past expiry is shown in
 * bold dark red. When not quiet and a license server URL is configured, a footer links to the
 * install wizard.
 */
package com.velviza.license.ui;

import com.velviza.license.License;
import com.velviza.license.LicenseManager;
import com.velviza.license.LicenseServerUtils;
import com.velviza.license.LicenseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

public class ShowInstalledLicenses extends TinyCGIBase {

    private static final Resources resources = Resources
            .getDashBundle("Extras.License");

    @Override
    protected void writeContents() throws IOException {
        boolean quiet = parameters.containsKey("quiet");
        // Quiet implies brief, so a quiet request also leaves out the heading.
        boolean brief = parameters.containsKey("brief") || quiet;

        if (!quiet)
            out.write("<html><body>\n");

        if (!brief)
            out.write("<h1>" + resources.getHTML("About.About_Dialog_Tab_Name")
                    + "</h1>\n");

        // Works on its own ArrayList, so the filter and the sort below change only this copy.
        List<License> licenses = new ArrayList(LicenseManager.getInstance()
                .getValidLicenses());
        LicenseUtils.filterLicenses(licenses,
            (String[]) parameters.get("filter_ALL"));

        if (licenses.isEmpty()) {
            if (!quiet)
                out.write("<p>" + resources.getHTML("About.Keys_Installed.None")
                        + "</p>");
        } else {

            if (!quiet)
                out.write("<p>" + resources.getHTML("About.Keys_Installed.Header")
                        + "</p>\n");

            out.write("<ul>\n");
            Collections.sort(licenses, new LicenseComparator());
            for (License l : licenses) {
                writeLicense(l);
            }
            out.write("</ul>\n");
        }

        if (!quiet && LicenseServerUtils.serverUrlHasBeenConfigured()) {
            String footer = resources
                    .getString("About.Install_Footer_HTML");
            // The localized footer contains a bare <a> tag, which is replaced here with a link to
            // the install wizard.
            footer = StringUtils.findAndReplace(footer, "<a>",
                "<a href=\"/extras/license/install\">");
            out.write("<p>" + footer + "</p>");
        }

        if (!quiet)
            out.write("</body></html>\n");
    }

    private void writeLicense(License l) {
        out.write("<li>");

        String keyType = l.getKeyType();
        // A key type of X is looked up as "KeyTypes.X.Description". If that lookup throws, the raw
        // key type is shown instead.
        String resKey = "KeyTypes." + keyType + ".Description";
        try {
            keyType = resources.getString(resKey);
        } catch (Exception e) {
        }
        out.write("<b>" + esc(keyType) + "</b>");

        String description = LicenseUtils.getBriefDescription(l);
        if (StringUtils.hasValue(description))
            writeLicenseLine(description);

        String name = null;
        String org = null;
        String email = null;
        // The holder line is written only when a name exists. The organization and the e-mail
        // address in angle brackets are added after it when present.
        Map<String, String> issuedTo = l.getIssuedTo();
        if (issuedTo != null) {
            name = issuedTo.get("name");
            org = issuedTo.get("org");
            email = issuedTo.get("email");
        }
        if (StringUtils.hasValue(name)) {
            writeLicenseLine(resources
                    .getString("About.Keys_Installed.Issued_To"));
            out.write("&nbsp;" + esc(name));
            if (StringUtils.hasValue(org))
                out.write(", " + esc(org));
            if (StringUtils.hasValue(email))
                out.write(" &lt;" + esc(email) + "&gt;");
        }

        Date effective = l.getEffectiveDate();
        if (effective != null)
            writeLicenseLine(resources.format(
                "About.Keys_Installed.Effective_Date_FMT", effective));

        Date expires = l.getExpirationDate();
        // A future expiry is shown as plain escaped text. Otherwise the expired-on text is escaped
        // inside a bold dark-red tag, and the line is written with escaping off so the tag
        // survives.
        if (expires != null) {
            String line;
            if (expires.after(new Date()))
                line = esc(resources.format(
                    "About.Keys_Installed.Expires_FMT", expires));
            else
                line = "<b style=\"color:#770000\">"
                        + esc(resources.format(
                            "About.Keys_Installed.Expired_On_FMT", expires))
                        + "</b>";
            writeLicenseLine(line, false);
        }

        out.write("<br>&nbsp;</li>\n");
    }

    private void writeLicenseLine(String line) {
        writeLicenseLine(line, true);
    }

    /**
     * Each line starts a new row indented by five non-breaking spaces. Pass esc as false only for
     * text that is already escaped HTML.
     */
    private void writeLicenseLine(String line, boolean esc) {
        if (esc)
            line = esc(line);
        out.write("<br>\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        out.write(line);
    }

    private String esc(String s) {
        return HTMLUtils.escapeEntities(s);
    }

    /**
     * Orders licenses by expiration date, latest first, and breaks ties by key type string.
     * Licenses with no expiration date sort before all others.
     */
    private class LicenseComparator implements Comparator<License> {

        @Override
        public int compare(License o1, License o2) {
            int result;
            result = compare(o1.getExpirationDate(), o2.getExpirationDate());
            if (result != 0)
                return result;

            return o1.getKeyType().compareTo(o2.getKeyType());
        }

        private int compare(Date d1, Date d2) {
            // The identity test also covers two null dates. Because d2 is compared to d1, the
            // order is reversed: an expiry in 2030 sorts before one in 2025.
            if (d1 == d2)
                return 0;
            if (d1 == null)
                return -1;
            if (d2 == null)
                return 1;
            return d2.compareTo(d1);
        }

    }

}
