// Stand-in for the host dashboard: stores a list of rows in a flat parameter map.
package net.sourceforge.processdash.net.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are numbered from 1. The map holds {@code enumName} = "1,2,...", and each value of row n
 * under {@code enumName + n + "_" + key}.
 */
public class SnippetDataEnumerator {

    @SuppressWarnings("unchecked")
    public static void storeEnumeratedValues(Map dest, String enumName, List<Map> rows) {
        StringBuilder ids = new StringBuilder();
        int n = 0;
        for (Map row : rows) {
            String prefix = enumName + (++n) + "_";
            ids.append(n == 1 ? "" : ",").append(n);
            for (Object e : row.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                dest.put(prefix + entry.getKey(), entry.getValue());
            }
        }
        dest.put(enumName, ids.toString());
    }

    /** The rows stored under the name, or null when there are none. */
    @SuppressWarnings("unchecked")
    public static Map[] getEnumeratedValues(Map params, String enumName) {
        Object ids = params.get(enumName);
        if (!(ids instanceof String) || ((String) ids).trim().length() == 0)
            return null;

        List<Map> result = new ArrayList<Map>();
        for (String id : ((String) ids).split(",")) {
            String prefix = enumName + id.trim() + "_";
            Map row = new HashMap();
            for (Object e : params.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                String key = String.valueOf(entry.getKey());
                if (key.startsWith(prefix))
                    row.put(key.substring(prefix.length()), entry.getValue());
            }
            result.add(row);
        }
        return result.toArray(new Map[result.size()]);
    }
}
