/*
 * Turns each missed-call broadcast into one system notification that keeps growing. onReceive
 * checks the action and the ID_NOTIFICATION extra, then calls showNotification, then tells in-app
 * listeners with a HangupNotification while a wake lock is held, then records the miss with the
 * stat tracker. The static counter and name list build up across broadcasts, and every post reuses
 * ID, so each post replaces the last one until resetNumberCalls clears them. onReceive assigns the
 * inherited log and nm fields that showNotification uses, so it must run first.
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
import flyp.android.activities.MainActivity;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.receivers.notifications.HangupNotification;
import flyp.android.util.analytics.StatTracker;

import java.util.Arrays;

/**
 * Receives notifications of types: 
 * 	- Hangup
 * 
 * Sends system notification so user can see that a call was missed
 * 
 *
 */
public class HangupNotificationReceiver extends NotificationReceiver {


	/**
	 * onReceive acts only on intents whose action equals this string exactly.
	 */
	public static String HANGUP_NOTIFICATION_INTENT = "flyp.android.HangupNotificationIntent";
	
	
	private static final String TAG = "HangupNotificationReceiver";
	/**
	 * Used as the notification id and the PendingIntent request code, and compared as a decimal
	 * string with the ID_NOTIFICATION extra.
	 */
	public static int ID = Integer.parseInt("555123");
	
	/**
	 * Static, so the count is kept across receiver instances until resetNumberCalls runs.
	 */
	private static int NM_MISSED_CALLS = 0;
	/**
	 * Caller names joined by ", " and shown as the notification body.
	 */
	private static String NM_CONTACTS = "";
	
	/**
	 * After a reset, the next missed call shows a title starting with "1".
	 */
	public static void resetNumberCalls() {
		NM_MISSED_CALLS = 0;
		NM_CONTACTS = "";
	}
		
	private StatTracker statTracker;


	@Override
	public void onReceive(Context context, Intent intent) {
		// Init
		log = Log.getInstance();
		statTracker = FlypApp.getStatTracker();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only act if action is HANGUP notification
		if( intent.getAction().equals(HangupNotificationReceiver.HANGUP_NOTIFICATION_INTENT) ) {
			log.d(TAG, "*** GOT THE HANGUP NOTIFICATION INTENT ***");
			Bundle extras = intent.getExtras();
			
			// Ignore notification that's not meant for me
			String receivedNote = extras.getString("ID_NOTIFICATION");
			log.d(TAG, "notification id received: "+receivedNote+" my notification id: "+HangupNotificationReceiver.ID);
			// Other receivers may get the same broadcast, so an id mismatch ends processing here.
			if( !receivedNote.equals(String.valueOf(HangupNotificationReceiver.ID)) ) {
				return;
			}
			
			String contactID = extras.getString("CONTACT_ID");
			
			// Send system notification to user
			showNotification(android.R.drawable.stat_notify_missed_call,context.getString(R.string.notify_missed_calls),contactID);
			
			// Power manager
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The lock is held only around notifyListeners and released right after it.
			PowerManager.WakeLock wake_lock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE, TAG);
			wake_lock.acquire();
			
			// In-app notification to update view, if user is in that view
			notifyListeners(new HangupNotification(contactID));
			
			wake_lock.release();
			
			// Track
			statTracker.onInboundCallMissed(TAG);
		}
	}


	/**
	 * Show a system notification for the missed call.
	 */
	@Override
	protected void showNotification(int iconId, String tickerText, String contactId) {
		try {
			// Intent: launch the MainActivity
			Intent notificationIntent = new Intent(FlypApp.getAppContext(), MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same request
			// code, and FLAG_ONE_SHOT lets it fire only once.
			PendingIntent contentIntent = PendingIntent.getActivity(FlypApp.getAppContext(), ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Build notification
			Contact contact = FlypApp.getInstance().getContactDAO().getContactforId(contactId);
			try {
				// Example: empty list plus Ann gives "Ann", then Bob gives "Ann, Bob", then Ann
				// again leaves it as it is. If the contact lookup fails, the exception is
				// swallowed and the notification is still posted.
				if(NM_CONTACTS.length() < 1) {
					NM_CONTACTS = contact.getName();
				} else if(contact.getName() != null && !Arrays.asList(NM_CONTACTS.split(", ")).contains(contact.getName())) {
					NM_CONTACTS += ", " + contact.getName();
				}
			} catch (Throwable e1) {	}
			
			// The pre-increment counts this call, so from 0 the title becomes "1 " plus the ticker
			// text.
			Notification.Builder n = new Notification.Builder(FlypApp.getAppContext())
					.setSmallIcon(iconId)
					.setContentTitle(++NM_MISSED_CALLS + " " + tickerText)
					.setAutoCancel(true)
					.setOngoing(false)
					.setContentIntent(contentIntent)
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setPriority(Notification.PRIORITY_MAX)
					.setContentText(NM_CONTACTS);
		
			// Send notification to system
			nm.notify(ID, n.build());
		
		} catch (Throwable t) {
			// Failures are only logged, so the broadcast still goes on to notify listeners.
			log.d(TAG, "caught: "+t, t );
		}
	}

}
