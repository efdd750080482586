/*
 * Produces the license-related HTML that goes with a chart. It gets a LicenseStatus in one of
 * three ways: passed in directly, looked up for an EV task list, or read from an environment map's
 * "evTaskList" entry. shouldShowChart reports whether that status is valid, and writeLicenseFooter
 * emits a footer div. The exporting flag, set directly or from request parameters, is passed to
 * the message writer and also suppresses the activation fragment.
 */
package com.velviza.charts;

import com.velviza.license.LicenseStatus;
import com.velviza.license.ui.ActivateLicenses;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.i18n.Resources;

public class LicensedChartHtmlHelper {

    private LicenseStatus licenseStatus;

    private Resources resources;

    private boolean exporting;

    public LicensedChartHtmlHelper(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
        // Resources default to the chart bundle until setResources replaces them.
        this.resources = ChartLicenseUtils.CHART_RESOURCES;
        this.exporting = false;
    }

    public LicensedChartHtmlHelper(EVTaskList taskList) {
        this(getLicenseStatus(taskList));
    }

    public LicensedChartHtmlHelper(Map environment) {
        this(getLicenseStatus(environment));
    }

    public LicensedChartHtmlHelper(Map environment, Map parameters) {
        this(environment);
        setParameters(parameters);
    }

    private static LicenseStatus getLicenseStatus(Map environment) {
        // A missing "evTaskList" entry yields null, which is passed on to the task-list lookup
        // unchanged.
        EVTaskList tl = (EVTaskList) environment.get("evTaskList");
        return getLicenseStatus(tl);
    }

    private static LicenseStatus getLicenseStatus(EVTaskList tl) {
        return ChartLicenseUtils.getLicenseStatusForTaskList(tl);
    }

    public LicensedChartHtmlHelper setResources(Resources r) {
        this.resources = r;
        return this;
    }

    public LicensedChartHtmlHelper setExporting(boolean exporting) {
        this.exporting = exporting;
        return this;
    }

    public LicensedChartHtmlHelper setParameters(Map parameters) {
        // Overwrites any earlier setExporting value; only whether the EXPORT key is present
        // matters, not its value.
        this.exporting = parameters.containsKey("EXPORT");
        return this;
    }

    public boolean shouldShowChart() {
        return licenseStatus.isValid();
    }

    public void writeLicenseFooter(Writer out) throws IOException {
        // The status name is appended directly onto "licenseStatus" with no space, so each status
        // gets one combined CSS class.
        out.write("<div class=\"licenseFooter licenseStatus");
        out.write(licenseStatus.getStatus().getName());
        out.write("\">");
        ChartLicenseUtils.writeHtmlMessage(out, licenseStatus, exporting,
            resources);
        out.write("</div>\n");
        // Interactive activation markup is written only for on-screen views, not exported output.
        if (!exporting)
            ActivateLicenses.writeActivationFragment(out);
    }

}
