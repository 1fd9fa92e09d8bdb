/*
 * Static checks of the device's connectivity through the system connectivity service, at three
 * levels of strictness: any active network; an active network that is connected or connecting; and
 * a WiFi or mobile network that is fully connected. Only the last two accept a null context, and
 * they return false for it.
 */
package flyp.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {
    private static final String TAG = "NetworkManager";
    
    /**
     * Counts a network as available as soon as one is active, even if it is only connecting.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
        = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    public static boolean haveNetworkConnection(Context ctx) {
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

            return ( (activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting()) ); 
        } else {
            return false;
        }
    }
    
    /**
     * Scans every network the service reports, not just the active one, and matches the type name
     * case-insensitively. For example, a connected WIFI entry beside a disconnected MOBILE one
     * still gives true.
     */
    public static boolean haveLiveConnection(Context ctx) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
}
