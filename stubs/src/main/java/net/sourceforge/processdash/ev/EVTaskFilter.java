// Stand-in for the host dashboard: a rule choosing the tasks a chart or report shows.
package net.sourceforge.processdash.ev;

/**
 * Filters are asked about leaf tasks; a report keeps a parent when it keeps one of its leaves.
 */
public interface EVTaskFilter {

    boolean include(EVTask task);

    /** A filter passing the tasks that both this one and {@code next} pass; null adds nothing. */
    default EVTaskFilter appendFilter(EVTaskFilter next) {
        if (next == null)
            return this;
        EVTaskFilter first = this;
        return t -> first.include(t) && next.include(t);
    }

}
