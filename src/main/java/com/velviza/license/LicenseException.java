/*
 * Base checked exception; subclasses name the specific license failure.
 */
package com.velviza.license;

public class LicenseException extends Exception {

}
