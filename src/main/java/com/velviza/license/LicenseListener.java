/*
 * Callback notified once per license-added event delivered to it.
 */
package com.velviza.license;

public interface LicenseListener {

    void licenseAdded(LicenseEvent e);

}
