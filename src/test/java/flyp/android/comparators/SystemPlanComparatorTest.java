/*
 * Checks that SystemPlanComparator orders plans by label without regard to case, using plans Gson
 * parses from labels alone.
 */
package flyp.android.comparators;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flyp.android.pojo.purchase.SystemPlan;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SystemPlanComparatorTest {

    @Test
    public void sortsByLabelIgnoringCase() {
        List<SystemPlan> plans = new Gson().fromJson(
                "[{\"label\":\"United States\"},{\"label\":\"canada\"},{\"label\":\"Mexico\"}]",
                new TypeToken<List<SystemPlan>>() {}.getType());

        Collections.sort(plans, new SystemPlanComparator());

        // Ignoring case puts lowercase canada first; a plain String compareTo would place it last,
        // after the capital M and U.
        assertEquals("canada", plans.get(0).getLabel());
        assertEquals("Mexico", plans.get(1).getLabel());
        assertEquals("United States", plans.get(2).getLabel());
    }
}
