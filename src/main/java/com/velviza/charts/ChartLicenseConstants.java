/*
 * License key type passed to LicenseUtils when chart licenses are looked up.
 */
package com.velviza.charts;

public interface ChartLicenseConstants {

    public static final String LICENSE_KEY_TYPE = "pdash-charts";

}
