/*
 * Turns incoming-text broadcasts into a running system notification that opens the sender's
 * contact feed. onReceive checks the action, the extras and the ID_NOTIFICATION match. It skips
 * the system notification when ContactFeedActivity already shows that contact. It notifies
 * listeners with the contact and comm ids while a wake lock is held, and records the receipt. The
 * static text count and name list keep growing across broadcasts until resetNumberTexts clears
 * them, and each post replaces the previous one under ID.
 */
package flyp.android.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.receivers.notifications.TextNotification;
import flyp.android.util.analytics.StatTracker;

import java.util.Arrays;

public class TextNotificationReceiver extends NotificationReceiver {
	
	public static final String TEXT_NOTIFICATION_INTENT = "flyp.android.TextNotificationIntent";
	private static final String TAG = "TextNotificationReceiver";
	/**
	 * Serves as the notification id and request code, and is compared as a string with the
	 * ID_NOTIFICATION extra.
	 */
	public static int ID = Integer.parseInt("555456");
	
	/**
	 * Shared by all instances, and increases by one on each posted notification.
	 */
	private static int NUMBER_TEXTS = 0;
	/**
	 * Sender names separated by ", ", with no name repeated.
	 */
	private static String NM_CONTACTS = "";
	
	/**
	 * After a reset, the next text gives the title "1 " plus the text label.
	 */
	public static void resetNumberTexts() {
		NUMBER_TEXTS = 0;
		NM_CONTACTS = "";
	}
		
	private StatTracker statTracker;


	@Override
	public void onReceive(Context context, Intent intent) {		
		// Init
		log = Log.getInstance();
		statTracker = FlypApp.getStatTracker();
		nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only act if action is TEXT notification
		if( intent.getAction().equals(TEXT_NOTIFICATION_INTENT) ) {
			log.d(TAG, "*** GOT THE TEXT NOTIFICATION INTENT ***");
			Bundle extras = intent.getExtras();
			// With no extras there is no id to match, so the broadcast is dropped.
			if(extras == null) {
				return;
			}
			
			// Ignore notification if not meant for me
			String receivedNote = extras.getString("ID_NOTIFICATION");
			log.d(TAG, "notification id received: "+receivedNote+" my notification id: "+TextNotificationReceiver.ID);
			if( !receivedNote.equals(String.valueOf(TextNotificationReceiver.ID)) ) {
				return;
			}
			
			// Extract info from intent
			String contactID = extras.getString("CONTACT_ID");
			String commId = extras.getString("COMM_ID");
			
			// Don't show pop-up notification if the incoming text is from
			// the person we are currently viewing.
			String visibleContactId = ContactFeedActivity.ifVisibleGetContactId();
			// If the feed for contact 42 is visible and 42 texts, no popup is shown, but listeners
			// below still update the feed.
			if( visibleContactId == null || ! visibleContactId.equals(contactID) ) {
				// Send system notification
				showNotification(android.R.drawable.stat_notify_chat,context.getString(R.string.notify_text_message),contactID);
			}
			
			// Power manager
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wake_lock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE, TAG);
			wake_lock.acquire();
			
			// In-app notification: alert receivers, especially if user is in the Contact Feed
			notifyListeners(new TextNotification(contactID, commId));
			
			wake_lock.release();
			
			// Every accepted text is counted here, even when the popup was suppressed.
			statTracker.onTextReceive(TAG);
		}
	}
	
	
	/**
	 * Show a system notification for the received text.
	 */
	@Override
	protected void showNotification(int iconId, String tickerText, String contactId) {
		try {
			// Intent Launch: The Contact Feed, with the contact ID
			Intent notificationIntent = new Intent(FlypApp.getAppContext(), ContactFeedActivity.class);
			// FLAG_UPDATE_CURRENT on a shared request code means a tap opens the latest sender,
			// even when several names are listed.
			notificationIntent.putExtra("CONTACT_ID", contactId);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(FlypApp.getAppContext(), ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Create Notification 
			Contact contact = FlypApp.getInstance().getContactDAO().getContactforId(contactId);
			try {
				// Example: "Ann", then Bob gives "Ann, Bob", and a repeat of Bob is skipped.
				// Lookup errors are swallowed.
				if(NM_CONTACTS.length() < 1) {
					NM_CONTACTS = contact.getName();
				} else if(contact.getName() != null && !Arrays.asList(NM_CONTACTS.split(", ")).contains(contact.getName())) {
					NM_CONTACTS += ", " + contact.getName();
				}
			} catch (Throwable e) {	}
			
			// The pre-increment makes the title show the new total, for example a count of 2
			// becomes "3 " plus the label.
			Notification.Builder n = new Notification.Builder(FlypApp.getAppContext())
					.setSmallIcon(iconId)
					.setContentTitle(++NUMBER_TEXTS + " " + tickerText)
					.setAutoCancel(true)
					.setOngoing(false)
					.setContentIntent(contentIntent)
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setPriority(Notification.PRIORITY_MAX)
					.setContentText(NM_CONTACTS);
			
			// Send notification to system
			nm.notify(ID, n.build());
		
		} catch (Throwable t) {
			// Errors are logged only, so in-app listeners are still notified.
			log.d(TAG, "caught: "+t, t );
		}
	}

}
