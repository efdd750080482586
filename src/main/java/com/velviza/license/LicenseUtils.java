/*
 * Picks the license status that applies on a date and turns a status into short display text.
 * getLicenseForDate asks LicenseManager for its valid licenses, rates each with evaluateLicense,
 * keeps the best by LicenseStatus.betterThan, and falls back to TrialPeriodManager when none
 * match. getBriefDescription chooses text by status, looking up strings first in a caller's bundle
 * and then in this class's bundle, and builds the "for use by" text from license properties or the
 * window title. filterLicenses removes licenses from a caller's collection using the same date
 * evaluation.
 */
package com.velviza.license;

import static com.velviza.license.LicenseStatus.Status.CURRENT;
import static com.velviza.license.LicenseStatus.Status.EXPIRED;
import static com.velviza.license.LicenseStatus.Status.GRACE;
import static com.velviza.license.LicenseStatus.Status.NOT_NEEDED;
import static com.velviza.license.LicenseStatus.Status.TRIAL;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import com.velviza.license.LicenseStatus.Status;

import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.i18n.Resources;

public class LicenseUtils {

    /**
     * Shared bundle for this package, also used as the fallback after a caller's bundle in
     * getString.
     */
    static final Resources resources = Resources.getDashBundle("Extras.License");

    /**
     * Length of the grace window after expiration, in milliseconds.
     */
    private static final long GRACE_PERIOD = 1000L*60*60*24*30; // 30 days

    public static LicenseStatus getLicenseForDate(String keyType,
            Date targetDate) {
        // Starting from NONE_FOUND lets the identity check below tell whether any license rated
        // better.
        LicenseStatus result = LicenseStatus.NONE_FOUND;
        Set<License> licenses = LicenseManager.getInstance().getValidLicenses();
        for (License oneLicense : licenses) {
            LicenseStatus oneResult = evaluateLicense(oneLicense, keyType,
                targetDate);
            if (oneResult != null && oneResult.betterThan(result))
                result = oneResult;
        }
        // The identity comparison holds because result is only replaced by a status that
        // betterThan rated above NONE_FOUND.
        if (result == LicenseStatus.NONE_FOUND)
            result = TrialPeriodManager.getTrialLicense();
        return result;
    }

    /**
     * Returns null when the license does not apply (wrong key type, or not yet effective),
     * otherwise EXPIRED, GRACE or CURRENT; a null keyType accepts any key type.
     */
    private static LicenseStatus evaluateLicense(License license,
            String keyType, Date targetDate) {
        if (keyType != null && !keyType.equals(license.getKeyType()))
            return null;

        Date effectiveDate = license.getEffectiveDate();
        // A license is skipped only if its effective date is both still in the future and after
        // the target date; an effective date already passed never excludes it.
        if (effectiveDate != null
                && effectiveDate.getTime() > System.currentTimeMillis()
                && effectiveDate.after(targetDate))
            return null;

        Date expirationDate = license.getExpirationDate();
        if (expirationDate != null) {
            // Example: a target 10 days past expiration gives a delta under GRACE_PERIOD, so
            // GRACE; 31 days past gives EXPIRED; a target on or before expiration gives delta <= 0
            // and falls through to CURRENT.
            long delta = targetDate.getTime() - expirationDate.getTime();
            if (delta > GRACE_PERIOD)
                return new LicenseStatus(EXPIRED, license);
            else if (delta > 0)
                return new LicenseStatus(GRACE, license);
        }

        return new LicenseStatus(CURRENT, license);
    }



    public static String getBriefDescription(LicenseStatus s, Resources res) {
        return getBriefDescription(s.getLicense(), s.getStatus(), res);
    }

