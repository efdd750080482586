/*
 * Supplies a trial license status when no real license applies. The trial end time is stored in
 * both dashboard settings and user preferences, each XORed with its own mask and written in base
 * 36; the earlier stored time wins, a missing pair starts a 30-day trial from now, and both stores
 * are rewritten when they disagree. The resulting status is built once and then reused.
 */
package com.velviza.license;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.tool.quicklauncher.CompressedInstanceLauncher;

class TrialPeriodManager {

    private static final Preferences prefs =
            Preferences.userNodeForPackage(TrialPeriodManager.class).node(
                    "TrialPeriodManager");

    private static LicenseStatus TRIAL_LICENSE = null;

    private static final long SETTINGS_MASK = 0x55555555555L;

    /**
     * Shifted by one bit, so the two stores hold different text for the same time.
     */
    private static final long PREFS_MASK = SETTINGS_MASK << 1;

    private static final String SETTING_NAME = "chartTrialDate";

    private static final long TRIAL_PERIOD = 1000L*60*60*24*30; // 30 days

    public static synchronized LicenseStatus getTrialLicense() {
        // Synchronized so concurrent first calls build and cache the trial status only once.
        if (TRIAL_LICENSE == null)
            TRIAL_LICENSE = buildTrialLicense();
        return TRIAL_LICENSE;
    }

    private static LicenseStatus buildTrialLicense() {
        Date endDate = getEndDate();
        if (endDate == null)
            return LicenseStatus.NONE_FOUND;

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            // The built license carries only an expiration date, which getBriefDescription shows
            // for the TRIAL status.
            String xml = ""
                    + "<pdashLicense version=\"1\">"
                    + "<expires>" + fmt.format(endDate) + "</expires>"
                    + "</pdashLicense>";
            License l = new License(xml);
            return new LicenseStatus(LicenseStatus.Status.TRIAL, l);
        } catch (MalformedLicenseException e) {
            return LicenseStatus.NONE_FOUND;
        }
    }

    private static Date getEndDate() {
        String prefName = getPrefsName();
        long setting = fromStr(Settings.getVal(SETTING_NAME),SETTINGS_MASK);
        long pref = fromStr(prefs.get(prefName, null), PREFS_MASK);

        // min treats -1 as missing: (-1, t) gives t, and two -1 values start a new trial.
        long ts = min(setting, pref);
        if (ts == -1)
            ts = System.currentTimeMillis() + TRIAL_PERIOD;

        // Writing back resets a store that was cleared or holds a later time to the earliest known
        // end.
        if (setting != ts || pref != ts) {
            InternalSettings.set(SETTING_NAME, toStr(ts, SETTINGS_MASK));
            prefs.put(prefName, toStr(ts, PREFS_MASK));
        }

        // A past end date yields null, so buildTrialLicense returns NONE_FOUND.
        if (ts < System.currentTimeMillis())
            return null;
        else
            return new Date(ts);
    }

    /**
     * Blank or unparsable text returns -1, the same as an absent value.
     */
    private static long fromStr(String s, long mask) {
        if (s == null || s.trim().length() <= 0)
            return -1;
        try {
            long val = Long.parseLong(s.trim(), 36);
            return val ^ mask;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String toStr(long num, long mask) {
        long val = num ^ mask;
        return Long.toString(val, 36);
    }

    private static long min(long a, long b) {
        if (a == -1)
            return b;
        if (b == -1)
            return a;
        return Math.min(a, b);
    }

    /**
     * Keys preferences by the hex hash of the lowercased settings file name, so each data set
     * tracks its own trial, while every compressed-data launch shares one key.
     */
    private static String getPrefsName() {
        if (CompressedInstanceLauncher.isRunningFromCompressedData())
            return "quickLaunch";

        String settingsFilename = DashController.getSettingsFileName();
        if (settingsFilename == null)
            settingsFilename = "pspdash.ini";

        settingsFilename = settingsFilename.toLowerCase();
        return Integer.toHexString(settingsFilename.hashCode());
    }

}
