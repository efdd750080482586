/*
 * Thrown for license XML that cannot be used as a license, keeping the offending text for callers
 * through getBadXml.
 */
package com.velviza.license;

public class MalformedLicenseException extends LicenseException {

    private String badXml;

    public MalformedLicenseException(String badXml) {
        this.badXml = badXml;
    }

    public String getBadXml() {
        return badXml;
    }

}
