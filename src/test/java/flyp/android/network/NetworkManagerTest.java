/*
 * Checks the static connectivity checks of NetworkManager under Robolectric's shadow
 * ConnectivityManager. The helper puts Wi-Fi and mobile into the connecting state and makes Wi-Fi
 * the active network, and the test expects a connection to be reported. Once the active network is
 * cleared, none may be reported. A null context must give false from both haveNetworkConnection
 * and haveLiveConnection.
 */
package flyp.android.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * Fakes a network that is only coming up: each type gets a NetworkInfo in CONNECTING with the
     * availability flag set, so the test shows that connecting, not only connected, counts.
     */
    private void connectingNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, type, 0, true, NetworkInfo.State.CONNECTING));
        }
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    @Test
    public void aConnectingNetworkCountsAndNoNetworkDoesNot() {
        Context ctx = RuntimeEnvironment.getApplication();
        connectingNetwork(ctx);
        assertTrue(NetworkManager.haveNetworkConnection(ctx));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check must report no connection, even though the per-type
        // entries set by the helper are still in place.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkManager.haveNetworkConnection(ctx));
    }

    @Test
    public void noContextMeansNoConnection() {
        assertFalse(NetworkManager.haveNetworkConnection(null));
        assertFalse(NetworkManager.haveLiveConnection(null));
    }
}
