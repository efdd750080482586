package com.velviza.license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.tool.bridge.client.DirectoryPreferences;
import net.sourceforge.processdash.util.FileUtils;
import net.sourceforge.processdash.util.RobustFileWriter;
import net.sourceforge.processdash.util.RuntimeUtils;

/**
 * Serves as a clearinghouse for the licenses found in the installation
 * directory, the data directory and the per-person directory.
 */
public final class LicenseManager {

    /**
     * Saved files are named lic0001.dat, lic0002.dat and so on. Scans match this prefix and suffix
     * ignoring case.
     */
    private static final String LICENSE_FILE_PREFIX = "lic";

    private static final String LICENSE_FILE_SUFFIX = ".dat";

    private static final String APP_LICENSE_DIR = "licenseData";

    private static final Logger log = Logger.getLogger(LicenseManager.class
            .getName());

    /**
     * Created eagerly. The constructor only sets flags and collections, so no directory is read
     * until the first public call.
     */
    private static LicenseManager INSTANCE = new LicenseManager();

    /**
     * The licenses we consider to be valid
     */
    private Set<License> validLicenses = new LinkedHashSet<>();

    /**
     * Any invalid licenses we encountered
     */
    private Set<License> invalidLicenses = new HashSet<>();

    /** Whether we still need to scan for licenses in the installation dir */
    private volatile boolean needsInstDirInit;

    /** Whether we still need to scan for licenses in the data dir */
    private volatile boolean needsDataDirInit;

    /** Whether we still need to scan for licenses in the per-person dir */
    private volatile boolean needsAppDirInit;

    /** The data directory we will scan for licenses */
    private File dataDirectory;

    /** The per-person directory we will scan for licenses */
    private File appDirectory;

    /**
     * Both are synchronized wrappers, and firePendingEvents also locks them directly while
     * copying.
     */
    private Set<LicenseListener> listeners;

    private List<LicenseEvent> pendingEvents;

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    private LicenseManager() {
        // Each flag stays true until its scan completes, so a failed scan is retried on the next
        // public call.
        needsAppDirInit = needsDataDirInit = needsInstDirInit = true;
        listeners = Collections.synchronizedSet(new HashSet<LicenseListener>());
        pendingEvents = Collections
                .synchronizedList(new ArrayList<LicenseEvent>());
    }

    /**
     * Returns a copy, in the order licenses were first recorded, so callers can iterate without
     * holding the manager's lock.
     */
    public Set<License> getValidLicenses() {
        ensureInit();
        synchronized (this) {
            return new LinkedHashSet<>(validLicenses);
        }
    }

    public Set<License> getInvalidLicenses() {
        ensureInit();
        synchronized (this) {
            return new HashSet<>(invalidLicenses);
        }
    }

    /**
     * Valid licenses are recorded and their events queued before the file is written. If saving
     * fails, they stay recorded for this session and their events stay pending until the next
     * fire.
     */
    public void installLicenses(String xml) throws LicenseException {
        ensureInit();

        // scan the xml to extract the licenses.  If none of them are
        // valid, throw an exception and return without saving anything.
        List<License> licenses = scanXmlForLicenses(xml);
        // One valid license is enough: the whole XML, including any invalid licenses, is then
        // saved. Invalid ones land in invalidLicenses either way.
        int validLicenses = recordLicenses(licenses);
        if (validLicenses == 0)
            throw new InvalidLicenseException(licenses);

        try {
            // write the data to the appropriate license file.
            saveLicenseFile(xml);
        } catch (IOException e) {
            throw new CannotSaveLicenseException();
        }
        firePendingEvents();
    }

    public void addLicenseListener(LicenseListener l) {
        listeners.add(l);
    }

    public void removeLicenseListener(LicenseListener l) {
        listeners.remove(l);
    }


    /**
     * The flags are read here without a lock and rechecked inside each synchronized scan, so a
     * directory already scanned by another thread is not scanned again. Events fire only if this
     * call completed a scan.
     */
    private void ensureInit() {
        boolean ranScan = false;
        if (needsInstDirInit && scanInstallationDirectory())
            ranScan = true;
        if (needsDataDirInit && scanDataDirectory())
            ranScan = true;
        if (needsAppDirInit && scanAppDirectory())
            ranScan = true;

        if (ranScan)
            firePendingEvents();
    }

