package flyp.android.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import flyp.android.FlypApp;
import flyp.android.logging.Log;
import flyp.android.receivers.notifications.AbstractNotification;

/**
 * Base of the notification receivers and the hub that screens register with to hear of pushes.
 * One listener per tag: registering again under a tag replaces the earlier one.
 */
public abstract class NotificationReceiver extends BroadcastReceiver {

	protected Log log;
	protected NotificationManager nm;

	private static final Map<String, NotificationListener> listeners = new LinkedHashMap<>();

	public interface NotificationListener {
		void onNotificationReceived(AbstractNotification notification);
	}

	public static void addListener(String tag, NotificationListener listener) {
		listeners.put(tag, listener);
	}

	/** Removes the listener, unless a later one has taken its tag. */
	public static void removeListener(String tag, NotificationListener listener) {
		if (listeners.get(tag) == listener) listeners.remove(tag);
	}

	public static void notifyListeners(AbstractNotification notification) {
		// A copy, so a listener may register while being told
		for (NotificationListener listener : new ArrayList<>(listeners.values())) {
			listener.onNotificationReceived(notification);
		}
	}

	/**
	 * Clears the app's notifications from the status bar.
	 */
	public static void cancelNotification() {
		NotificationManager nm = (NotificationManager) FlypApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	protected abstract void showNotification(int iconId, String text, String id);
}
