package flyp.android.activities;

import static flyp.android.Driver.nextScreen;
import static flyp.android.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import flyp.android.R;
import flyp.android.config.PurchaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screens of the other flavours, run against the stand-ins: the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSetupActivityTest {

    @Test
    public void subscriptionsShowTheBackendPricesAndTheStoreLeavesThemUnpaid() throws Exception {
        PlanScreens.signIn();
        PurchaseSetupActivity setup = Robolectric.buildActivity(PurchaseSetupActivity.class).setup().get();
        Button monthly = setup.findViewById(R.id.purchase_monthly);
        waitFor(monthly::isEnabled);
        assertEquals("Monthly $4.99", monthly.getText().toString());
        monthly.performClick();
        Intent choose = nextScreen();
        assertEquals(NumberSelectorActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(PurchaseType.NEW_NUMBER, choose.getSerializableExtra("purchase_type"));

        Intent buy = new Intent().putExtra("SKU", "solo_monthly").putExtra("NUMBER", "+12125550199")
                .putExtra("purchase_type", PurchaseType.NEW_NUMBER);
        PurchasePassportActivity passport = Robolectric.buildActivity(PurchasePassportActivity.class, buy).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passport).getResultCode());
        assertFalse(passport.isFinishing());
    }
}