    /**
     * Scans the installation directory for license files. If the installation
     * directory cannot be determined, returns false.
     * 
     * @return true if the scan completed, false if it aborted due to a lack of
     *         necessary resources.
     */
    private synchronized boolean scanInstallationDirectory() {
        if (!needsInstDirInit)
            return false;

        // The installation directory is the one holding the file DashController was loaded from.
        // When that is not a plain file, such as a class directory, the scan is skipped and
        // retried later.
        File classFile = RuntimeUtils.getClasspathFile(DashController.class);
        if (classFile == null || !classFile.isFile())
            return false;

        File installationDir = classFile.getParentFile();
        if (scanDirectoryForInstalledLicenses(installationDir) == false)
            return false;

        needsInstDirInit = false;
        return true;
    }

    /**
     * Scans the data directory for license files. If the settings file name is
     * not available, returns false.
     * 
     * @return true if the scan completed, false if it aborted due to a lack of
     *         necessary resources.
     */
    private synchronized boolean scanDataDirectory() {
        if (!needsDataDirInit)
            return false;

        String settingsFileName = DashController.getSettingsFileName();
        if (settingsFileName == null || settingsFileName.length() == 0)
            return false;

        File settingsFile = new File(settingsFileName);
        // Assigned before scanning, so licenses can still be saved here even when the scan below
        // finds no files and returns false.
        dataDirectory = settingsFile.getParentFile();
        if (scanDirectoryForInstalledLicenses(dataDirectory) == false)
            return false;

        needsDataDirInit = false;
        return true;
    }

    /**
     * Scans the per-person data directory for license files. This should not
     * fail.
     * 
     * @return true if the scan completed, false if it aborted due to a lack of
     *         necessary resources.
     */
    private synchronized boolean scanAppDirectory() {
        if (!needsAppDirInit)
            return false;

        File appBaseDirectory = DirectoryPreferences.getApplicationDirectory();
        // This directory may not exist yet; getSaveDirectory creates it on first save. The scan
        // result is ignored, so this flag is cleared after a single attempt.
        appDirectory = new File(appBaseDirectory, APP_LICENSE_DIR);
        scanDirectoryForInstalledLicenses(appDirectory);

        needsAppDirInit = false;
        return true;
    }

