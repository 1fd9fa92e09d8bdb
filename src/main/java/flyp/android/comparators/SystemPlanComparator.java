package flyp.android.comparators;

import flyp.android.pojo.purchase.SystemPlan;

import java.util.Comparator;

/**
 * Orders plans by label (their country), ignoring case.
 */
public class SystemPlanComparator implements Comparator<SystemPlan> {

    @Override
    public int compare(SystemPlan lhs, SystemPlan rhs) {
        return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
    }
}
