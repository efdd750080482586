// Stand-in for the host dashboard: the example host. It loads a dataset folder, serves on
// 127.0.0.1 what the add-on's registration file names, and can open one chart in a window.
package net.sourceforge.processdash;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.processdash.data.SimpleData;
import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.ev.EVDependencyCalculator;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.ui.EVReportSettings;
import net.sourceforge.processdash.ev.ui.EVTaskDataWriter;
import net.sourceforge.processdash.ev.ui.chart.AbstractEVChart;
import net.sourceforge.processdash.hier.DashHierarchy;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.net.http.TinyCGIException;
import net.sourceforge.processdash.ui.Browser;
import net.sourceforge.processdash.ui.snippet.ConfigurableSnippetWidget;
import net.sourceforge.processdash.ui.web.TinyCGIBase;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Usage: {@code ExampleHost DATASET_DIR PORT [--window CHART_ID TASK_LIST]}. It serves {@code /}
 * (an index), {@code /<prefix>//<web script URI>}, {@code /<prefix>//extras/<file>},
 * {@code /<task list>//chart/<chart id>} and {@code /<task list>//view/<view id>}; every request
 * under {@code /licenseServer/} is refused with 403.
 */
public class ExampleHost implements DashboardContext {

    private final DataRepository data = new DataRepository();

    private final DashHierarchy hierarchy;

    private final Object objectCache = new Object();

    /** The registered parts by kind ("webScript", "chart", "evReportView"), then URI or id. */
    private final Map<String, Map<String, Element>> registry = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && (args.length != 5 || !"--window".equals(args[2]))) {
            System.err.println("Usage: ExampleHost DATASET_DIR PORT "
                    + "[--window CHART_ID TASK_LIST]");
            System.exit(2);
        }
        File dir = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        // Before any add-on class loads: LicenseServerUtils reads its URL once, at class load.
        InternalSettings.initialize(new File(dir, "settings.ini").getPath());
        InternalSettings.set("extras.licenseServer.baseUrl",
            "http://127.0.0.1:" + port + LICENSE_SERVER_PATH);
        Browser.setPort(port);

        ExampleHost host = new ExampleHost(dir);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            try {
                host.handle(x);
            } catch (Throwable t) {
                t.printStackTrace();
                send(x, 500, "text/plain", t.toString());
            } finally {
                x.close();
            }
        });
        server.start();
        System.out.println("Serving " + Browser.mapURL("/"));
        if (args.length == 5)
            SwingUtilities.invokeLater(() -> host.openWindow(args[3], args[4]));
    }

    public ExampleHost(File dir) throws Exception {
        hierarchy = DashHierarchy.load(new File(dir, "hierarchy.xml"));
        File[] lists = new File(dir, "tasklists").listFiles((d, n) -> n.endsWith(".xml"));
        Arrays.sort(lists);
        for (File f : lists)
            EVTaskList.loadFile(f, data);

        for (Element e : XMLUtils.getChildElements(XMLUtils.parse(
            getClass().getResourceAsStream(REGISTRATION_FILE)).getDocumentElement()))
            registry.computeIfAbsent(e.getTagName(), t -> new LinkedHashMap<>()).put(
                e.hasAttribute("uri") ? e.getAttribute("uri") : e.getAttribute("id"), e);
    }

    public DataRepository getData() {
        return data;
    }

    public DashHierarchy getHierarchy() {
        return hierarchy;
    }

    private void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        int sep = path.indexOf("//");
        String prefix = (sep < 0 ? "" : path.substring(0, sep));
        String uri = (sep < 0 ? path : path.substring(sep + 1));
        String id = uri.substring(uri.lastIndexOf('/') + 1);
        String kind = (uri.startsWith("/chart/") ? "chart" : "evReportView");
        Element script = registry("webScript").get(uri);
        try {
            if (path.equals("/"))
                send(x, 200, "text/html", index());
            else if (path.startsWith(LICENSE_SERVER_PATH))
                send(x, 403, "text/plain", "Forbidden");
            else if (script != null)
                runScript(x, (TinyCGIBase) create(script), path, query);
            else if (uri.matches("/(chart|view)/[^/]+") && registry(kind).containsKey(id))
                send(x, 200, "text/html", reportPage(prefix, registry(kind).get(id), query));
            else if (uri.startsWith("/extras/") && !uri.contains(".."))
                sendFile(x, prefix, uri);
            else
                throw new TinyCGIException(404, "Not found", path);
        } catch (TinyCGIException e) {
            send(x, e.getStatus(), "text/plain", e.getMessage());
        }
    }

    /** Runs a web script and turns its CGI-style headers into the HTTP response. */
    private void runScript(HttpExchange x, TinyCGIBase script, String path, String query)
            throws Exception {
        byte[] body = x.getRequestBody().readAllBytes();
        Map env = environment(null, null);
        env.put(TinyCGIBase.REQUEST_METHOD, x.getRequestMethod());
        env.put(TinyCGIBase.QUERY_STRING, query == null ? "" : query);
        env.put(TinyCGIBase.CONTENT_LENGTH, Integer.toString(body.length));
        env.put(TinyCGIBase.CONTENT_TYPE, x.getRequestHeaders().getFirst("Content-Type"));
        env.put(TinyCGIBase.SCRIPT_NAME, path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        script.service(new ByteArrayInputStream(body), out, env);

        byte[] result = out.toByteArray();
        String text = new String(result, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n"), status = 200;
        for (String line : text.substring(0, Math.max(end, 0)).split("\r\n")) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon + 1), value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Status:"))
                status = Integer.parseInt(value.split(" ")[0]);
            else if (colon > 0)
                x.getResponseHeaders().add(name.substring(0, colon), value);
            if (name.equalsIgnoreCase("Location:") && status == 200)
                status = 302;
        }
        send(x, status, null, Arrays.copyOfRange(result, end < 0 ? 0 : end + 4, result.length));
    }

    /** Serves a file of the add-on's class path, filling in the echo directives of .shtm pages. */
    private void sendFile(HttpExchange x, String prefix, String uri) throws IOException {
        InputStream in = getClass().getResourceAsStream(uri);
        if (in == null)
            throw new TinyCGIException(404, "Not found", uri);
        byte[] content = in.readAllBytes();
        in.close();
        String ext = uri.substring(uri.lastIndexOf('.') + 1);
        if (ext.equals("shtm")) {
            Matcher m = ECHO.matcher(new String(content, StandardCharsets.UTF_8));
            StringBuffer page = new StringBuffer();
            while (m.find()) {
                SimpleData value = data.getSubcontext(prefix).getSimpleValue(m.group(1));
                m.appendReplacement(page, Matcher.quoteReplacement(
                    value == null ? "" : HTMLUtils.escapeEntities(value.format())));
            }
            content = m.appendTail(page).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(x, 200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), content);
    }

    /** A chart (writeChartAsHtml) or an EV report view (getHeaderItems, write) of a task list. */
    private String reportPage(String prefix, Element registered, String query) throws Exception {
        EVTaskList taskList = openTaskList(prefix);
        Object part = create(registered);
        Map params = parseQuery(query);
        StringWriter body = new StringWriter();
        String title = registered.getAttribute("id"), headerItems = "";
        if (part instanceof AbstractEVChart) {
            ((AbstractEVChart) part).writeChartAsHtml(body, environment(taskList, registered),
                params);
        } else {
            EVTaskDataWriter view = (EVTaskDataWriter) part;
            EVReportSettings settings = new EVReportSettings(data, params, prefix);
            view.write(body, taskList, settings.getEffectiveFilter(taskList), settings, "");
            title = view.getDisplayName();
            headerItems = view.getHeaderItems();
        }
        return pageStart(title + " - " + taskList.getDisplayName(), headerItems) + body
                + "</body></html>\n";
    }

    private static String pageStart(String title, String headerItems) {
        String t = HTMLUtils.escapeEntities(title);
        return "<html><head><title>" + t + "</title>\n" + headerItems + "</head><body>\n<h1>"
                + t + "</h1>\n";
    }

    /** Links to the registered pages: the license scripts at the root, the rest under each list. */
    private String index() throws Exception {
        StringBuilder page = new StringBuilder(
            pageStart(Settings.getVal("window.title", "Example host"), ""));
        links(page, "", "", "webScript", true);
        for (String name : data.getTaskListNames()) {
            page.append("<h2>").append(HTMLUtils.escapeEntities(name)).append("</h2>\n");
            String prefix = new URI(null, null, "/" + name, null).toASCIIString() + "/";
            links(page, prefix, "", "webScript", false);
            links(page, prefix, "/chart/", "chart", false);
            links(page, prefix, "/view/", "evReportView", false);
        }
        return page + "</body></html>\n";
    }

    private void links(StringBuilder page, String prefix, String dir, String kind,
            boolean license) {
        page.append("<ul>\n");
        for (String id : registry(kind).keySet())
            if (id.startsWith("/extras/license/") == license)
                page.append("<li><a href=\"").append(HTMLUtils.escapeEntities(prefix + dir + id))
                        .append("\">").append(dir + id).append("</a></li>\n");
        page.append("</ul>\n");
    }

    /** Opens the chart's widget in a window, with a Configure button where it has settings. */
    private void openWindow(String chartId, String taskListName) {
        try {
            EVTaskList taskList = openTaskList("/" + taskListName);
            Element registered = registry("chart").get(chartId);
            AbstractEVChart chart = (AbstractEVChart) create(registered);
            JFrame frame = new JFrame(chartId + " - " + taskList.getDisplayName());
            frame.add(chart.getWidgetComponent(environment(taskList, registered),
                new HashMap()));
            if (chart instanceof ConfigurableSnippetWidget) {
                ConfigurableSnippetWidget widget = (ConfigurableSnippetWidget) chart;
                JButton configure = new JButton("Configure");
                configure.addActionListener(e -> configure(frame, widget));
                frame.add(configure, BorderLayout.SOUTH);
            }
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);
            frame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** OK prints the new settings; Cancel restores the earlier ones. */
    private static void configure(JFrame frame, ConfigurableSnippetWidget widget) {
        Map before = new HashMap(widget.getConfigurationParameters());
        int choice = JOptionPane.showConfirmDialog(frame, widget.getWidgetConfigurationPane(),
            "Configure", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice == JOptionPane.OK_OPTION)
            System.out.println(widget.getConfigurationParameters());
        else
            widget.setConfigurationParameters(before);
    }

    /** The task list the prefix names, recalculated with its dependencies. */
    private EVTaskList openTaskList(String prefix) throws TinyCGIException {
        EVTaskList taskList = EVTaskList.openExisting(prefix.substring(Math.min(1,
            prefix.length())), data, hierarchy, objectCache, false);
        if (taskList == null)
            throw new TinyCGIException(404, "No such task list: " + prefix);
        taskList.setDependencyCalculator(new EVDependencyCalculator(data, hierarchy, objectCache));
        taskList.recalc();
        return taskList;
    }

    /** The environment of a web script, or of a chart (with its task list and bundle). */
    private Map environment(EVTaskList taskList, Element chart) {
        Map env = new HashMap();
        env.put(TinyCGIBase.DATA_REPOSITORY, data);
        env.put(TinyCGIBase.PSP_PROPERTIES, hierarchy);
        env.put(TinyCGIBase.OBJECT_CACHE, objectCache);
        env.put(TinyCGIBase.DASHBOARD_CONTEXT, this);
        if (taskList != null)
            env.put("evTaskList", taskList);
        if (chart != null && chart.hasAttribute("resources"))
            env.put(AbstractEVChart.RESOURCES,
                Resources.getDashBundle(chart.getAttribute("resources")));
        return env;
    }

    private Map<String, Element> registry(String kind) {
        return registry.getOrDefault(kind, Map.of());
    }

    /** A new instance of the registered part's class. */
    private static Object create(Element registered) throws Exception {
        return Class.forName(registered.getAttribute("class")).getDeclaredConstructor()
                .newInstance();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] nv = pair.split("=", 2);
            if (!pair.isEmpty())
                result.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length < 2 ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange x, int status, String type, Object body)
            throws IOException {
        byte[] bytes = (body instanceof byte[] ? (byte[]) body
                : body.toString().getBytes(StandardCharsets.UTF_8));
        if (type != null)
            x.getResponseHeaders().set("Content-Type",
                type + (type.startsWith("text/") ? "; charset=UTF-8" : ""));
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static final String REGISTRATION_FILE = "/extras.xml";

    private static final String LICENSE_SERVER_PATH = "/licenseServer/";

    private static final Pattern ECHO = Pattern.compile("<!--#echo var=\"([^\"]*)\" -->");

    private static final Map<String, String> CONTENT_TYPES = Map.of("shtm", "text/html",
        "html", "text/html", "css", "text/css", "js", "text/javascript", "png", "image/png",
        "gif", "image/gif", "xml", "text/xml");

}
