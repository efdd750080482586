/*
 * License failure carrying a list of licenses judged invalid, stored and returned by reference
 * without copying.
 */
package com.velviza.license;

import java.util.List;

public class InvalidLicenseException extends LicenseException {

    private List<License> invalidLicenses;

    public InvalidLicenseException(List<License> invalidLicenses) {
        this.invalidLicenses = invalidLicenses;
    }

    public List<License> getInvalidLicenses() {
        return invalidLicenses;
    }

}
