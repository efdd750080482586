// Stand-in for the host dashboard: a personal task list (kind "data"), which needs no license.
package net.sourceforge.processdash.ev;

import org.w3c.dom.Element;

public class EVTaskListData extends EVTaskList {

    EVTaskListData(Element xml) {
        super(xml);
    }

}
