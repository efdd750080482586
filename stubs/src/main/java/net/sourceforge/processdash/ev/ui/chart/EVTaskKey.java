// Stand-in for the host dashboard: a chart key standing for one task.
package net.sourceforge.processdash.ev.ui.chart;

import net.sourceforge.processdash.ev.EVTask;

/**
 * Keys are told apart and ordered by their position, so two tasks of the same name stay two
 * keys; the key reads as the task's name.
 */
public class EVTaskKey implements Comparable<EVTaskKey> {

    private int pos;

    private EVTask task;

    public EVTaskKey(int pos, EVTask task) {
        this.pos = pos;
        this.task = task;
    }

    public EVTask getTask() {
        return task;
    }

    public int compareTo(EVTaskKey that) {
        return Integer.compare(this.pos, that.pos);
    }

    public boolean equals(Object obj) {
        return obj instanceof EVTaskKey && ((EVTaskKey) obj).pos == pos;
    }

    public int hashCode() {
        return pos;
    }

    public String toString() {
        return task.getName();
    }

}
