/*
 * Checked license failure carrying no message or cause of its own.
 */
package com.velviza.license;

public class CannotSaveLicenseException extends LicenseException {}
