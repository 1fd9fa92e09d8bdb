/*
 * Checks that putting a null string under a key removes the earlier value, so a later read falls
 * back to the default given.
 */
package flyp.android.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void aNullStringClearsTheKey() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        prefs.putString("sys_id", "plan9");
        prefs.putString("sys_id", null);
        assertEquals("none", prefs.getString("sys_id", "none"));
    }
}
