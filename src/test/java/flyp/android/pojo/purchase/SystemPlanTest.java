/*
 * Builds a SystemPlan from JSON, carries it as an extra in an Intent and reads it back. It then
 * checks the plan's own getters and the ones it exposes as a SystemPlanItem.
 */
package flyp.android.pojo.purchase;

import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SystemPlanTest {

    @Test
    public void travelsInAnIntentAndReadsAsItem() {
        SystemPlan plan = new Gson().fromJson("{\"systemPlanId\":\"us\",\"label\":\"United States\",\"amount\":\"9.99\","
                + "\"duration\":\"30\",\"kycRequired\":true,\"numberSelection\":true,\"available\":true}", SystemPlan.class);
        // This putExtra overload takes a Parcelable, so SystemPlan must implement it.
        Intent intent = new Intent().putExtra("SystemPlan", plan);

        SystemPlan read = intent.getParcelableExtra("SystemPlan");

        assertEquals("us", read.getSystemPlanId());
        assertEquals("9.99", read.getAmount());
        assertTrue(read.isAvailable());
        // Plain assignment: SystemPlan is a SystemPlanItem, so the item view needs no conversion.
        SystemPlanItem item = read;
        assertEquals("United States", item.getLabel());
        assertTrue(item.isKycRequired() && item.getNumberSelection());
    }
}
