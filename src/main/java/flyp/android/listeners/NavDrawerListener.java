/*
 * Reacts to navigation drawer events by logging opens and closes and reporting each open to the
 * analytics tracker under this class's tag; slide and state changes are ignored.
 */
package flyp.android.listeners;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import flyp.android.logging.Log;
import flyp.android.util.analytics.StatTracker;

public class NavDrawerListener implements DrawerLayout.DrawerListener{
	private static final String TAG = "NavDrawerListener";
    
    private StatTracker statTracker ;
    private Log log;
    
    /**
     * The tracker is supplied by the caller, while the logger comes from its shared instance.
     */
    public NavDrawerListener(StatTracker statTracker) {
        this.statTracker = statTracker;
        log = Log.getInstance();
    }
    
		
	@Override
	public void onDrawerClosed(View drawerView) {
	    log.d(TAG, "drawer is closed");
	}
	@Override
	public void onDrawerOpened(View drawerView) {
	    log.d(TAG, "drawer is opened");
	    
	    //send ANALYTICS
	    statTracker.onViewPicker(TAG);
	}
	
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	    //intentionally blank
	}
    
    
	
	@Override
	public void onDrawerStateChanged(int newState) {
	    //intentionally blank
	}
}
