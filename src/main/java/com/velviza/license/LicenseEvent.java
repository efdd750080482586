/*
 * Notification whose source is the license that was added.
 */
package com.velviza.license;

import java.util.EventObject;

public class LicenseEvent extends EventObject {

    public LicenseEvent(License source) {
        super(source);
    }

}
