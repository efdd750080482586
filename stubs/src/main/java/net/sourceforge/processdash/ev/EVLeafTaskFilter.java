// Stand-in for the host dashboard: passes leaf tasks meeting every one of its conditions.
package net.sourceforge.processdash.ev;

public class EVLeafTaskFilter implements EVTaskFilter {

    public static final EVTaskFilterCondition COMPLETED = t -> t
            .getDateCompleted() != null;

    /** Started (actual time or an actual start date) and not completed. */
    public static final EVTaskFilterCondition IN_PROGRESS = t -> t
            .getDateCompleted() == null
            && (t.getActualTime() > 0 || t.getActualStartDate() != null);

    public static final EVTaskFilterCondition HAS_PLAN_TIME = t -> t
            .getPlanTime() > 0;

    public static final EVTaskFilterCondition HAS_ACTUAL_TIME = t -> t
            .getActualTime() > 0;

    private EVTaskFilterCondition[] conditions;

    public EVLeafTaskFilter(EVTaskFilterCondition[] conditions) {
        this.conditions = conditions;
    }

    public boolean include(EVTask task) {
        if (task.getNumChildren() > 0)
            return false;
        for (EVTaskFilterCondition c : conditions)
            if (!c.matches(task))
                return false;
        return true;
    }

}
