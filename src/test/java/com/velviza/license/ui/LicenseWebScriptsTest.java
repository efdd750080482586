/*
 * Runs the license web scripts in-process, with no HTTP server. Each test first calls openDataset,
 * which makes a fresh folder, loads settings.ini through LicenseTestData and reads hierarchy.xml
 * into hier; loadTaskList may then add task lists to the test's DataRepository. run builds the
 * CGI-style environment map that TinyCGIBase.service reads, including that repository and
 * hierarchy, and returns everything the script wrote, headers included. postToWizard reduces a
 * wizard response to its redirect target so a test can follow the wizard from page to page, and
 * dataValue reads back values the scripts stored in the repository.
 */
package com.velviza.license.ui;

import static com.velviza.license.LicenseTestData.DATASET_ID;
import static com.velviza.license.LicenseTestData.SERVER_URL;
import static com.velviza.license.LicenseTestData.license;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.velviza.license.LicenseTestData;

import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.hier.DashHierarchy;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.web.TinyCGIBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseWebScriptsTest {

    /**
     * A per-test rule, so each test gets its own folder and dataset.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty repository.
     */
    private DataRepository data = new DataRepository();

    private DashHierarchy hier;

    private static final String TEAM = "<node name=\"Team A\" templateID=\"team/TeamRoot\"/>";

    private static final String PERSONAL = "<node name=\"Mine\" templateID=\"personal/Project\"/>";

    /** Opens a new dataset folder with these settings lines and hierarchy nodes. */
    private void openDataset(String settings, String nodes) throws IOException {
        dir = tmp.newFolder();
        LicenseTestData.openDataset(dir, settings);
        File hierFile = new File(dir, "hierarchy.xml");
        LicenseTestData.write(hierFile, "<hierarchy>" + nodes + "</hierarchy>");
        // run passes hier to the script, so openDataset must come before any run call.
        hier = DashHierarchy.load(hierFile);
    }

    private void loadTaskList(String name, String xml) throws IOException {
        File f = new File(dir, name + ".xml");
        LicenseTestData.write(f, xml);
        EVTaskList.loadFile(f, data);
    }

    /** Runs one request through the script and returns all it wrote. */
    private String run(TinyCGIBase script, String method, String query, String body)
            throws IOException {
        // CONTENT_LENGTH counts UTF-8 bytes, not characters.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> env = new HashMap<>();
        env.put(TinyCGIBase.REQUEST_METHOD, method);
        env.put(TinyCGIBase.QUERY_STRING, query);
        env.put(TinyCGIBase.CONTENT_LENGTH, Integer.toString(bytes.length));
        env.put(TinyCGIBase.CONTENT_TYPE, "application/x-www-form-urlencoded");
        env.put(TinyCGIBase.SCRIPT_NAME, "/extras/license/script");
        env.put(TinyCGIBase.DATA_REPOSITORY, data);
        env.put(TinyCGIBase.PSP_PROPERTIES, hier);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        script.service(new ByteArrayInputStream(bytes), out, env);
        return out.toString("UTF-8");
    }

    /** Posts the form body to the wizard and returns where it redirects, less its rl token. */
    private String postToWizard(String body) throws IOException {
        String response = run(new InstallLicenseWizard(), "POST", "", body);
        assertTrue(response, response.startsWith("Location: "));
        // Drops the 10 characters of "Location: ", then a trailing ?rl= or &rl= token together
        // with the blank line that ends the headers: "Location:
        // datasetName.shtm?missing&rl=42\r\n\r\n" becomes "datasetName.shtm?missing". A target
        // with no rl token keeps its line ending.
        return response.substring(10).replaceFirst("[?&]rl=\\d+\r\n\r\n$", "");
    }

    private String dataValue(String name) {
        // A name such as license//Server_Home is read at /license//Server_Home.
        return data.getSimpleValue("/" + name).format();
    }

    @Test
    public void aboutPageShowsNoValidLicense() throws Exception {
        openDataset("", TEAM);
        String page = run(new ShowInstalledLicenses(), "GET", "", "");
        Resources res = Resources.getDashBundle("Extras.License");
        // The expected text comes from the Extras.License bundle, so the checks follow whatever
        // wording that bundle holds.
        assertTrue(page, page.contains("<h1>" + res.getHTML("About.About_Dialog_Tab_Name")));
        assertTrue(page, page.contains(res.getHTML("About.Keys_Installed.None")));
        assertTrue(page, page.contains("<a href=\"/extras/license/install\">"));
    }

    @Test
    public void wizardWalksToOfflineError() throws Exception {
        openDataset("", TEAM);
        String welcome = run(new InstallLicenseWizard(), "GET", "", "");
        // A plain GET redirects to the welcome page and, as the next checks show, stores the
        // server URL from the settings into the data repository.
        assertTrue(welcome, welcome.startsWith("Location: welcome.shtm?rl="));
        assertEquals(SERVER_URL, dataValue("license//Server_Home"));
        assertTrue(dataValue("license//Server_Ping_Img").startsWith(SERVER_URL));

        // An empty post stays on the name page, and "+" decodes to a blank name, giving ?missing.
        // A real name moves on and becomes the window.title setting. The online answer then picks
        // either the offline error page or a redirect to the license server carrying this
        // dataset's ID.
        assertEquals("datasetName.shtm", postToWizard(""));
        assertEquals("datasetName.shtm?missing", postToWizard("datasetName=+"));
        assertEquals("checkOnline.shtm", postToWizard("datasetName=Team+A"));
        assertEquals("Team A", Settings.getVal("window.title"));
        assertEquals("errorOffline.shtm", postToWizard("online=false"));
        String server = postToWizard("online=true");
        assertTrue(server, server.startsWith(SERVER_URL + "licenseBootstrap?"));
        assertTrue(server, server.contains("TargetDashboardID=" + DATASET_ID));
    }

    @Test
    public void pingAnswersOnlyForThisDataset() throws Exception {
        openDataset("", TEAM);
        // The ping names ds-1, the loaded datasetID, and is answered with a redirect to an image;
        // any other ID makes service throw a 404.
        String ok = run(new InstallLicenseWizard(), "GET", "ping&TargetDashboardID=" + DATASET_ID, "");
        assertTrue(ok, ok.startsWith("Location: /extras/license/spacer.png?rl="));
        try {
            run(new InstallLicenseWizard(), "GET", "ping&TargetDashboardID=ds-2", "");
            fail();
        } catch (TinyCGIException e) {
            assertEquals(404, e.getStatus());
        }
    }

    @Test
    public void readOnlyDatasetCannotTakeKey() throws Exception {
        // readOnly=true turns the online step into the read-only error page instead of the server
        // redirect.
        openDataset("readOnly=true\nwindow.title=Team A\n", TEAM);
        assertEquals("errorReadOnly.shtm", postToWizard("online=true"));
    }

    @Test
    public void keyNeededOnlyForTeamProjectOrLicensableList() throws Exception {
        // With only a personal node, a data list and a rollup of it, the wizard needs no key;
        // Install=1 adds installing=true to that page.
        openDataset("", PERSONAL);
        loadTaskList("mine", "<taskList name=\"Mine\" kind=\"data\"><task name=\"A\" "
                + "planTime=\"60\"/><schedule start=\"2024-01-01\"/></taskList>");
        loadTaskList("roll", "<taskList name=\"Roll\" kind=\"rollup\">"
                + "<subList name=\"Mine\"/></taskList>");
        assertEquals("noKeyNeeded.shtm", postToWizard(""));
        assertEquals("noKeyNeeded.shtm?installing=true", postToWizard("Install=1"));

        // A list with no kind attribute and a rollup over it make the wizard ask for a dataset
        // name again.
        loadTaskList("team", "<taskList name=\"Team\"><task name=\"B\" planTime=\"60\"/>"
                + "<schedule start=\"2024-01-01\"/></taskList>");
        loadTaskList("roll2", "<taskList name=\"Roll 2\" kind=\"rollup\">"
                + "<subList name=\"Team\"/></taskList>");
        assertEquals("datasetName.shtm", postToWizard(""));
    }

    @Test
    public void installEndsInvalidOrMismatched() throws Exception {
        openDataset("window.title=Team A\n", TEAM);
        // An unsigned license for this dataset ends at the invalid page; one for ds-2 ends at the
        // mismatch page, and both dataset names are then read from the repository.
        assertEquals("errorInvalid.shtm",
            postToWizard(installBody(license(DATASET_ID, "Team A", "2099-12-31"))));
        assertEquals("errorMismatch.shtm",
            postToWizard(installBody(license("ds-2", "Other", "2099-12-31"))));
        assertEquals("Team A", dataValue("license//Current_Dataset_Name"));
        assertEquals("Other", dataValue("license//Mismatch_Dataset_Name"));
    }

    private static String installBody(String xml) {
        // Base64 comes first and URL-encoding second, because a raw '+' in the Base64 text would
        // decode to a space in the form body.
        String encoded = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        return "Install=Install&LicenseData=" + URLEncoder.encode(encoded, StandardCharsets.UTF_8);
    }

    @Test
    public void activationIsRecorded() throws Exception {
        openDataset("", TEAM);
        // This time and the one read after the call bracket the recorded activation time.
        long before = System.currentTimeMillis();
        String response = run(new ActivateLicenses(), "GET", "LicenseCode=X1", "");
        assertEquals("Location: /extras/license/spacer.png\r\n\r\n", response);
        // The activation is stored as a setting keyed by the LicenseCode value, holding epoch
        // milliseconds.
        long when = Long.parseLong(Settings.getVal("extras.licenseActivationDate.X1"));
        assertTrue(when >= before && when <= System.currentTimeMillis());
    }

}
