/*
 * Turns plan or limit message broadcasts into a system notification with expandable text.
 * onReceive filters on the action and the ID_NOTIFICATION extra, then stores the plan id, color
 * index and push type in instance fields. showNotification reads those fields, so they must be set
 * before it is called. The tap target depends on the build variant and the push type. No counts
 * build up, and each message replaces the previous one under the same ID. In-app listeners get a
 * MessageNotification while a wake lock is held.
 */
package flyp.android.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import flyp.android.FlypApp;
import flyp.android.activities.MainActivity;
import flyp.android.activities.SystemPlanDetailsActivity;
import flyp.android.config.Build;
import flyp.android.logging.Log;
import flyp.android.receivers.notifications.MessageNotification;

/**
 * Receives notifications of types: 
 * 	- Message
 * 
 * Sends system notification so user can see that a Limit warning is incoming
 * 
 *
 */
public class MessageNotificationReceiver extends NotificationReceiver {


	public static String MESSAGE_NOTIFICATION_INTENT = "flyp.android.MessageNotificationIntent";
	
	
	private static final String TAG = "HangupNotificationReceiver";
	/**
	 * Serves as the notification id and request code, and is matched as a string against
	 * ID_NOTIFICATION.
	 */
	public static int ID = Integer.parseInt("5556666");
		
	/**
	 * Decides the tap target, and a null value means no system notification is posted.
	 */
	public String pushType;
	private String planId;
	private String colorIndex;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Init
		log = Log.getInstance();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only act if action is MESSAGE notification
		if( intent.getAction().equals(MessageNotificationReceiver.MESSAGE_NOTIFICATION_INTENT) ) {
			log.d(TAG, "*** GOT THE MESSAGE NOTIFICATION INTENT ***");
			Bundle extras = intent.getExtras();
			
			// Ignore notification that's not meant for me
			String receivedNote = extras.getString("ID_NOTIFICATION");
			log.d(TAG, "notification id received: "+receivedNote+" my notification id: "+MessageNotificationReceiver.ID);
			if( !receivedNote.equals(String.valueOf(MessageNotificationReceiver.ID)) ) {
				return;
			}
			
			// If the MESSAGE extra is missing, the body is an empty string.
			String message = extras.getString("MESSAGE","");
			String persona_id = extras.getString("PERSONA_ID", null);
			planId = extras.getString("PLAN_ID", null);
			colorIndex = extras.getString("COLOR_INDEX", null);
			pushType = extras.getString("PUSH_TYPE", null);
		
			
			// Send system notification to user
			showNotification(android.R.drawable.stat_notify_chat,message,persona_id);
			
			// Power manager: to be displayed
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wake_lock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE, TAG);
			wake_lock.acquire();
			
			// In-app notification to update view, if user is in that view
			notifyListeners(new MessageNotification(persona_id));
			
			wake_lock.release();
		}
	}


	/**
	 * Show a system notification for the message.
	 */
	@Override
	protected void showNotification(int iconId, String message, String persona_id) {
		try {
			Intent notificationIntent;
			// With no push type, nothing is posted, but onReceive still notifies listeners
			// afterwards.
			if(pushType == null) {
				return;
			}
			// For example, pushType "recharge" on a solo build opens plan details with
			// recharge=true, while "limit", or any type on other builds, opens MainActivity with
			// only the persona id.
			if(Build.isSolo() && !pushType.equals("limit")){
				notificationIntent = new Intent(FlypApp.getAppContext(), SystemPlanDetailsActivity.class);
				notificationIntent.putExtra("PERSONA_ID", persona_id);
				notificationIntent.putExtra("PLAN_ID", planId);
				notificationIntent.putExtra("COLOR_INDEX", colorIndex);
				notificationIntent.putExtra("recharge", true);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				notificationIntent = new Intent(FlypApp.getAppContext(), MainActivity.class);
				notificationIntent.putExtra("PERSONA_ID", persona_id);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// The same request code is used for either target, so FLAG_UPDATE_CURRENT overwrites
			// the extras of the previous intent.
			PendingIntent contentIntent = PendingIntent.getActivity(FlypApp.getAppContext(), ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Create Notification
			String title = "solo Warning";
			// Upper-cases the first character, so "solo Warning" becomes "Solo Warning".
			title = title.substring(0, 1).toUpperCase() + title.substring(1);
			// BigTextStyle lets a long message expand, while setContentText gives the collapsed
			// one-line view.
			final Notification n = new NotificationCompat.Builder(FlypApp.getAppContext())
				.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setOngoing(false)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setPriority(Notification.PRIORITY_MAX)
				.build();
			
			// Send notification to system
			nm.notify(ID, n);
		
		} catch (Throwable t) {
			// Errors are logged and swallowed, so onReceive still goes on to the wake lock and
			// listeners.
			log.d(TAG, "caught: "+t, t );
		}
	}
}
