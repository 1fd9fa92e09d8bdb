/*
 * Drives RemoteRepository against a FlypAPI built as a dynamic proxy, so no network is used. The
 * version check gets a backend minimum and must ask for an upgrade only when this build is lower.
 * The country check combines the device's looked-up country with the backend's list of supported
 * countries.
 */
package flyp.android.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import flyp.android.api.CountriesResponse;
import flyp.android.api.FlypAPI;
import flyp.android.api.VersionResponse;
import flyp.android.pojo.Country;
import flyp.android.util.Prefs;

import io.reactivex.Single;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteRepositoryTest {

    /** This build is 2.4.6; the backend names the minimum. */
    private boolean upgradeNeeded(String minimum) {
        // Every FlypAPI method called on this proxy answers with the same Single of a
        // VersionResponse, so only the call made by checkMinVersion matters.
        FlypAPI api = (FlypAPI) Proxy.newProxyInstance(FlypAPI.class.getClassLoader(), new Class<?>[] {FlypAPI.class},
                (proxy, method, args) -> Single.just(new VersionResponse(minimum)));
        // blockingGet waits on the Single so the Boolean can be asserted directly.
        return new RemoteRepository(api, new Prefs(RuntimeEnvironment.getApplication())).checkMinVersion().blockingGet();
    }

    @Test
    public void anUpgradeIsNeededOnlyBelowTheMinimumComparedPartByPart() {
        // Compared as numbers, part by part: in the third part 10 > 6, so 2.4.10 is newer than
        // this build, though as text it would sort lower.
        assertTrue(upgradeNeeded("2.4.10"));
        assertTrue(upgradeNeeded("3.0.0"));
        // Equal to the minimum is enough; 2.3.99 loses at the second part (3 < 4), whatever its
        // third part.
        assertFalse(upgradeNeeded("2.4.6"));
        assertFalse(upgradeNeeded("2.3.99"));
    }

    /** The backend places this device in the given country and supports the US alone. */
    private boolean supported(String iso2) {
        Gson gson = new Gson();
        // Answers by method name: getCountryLookup gets the device's country, and any other call
        // gets a countries list holding only US.
        FlypAPI api = (FlypAPI) Proxy.newProxyInstance(FlypAPI.class.getClassLoader(), new Class<?>[] {FlypAPI.class},
                (proxy, method, args) -> Single.just(method.getName().equals("getCountryLookup")
                        ? gson.fromJson("{\"iso2\":\"" + iso2 + "\"}", Country.class)
                        : gson.fromJson("{\"countries\":[{\"iso2\":\"US\"}]}", CountriesResponse.class)));
        return new RemoteRepository(api, new Prefs(RuntimeEnvironment.getApplication())).checkSupportedCountry().blockingGet();
    }

    @Test
    public void aCountryIsSupportedOnlyWhenTheBackendListsIt() {
        assertTrue(supported("US"));
        assertFalse(supported("FR"));
    }
}
