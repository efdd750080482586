// Stand-in for the host dashboard: base class of the web scripts served by the host.
package net.sourceforge.processdash.ui.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.DashboardContext;
import net.sourceforge.processdash.data.DataContext;
import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.hier.DashHierarchy;

/**
 * A web script. The server calls {@link #service} once a request with CGI-style {@code env}
 * entries (the constants below); the script writes headers, a blank line, then the body to
 * {@link #out}. Exceptions propagate to the server, which turns a {@link
 * net.sourceforge.processdash.net.http.TinyCGIException} into its HTTP status.
 */
public class TinyCGIBase {

    public static final String REQUEST_METHOD = "REQUEST_METHOD";

    public static final String QUERY_STRING = "QUERY_STRING";

    public static final String CONTENT_LENGTH = "CONTENT_LENGTH";

    public static final String CONTENT_TYPE = "CONTENT_TYPE";

    /** The request path without the query, such as {@code /Team Project//extras/gantt}. */
    public static final String SCRIPT_NAME = "SCRIPT_NAME";

    public static final String DATA_REPOSITORY = "DATA_REPOSITORY";

    public static final String PSP_PROPERTIES = "PSP_PROPERTIES";

    public static final String OBJECT_CACHE = "OBJECT_CACHE";

    public static final String DASHBOARD_CONTEXT = "DASHBOARD_CONTEXT";

    protected InputStream inStream;

    protected PrintWriter out;

    protected Map env;

    /**
     * Request parameters: each name maps to its (last) value, and {@code name_ALL} to a String[]
     * of all its values.
     */
    protected Map parameters = new HashMap();

    protected String charset = "UTF-8";

    private boolean formDataParsed;

    /**
     * Reads the query string into {@link #parameters}, runs {@link #doPost} for a POST and
     * {@link #doGet} otherwise, and flushes {@link #out}, which stays open for the caller.
     */
    public void service(InputStream in, OutputStream outStream, Map env) throws IOException {
        this.inStream = in;
        this.env = env;
        this.out = new PrintWriter(new OutputStreamWriter(outStream, charset));
        this.parameters = new HashMap();
        this.formDataParsed = false;
        try {
            parseInput((String) env.get(QUERY_STRING));
            if ("POST".equalsIgnoreCase((String) env.get(REQUEST_METHOD)))
                doPost();
            else
                doGet();
        } finally {
            out.flush();
        }
    }

    protected void doGet() throws IOException {
        writeHeader();
        writeContents();
    }

    protected void doPost() throws IOException {
        doGet();
    }

    /** Writes an HTML content type and the blank line that ends the headers. */
    protected void writeHeader() {
        out.print("Content-type: text/html; charset=" + charset + "\r\n\r\n");
    }

    protected void writeContents() throws IOException {}

    /** Adds the url-encoded POST body to {@link #parameters}; later calls do nothing. */
    protected void parseFormData() throws IOException {
        if (formDataParsed)
            return;
        formDataParsed = true;
        String length = (String) env.get(CONTENT_LENGTH);
        String type = (String) env.get(CONTENT_TYPE);
        if (length == null || inStream == null
                || (type != null && !type.startsWith(URLENCODED_TYPE)))
            return;
        byte[] body = inStream.readNBytes(Integer.parseInt(length.trim()));
        parseInput(new String(body, charset));
    }

    @SuppressWarnings("unchecked")
    private void parseInput(String query) throws IOException {
        if (query == null || query.length() == 0)
            return;
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), charset);
            String value = (eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            parameters.put(name, value);
            String[] all = (String[]) parameters.get(name + ALL_SUFFIX);
            String[] newAll = (all == null ? new String[1]
                    : java.util.Arrays.copyOf(all, all.length + 1));
            newAll[newAll.length - 1] = value;
            parameters.put(name + ALL_SUFFIX, newAll);
        }
    }

    protected String getParameter(String name) {
        return (String) parameters.get(name);
    }

    /** The part of SCRIPT_NAME before "//", or "" when it has none. */
    protected String getPrefix() {
        String script = (String) env.get(SCRIPT_NAME);
        int pos = (script == null ? -1 : script.indexOf("//"));
        return (pos == -1 ? "" : script.substring(0, pos));
    }

    protected DataRepository getDataRepository() {
        return (DataRepository) env.get(DATA_REPOSITORY);
    }

    /** The data names under this request's prefix. */
    protected DataContext getDataContext() {
        return getDataRepository().getSubcontext(getPrefix());
    }

    protected DashHierarchy getPSPProperties() {
        return (DashHierarchy) env.get(PSP_PROPERTIES);
    }

    protected Object getObjectCache() {
        return env.get(OBJECT_CACHE);
    }

    protected DashboardContext getDashboardContext() {
        return (DashboardContext) env.get(DASHBOARD_CONTEXT);
    }

    /** True when the request asks for an exported copy (the EXPORT parameter). */
    protected boolean isExporting() {
        return parameters.containsKey(EXPORT_PARAM);
    }

    private static final String URLENCODED_TYPE = "application/x-www-form-urlencoded";

    private static final String ALL_SUFFIX = "_ALL";

    private static final String EXPORT_PARAM = "EXPORT";
}
