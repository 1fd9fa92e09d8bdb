package flyp.android.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.logging.Log;
import flyp.android.receivers.notifications.VoicemailNotification;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.audio.AudioPlayer;

public class VoicemailNotificationReceiver extends NotificationReceiver {
	
	public static final String VM_NOTIFICATION_INTENT = "flyp.android.VmNotificationIntent";
	private static final String TAG = "VoicemailNotificationReceiver";
	/**
	 * One ID is the expected ID_NOTIFICATION value, the PendingIntent request code and the
	 * notification id. A new voicemail replaces the previous notification.
	 */
	public static int ID = Integer.parseInt("555789");
	
	private StatTracker statTracker;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Init
		log = Log.getInstance();
		statTracker = FlypApp.getStatTracker();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only act if action is VM notification
		if( intent.getAction().equals(VM_NOTIFICATION_INTENT) ) {
			log.d(TAG, "*** GOT THE VM NOTIFICATION INTENT ***");
			Bundle extras = intent.getExtras();
			
			// Ignore notification if not meant for me
			String receivedNote = extras.getString("ID_NOTIFICATION");
			log.d(TAG, "notification id received: "+receivedNote+" my notification id: "+VoicemailNotificationReceiver.ID);
			// ID_NOTIFICATION must be present; a null value throws here.
			if( !receivedNote.equals(String.valueOf(VoicemailNotificationReceiver.ID)) ) {
				return;
			}
			
			// Play the default notification sound
			AudioPlayer.getInstance().playAudio(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			// Extract Contact from intent
			String contactID = extras.getString("CONTACT_ID");
			
			// Don't show pop-up notification if the incoming voicemail is from
			// the person we are currently viewing.
			String visibleContactId = ContactFeedActivity.ifVisibleGetContactId();
			// No system notification while the caller's feed is visible. Listeners and stats still
			// run.
			if( visibleContactId == null || ! visibleContactId.equals(contactID) ) {
				// Send system notification
				showNotification(android.R.drawable.stat_notify_voicemail,context.getString(R.string.notify_voice_mail),contactID);
			}
			
			// In-app notification
			notifyListeners(new VoicemailNotification(contactID));
			
			statTracker.onInboundCallVoicemail(TAG);
		}
	}
	
	
	/**
	 * Show a system notification for the voicemail.
	 */
	@Override
	protected void showNotification(int iconId, String tickerText, String contactId) {
		try {
			// Intent to launch: The contact feed for Contact ID
			Intent notificationIntent = new Intent(FlypApp.getAppContext(), ContactFeedActivity.class);
			notificationIntent.putExtra("CONTACT_ID", contactId);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT puts the latest CONTACT_ID on the shared pending intent, so a
			// tap opens the newest caller's feed.
			PendingIntent contentIntent = PendingIntent.getActivity(FlypApp.getAppContext(), ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Create Notification
			Notification.Builder n = new Notification.Builder(FlypApp.getAppContext())
					.setSmallIcon(iconId)
					.setContentTitle(tickerText)
					.setAutoCancel(true)
					.setOngoing(false)
					.setContentIntent(contentIntent)
					.setContentText(tickerText)
					.setPriority(Notification.PRIORITY_MAX);
			
			// Send notification to system
			nm.notify(ID, n.build());
		
		} catch (Throwable t) {
			log.d(TAG, "caught: "+t, t );
		}
	}

}