    private synchronized boolean scanDirectoryForInstalledLicenses(File dir) {
        if (dir == null)
            return false;

        // list() yields null when the path is not a readable directory. A missing or empty
        // directory counts as a failed scan, so its flag stays set.
        String[] filenames = dir.list();
        if (filenames == null || filenames.length == 0)
            return false;

        for (String name : filenames) {
            String lName = name.toLowerCase();
            if (lName.startsWith(LICENSE_FILE_PREFIX)
                    && lName.endsWith(LICENSE_FILE_SUFFIX)) {
                File f = new File(dir, name);
                try {
                    // A bad file is logged and skipped. A file's licenses are recorded only after
                    // all its fragments parse, so one malformed fragment discards the whole file.
                    scanFileForLicenses(f);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not read license data from "
                            + "file '" + f + "' - skipping", e);
                }
            }
        }
        return true;
    }

    private void scanFileForLicenses(File f) throws IOException,
            MalformedLicenseException {
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        byte[] xmlData = FileUtils.slurpContents(in, true);
        String xml = new String(xmlData, LicenseConstants.ENCODING);
        List<License> licenses = scanXmlForLicenses(xml);
        recordLicenses(licenses);
    }

    private static List<License> scanXmlForLicenses(String xml)
            throws MalformedLicenseException {
        List<String> fragments = LicenseXmlUtils
                .scanXmlForLicenseFragments(xml);
        List<License> result = new ArrayList<>();

        for (String fragment : fragments) {
            License l = new License(fragment);
            result.add(l);
        }

        return result;
    }

    /**
     * @return the number of valid licenses in the list
     */
    private synchronized int recordLicenses(List<License> newLicenses) {
        int validCount = 0;
        for (License l : newLicenses) {
            if (l.isValid()) {
                validLicenses.add(l);
                // An event is queued for every valid license passed in, even when the set already
                // held an equal one.
                pendingEvents.add(new LicenseEvent(l));
                validCount++;
            } else {
                invalidLicenses.add(l);
            }
        }
        return validCount;

    }

    private synchronized void saveLicenseFile(String xml) throws IOException {
        File saveDirectory = getSaveDirectory(xml);
        File dest = getUnusedLicenseFile(saveDirectory);

        RobustFileWriter out = new RobustFileWriter(dest,
                LicenseConstants.ENCODING);
        out.write(xml);
        out.close();
    }

    private File getSaveDirectory(String xml) throws IOException {
        // Any "<forPerson" text anywhere in the XML sends the whole file to the per-person
        // directory.
        if (xml.indexOf("<" + LicenseConstants.FOR_PERSON_TAG) != -1) {
            if (appDirectory == null)
                throw new FileNotFoundException("Unknown app directory");
            if (!appDirectory.isDirectory() && !appDirectory.mkdirs())
                throw new FileNotFoundException(
                        "Could not create app directory");

            return appDirectory;

        } else {
            // Unlike the per-person directory, the data directory is never created here.
            if (dataDirectory == null || !dataDirectory.isDirectory())
                throw new FileNotFoundException("Unknown data directory");
            return dataDirectory;
        }
    }

    /**
     * Returns the first free name counting from 1, such as lic0001.dat and then lic0002.dat. A gap
     * left by a deleted file is reused, and past 9999 names grow to lic10000.dat.
     */
    private File getUnusedLicenseFile(File saveDirectory) {
        int i = 0;
        NumberFormat fmt = NumberFormat.getIntegerInstance();
        fmt.setMinimumIntegerDigits(4);
        fmt.setGroupingUsed(false);
        File f;
        do {
            i++;
            String num = fmt.format(i);
            String filename = LICENSE_FILE_PREFIX + num + LICENSE_FILE_SUFFIX;
            f = new File(saveDirectory, filename);
        } while (f.exists());
        return f;
    }

    /**
     * Pending events are cleared before listeners are checked, so events raised while no listener
     * is registered are dropped. Listeners run with no lock held, so they can call back into this
     * manager.
     */
    private void firePendingEvents() {
        List<LicenseEvent> eventsToFire;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty())
                return;
            eventsToFire = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }

        ArrayList<LicenseListener> listenersToNotify;
        synchronized (listeners) {
            if (listeners.isEmpty())
                return;
            listenersToNotify = new ArrayList<>(listeners);
        }

        for (LicenseListener l : listenersToNotify) {
            for (LicenseEvent e : eventsToFire) {
                l.licenseAdded(e);
            }
        }
    }


    /**
     * Null when never activated or when the stored value is not a number of milliseconds.
     */
    public Date getActivationDate(License l) {
        String setting = getLicenseActivationDateSetting(l);
        String value = Settings.getVal(setting);
        try {
            if (value == null)
                return null;
            else
                return new Date(Long.parseLong(value));
        } catch (Exception e) {
            return null;
        }
    }

    public void markActivated(License l, boolean activated) {
        markActivated(l.getUniqueID(), activated);

    }

    /**
     * Stores the current time in milliseconds, or null when deactivating.
     */
    public void markActivated(String uniqueID, boolean activated) {
        String setting = getLicenseActivationDateSetting(uniqueID);
        String value = null;
        if (activated)
            value = Long.toString(System.currentTimeMillis());

        InternalSettings.set(setting, value);
    }

    private String getLicenseActivationDateSetting(License l) {
        return getLicenseActivationDateSetting(l.getUniqueID());
    }

    private String getLicenseActivationDateSetting(String uniqueID) {
        // For example, ID X1 gives extras.licenseActivationDate.X1.
        return "extras.licenseActivationDate." + uniqueID;
    }



}
