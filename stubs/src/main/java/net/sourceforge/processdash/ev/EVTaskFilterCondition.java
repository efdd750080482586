// Stand-in for the host dashboard: one condition a leaf task filter checks.
package net.sourceforge.processdash.ev;

public interface EVTaskFilterCondition {

    boolean matches(EVTask task);

}