    public static String getBriefDescription(License license, Status status,
            Resources res) {
        // The caller's bundle is tried before this class's; a missing prefix string yields no
        // prefix at all rather than a bare separator.
        String prefix = getString("Descr_Prefix", res, resources);
        prefix = (prefix == null ? "" : prefix + " - ");

        // CURRENT shows nothing when the license asks to hide the footer; EXPIRED and unmatched
        // statuses return their message without the prefix.
        if (status == CURRENT) {
            if (license.isHideLicenseFooter())
                return "";
            else
                return prefix + getBriefDescription(license);
        } else if (status == NOT_NEEDED)
            return "";
        else if (status == TRIAL)
            return prefix + resources.format("Trial_Period_FMT",
                license.getExpirationDate());
        else if (status == GRACE)
            return prefix + getString("Grace_Period_Msg", res, resources);
        else if (status == EXPIRED)
            return getString("Expired_Msg", res, resources);
        else
            return getString("Not_Found_Msg", res, resources);
    }

    /**
     * Tries each bundle in order, skipping nulls and any that throw on lookup; returns null when
     * no bundle supplies the key.
     */
    private static String getString(String key, Resources... resList) {
        for (Resources res : resList) {
            try {
                if (res != null)
                    return res.getString(key);
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * A message embedded in the license wins; otherwise the "for use by" name is formatted; the
     * result is null if neither has non-blank text.
     */
    public static final String getBriefDescription(License license) {
        // if the license itself includes a message, use it.
        String embeddedMessage = license.getLicenseMessage();
        if (hasValue(embeddedMessage))
            return embeddedMessage;

        String forUseBy = getForUseByString(license);
        if (hasValue(forUseBy)) {
            return resources.format("For_Use_By_FMT", forUseBy);
        }

        return null;
    }

    /**
     * The window title, an explicit setting rather than a license property, sits second in this
     * order, after the licensed person's name.
     */
    private static String getForUseByString(License license) {
        // use a standard set of properties to determine how to write
        // "For use by" for the license. Search all the properties and use
        // the first one found.
        String licensedIndividualName = license
                .getValue(LicenseConstants.FOR_PERSON_NAME_PATH);
        if (hasValue(licensedIndividualName))
            return licensedIndividualName;

        String currentWindowName = InternalSettings
                .getExplicitVal("window.title");
        if (hasValue(currentWindowName))
            return currentWindowName;

        String embeddedDashboardName = license
                .getValue(LicenseConstants.DATASET_NAME_PATH);
        if (hasValue(embeddedDashboardName))
            return embeddedDashboardName;

        String issuedToPersonName = license
                .getValue(LicenseConstants.ISSUED_TO_NAME_PATH);
        if (hasValue(issuedToPersonName))
            return issuedToPersonName;

        return null;
    }

    /**
     * Null, empty or whitespace-only text all count as absent.
     */
    private static boolean hasValue(String s) {
        return (s != null && s.trim().length() > 0);
    }

    public static final String FILTER_CURRENT = "current";
    public static final String FILTER_NEEDS_ACTIVATION = "needsActivation";



    /**
     * Removes in place; a null or empty filter list, or only unrecognized filter names, leaves the
     * collection unchanged, and with both filters a license is removed if either test fails.
     */
    public static void filterLicenses(Collection<License> licenses,
            String... filters) {
        if (filters == null || filters.length == 0)
            return;

        boolean onlyCurrent = false;
        boolean onlyNeedsActivation = false;
        for (String f : filters) {
            if (FILTER_CURRENT.equals(f))
                onlyCurrent = true;
            else if (FILTER_NEEDS_ACTIVATION.equals(f))
                onlyNeedsActivation = true;
        }

        Date now = new Date();
        Date reactivationDate = LicenseServerUtils.getReactivationDate();

        for (Iterator i = licenses.iterator(); i.hasNext();) {
            License l = (License) i.next();
            boolean shouldFilter = false;

            if (onlyCurrent) {
                LicenseStatus s = evaluateLicense(l, null, now);
                // Passing no key type means only the dates decide; null means the license is not
                // yet effective.
                if (s == null || !s.isCurrent())
                    shouldFilter = true;
            }

            if (onlyNeedsActivation) {
                // A license with no activation date is kept; one activated after the reactivation
                // date is removed.
                Date d = LicenseManager.getInstance().getActivationDate(l);
                if (d != null && d.after(reactivationDate))
                    shouldFilter = true;
            }

            if (shouldFilter)
                i.remove();
        }
    }


}
