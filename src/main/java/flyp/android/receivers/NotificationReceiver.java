package flyp.android.receivers;

import android.content.BroadcastReceiver;

import flyp.android.receivers.notifications.AbstractNotification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the notification receivers; holds the screens listening for notifications, one per tag.
 */
public abstract class NotificationReceiver extends BroadcastReceiver {

    private static final Map<String, NotificationListener> listeners = new LinkedHashMap<>();

    public interface NotificationListener {
        void onNotificationReceived(AbstractNotification notification);
    }

    /**
     * A listener added again under the same tag replaces the one before.
     */
    public static synchronized void addListener(String tag, NotificationListener listener) {
        listeners.put(tag, listener);
    }

    public static void notifyListeners(AbstractNotification notification) {
        NotificationListener[] current;
        synchronized (NotificationReceiver.class) {
            current = listeners.values().toArray(new NotificationListener[0]);
        }
        for (NotificationListener l : current) {
            l.onNotificationReceived(notification);
        }
    }
}
