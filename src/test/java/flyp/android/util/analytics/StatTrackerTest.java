/*
 * Sets state through three ways of reaching a StatTracker (FlypApp.getStatTracker(), a new
 * instance and getInstance()), then logs a plan choice and reads the last event back from
 * FirebaseAnalytics.getLoggedEvents(). The event must carry the user id and subscription quantity
 * that were set through the other two routes. That only holds if all three share the state they
 * write.
 */
package flyp.android.util.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import flyp.android.FlypApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatTrackerTest {

    @Test
    public void everyWayToTheTrackerRecordsEventsWithTheUsersState() {
        FlypApp.getStatTracker().setUserId("u1");
        new StatTracker().setSubQuantity(2);
        StatTracker.getInstance().onChoosePlan("SystemPlans", "plan9");

        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(FlypApp.getAppContext()).getLoggedEvents();
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("choose_plan", last.first);
        assertEquals("SystemPlans", last.second.getString("screen"));
        assertEquals("plan9", last.second.getString("plan_id"));
        assertEquals("u1", last.second.getString("user_id"));
        assertEquals(2, last.second.getInt("sub_quantity"));
    }
}
