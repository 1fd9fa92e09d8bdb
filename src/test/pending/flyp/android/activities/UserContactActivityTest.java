package flyp.android.activities;

import static flyp.android.Driver.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import flyp.android.Driver;
import flyp.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserContactActivityTest {
    private String uid;
    private UserContactActivity screen;

    @Before
    public void open() throws Exception {
        uid = PlanScreens.signIn();
        screen = Robolectric.buildActivity(UserContactActivity.class).setup().get();
    }

    private void submit(String email) {
        ((EditText) screen.findViewById(R.id.emailText)).setText(email);
        screen.findViewById(R.id.interestedCheckbox).performClick();
        screen.findViewById(R.id.uc_submit).performClick();
    }

    @Test
    public void theEmailIsSavedAndTheMainScreenOpens() throws Exception {
        submit("me@mail.example");
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("NEW_PERSONA", false));
        JsonObject user = Driver.backend().state.users.get(uid);
        assertEquals("me@mail.example", user.get("email").getAsString());
        assertTrue(user.get("isEmail").getAsBoolean());
    }

    @Test
    public void anInvalidEmailIsNotSent() throws Exception {
        submit("me@");
        assertEquals("Invalid Email", PlanScreens.title(PlanScreens.dialog()));
        assertFalse(screen.isFinishing());
        assertFalse(Driver.backend().state.users.get(uid).has("email"));
    }
}
