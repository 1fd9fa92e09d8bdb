/*
 * Turns incoming Firebase data messages into local notifications, a launched incoming-call screen
 * or, for a second ringing call, a greeting posted back to the server. onMessageReceived parses
 * the JSON under "payload" into a PushNotification. saveNotification first stores it when it names
 * a contact, then handleMessage routes it by the payload's own type field. Most routes post a
 * listener event onto the main thread through handler and build one system notification via
 * getDefaultNotification. Every notification and pending intent reuses the companion ID.
 */
package flyp.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.support.annotation.DrawableRes
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import flyp.android.FlypApp
import flyp.android.R
import flyp.android.activities.ContactFeedActivity
import flyp.android.activities.InboundCallActivity
import flyp.android.activities.MainActivity
import flyp.android.activities.SystemPlanDetailsActivity
import flyp.android.api.FlypAPI
import flyp.android.config.Build
import flyp.android.models.Call
import flyp.android.models.CallAction
import flyp.android.models.Greetings
import flyp.android.pojo.PushNotification
import flyp.android.receivers.NotificationReceiver
import flyp.android.receivers.notifications.HangupNotification
import flyp.android.receivers.notifications.MessageNotification
import flyp.android.receivers.notifications.TextNotification
import flyp.android.receivers.notifications.VoicemailNotification
import flyp.android.tasks.SavePushNotificationTask
import flyp.android.util.analytics.StatTracker
import flyp.android.util.text.DateTimeUtil

class FlypFCMMessagingService : FirebaseMessagingService() {

    /**
     * Bound to the main looper, so the NotificationReceiver listeners posted through it run on the
     * UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Fetched on first use only, which is the first voicemail or missed call.
     */
    val statTracker: StatTracker by lazy {
        StatTracker.getInstance()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Every key and value of the data map is logged before any parsing.
        remoteMessage?.data?.entries?.forEach {
            Log.d("FCM Message", "${it.key} ${it.value}")
        }

        remoteMessage?.data?.apply {
            // Only the presence of the "type" key is checked here. The routing later reads the
            // type parsed from the payload JSON instead.
            if (this[TYPE] != null) {
                val pushNotification: PushNotification = Gson().fromJson(remoteMessage.data[PAYLOAD], PushNotification::class.java)
                saveNotification(pushNotification)
            }
        }
    }

    /**
     * A notification with a contact is first handed to SavePushNotificationTask with the app's
     * DAOs. get() makes this call wait for the task, so its handling follows the save. One with no
     * contact skips storage and is handled at once.
     */
    private fun saveNotification(pushNotification: PushNotification) {

        if (pushNotification.contact != null) {
            SavePushNotificationTask(
                    pushNotification,
                    FlypApp.getInstance().personaDAO,
                    FlypApp.getInstance().contactDAO,
                    FlypApp.getInstance().commGlobalDAO,
                    FlypApp.getInstance().commContactDAO,
                    DateTimeUtil.getInstance(),
                    object : SavePushNotificationTask.SavePushListener {
                        override fun onPushSaved(result: Int, notification: PushNotification) {
                            Log.d("Saved", "Result $result")
                            // Handles the object passed into saveNotification, not the
                            // notification argument of this callback.
                            handleMessage(pushNotification)
                        }
                    }).execute().get()
        }
        else {
            handleMessage(pushNotification)
        }
    }

    private fun handleMessage(pushNotification: PushNotification) {
        // A type that matches no branch is dropped silently, after any save. The limit, warning
        // and notice types share one handler.
        when (pushNotification.type) {
            TYPE_LIMIT -> sendExpirationMessage(pushNotification)
            TYPE_EXPIRATION_WARNING -> sendExpirationMessage(pushNotification)
            TYPE_EXPIRATION_NOTICE -> sendExpirationMessage(pushNotification)

            TYPE_VOICEMAIL -> {
                sendVoiceMailNotification(pushNotification)
                // The statistic is recorded after the notification has been posted.
                statTracker.onInboundCallVoicemail(TYPE_VOICEMAIL)
            }
            TYPE_SMS -> sendTextNotification(pushNotification)
            TYPE_MMS -> sendTextNotification(pushNotification)

            TYPE_MISSED_CALL -> {
                sendMissedCallNotification(pushNotification)
                statTracker.onInboundCallMissed(TYPE_MISSED_CALL)
            }

            TYPE_INCOMING_CALL -> {
                // If a call screen is already ringing, this call gets no second screen. The parked
                // call is answered with the persona's first greeting, with its text blanked, and
                // blockingGet waits for the reply. A persona with no greetings sends nothing.
                if (InboundCallActivity.isPrimaryCallRinging()) {
                    // An empty greeting list gives null from firstOrNull, so the apply block and
                    // the server call are skipped.
                    Greetings.getInstance().getGreetings(pushNotification.contact.personaId)?.firstOrNull()?.apply {
                        text = ""
                        FlypAPI.instance.postCallAction(pushNotification.parkedCallId, Call(CallAction(this, "greeting"), pushNotification.switchIP))
                                .blockingGet()
                    }
                } else {
                    sendIncomingCallNotification(pushNotification)
                }
            }
        }
    }

    private fun sendExpirationMessage(pushNotification: PushNotification) {
        // Listeners learn of the persona change on the main thread before the system notification
        // is built.
        handler.post {
            NotificationReceiver.notifyListeners(MessageNotification(pushNotification.persona.id))
        }
        val pendingIntent: PendingIntent
        // A Solo build opens plan details with "recharge" set for warnings and notices, and a
        // limit opens MainActivity. For example, "expiration-warning" on Solo goes to
        // SystemPlanDetailsActivity, while "limit" always goes to MainActivity. If the persona is
        // not found locally, only the recharge flag is put.
        if (Build.isSolo() && pushNotification.type != TYPE_LIMIT) {
            val intent = Intent(this, SystemPlanDetailsActivity::class.java)
            FlypApp.getInstance().personaDAO.getPersonaforId(pushNotification.persona.id)?.apply {
                intent.putExtra("PERSONA_ID", this.id)
                intent.putExtra("PLAN_ID", this.planId)
                intent.putExtra("COLOR_INDEX", this.colorIndex)
            }
            intent.putExtra("recharge", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("PERSONA_ID", pushNotification.persona.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The title comes out as "Solo Warning", and the server message is the body text.
        getDefaultNotification(android.R.drawable.stat_notify_chat, pushNotification.message, "solo Warning".trim().capitalize(), pendingIntent)
    }

    /**
     * Nothing is posted to the notification bar here. The call screen is started directly from the
     * application context.
     */
    private fun sendIncomingCallNotification(pushNotification: PushNotification) {
        val audio = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val intent = Intent(this, InboundCallActivity::class.java)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The action carries the current time, so each launch intent differs from the last one.
        intent.action = "actionstring${System.currentTimeMillis()}"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Together with NEW_TASK, CLEAR_TASK clears any existing task of the activity before the
        // call screen starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        intent.putExtra("CONTACT_ID", pushNotification.contact.id)
        intent.putExtra("PERSONA_ID", pushNotification.contact.personaId)
        intent.putExtra("RINGTONE", pushNotification.ringtone)
        intent.putExtra("SWITCH_IP", pushNotification.switchIP)
        intent.putExtra("PARKED_CALL_ID", pushNotification.parkedCallId)
        // BUZZER is true only when the audio mode is MODE_IN_CALL, that is, when the device is
        // already in a phone call.
        intent.putExtra("BUZZER", audio.mode == AudioManager.MODE_IN_CALL)
        applicationContext.startActivity(intent)
    }

    private fun sendMissedCallNotification(pushNotification: PushNotification) {
        handler.post {
            NotificationReceiver.notifyListeners(HangupNotification(pushNotification.contact.id))
        }

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // It carries no extras, so tapping it just opens the main screen.
        val pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        getDefaultNotification(android.R.drawable.stat_notify_missed_call, getString(R.string.notify_missed_calls),
                pushNotification.contact.name, pendingIntent)
    }

    private fun sendVoiceMailNotification(pushNotification: PushNotification) {
        handler.post {
            NotificationReceiver.notifyListeners(VoicemailNotification(pushNotification.contact.id))
        }

        val intent = Intent(this, ContactFeedActivity::class.java)
        intent.putExtra("CONTACT_ID", pushNotification.contact.id)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        getDefaultNotification(android.R.drawable.stat_notify_voicemail, getString(R.string.notify_voice_mail),
                pushNotification.contact.name, pendingIntent)
    }

    private fun sendTextNotification(pushNotification: PushNotification) {
        handler.post {
            // Listeners get both the contact id and the record id. The tap intent below uses the
            // record's contactId.
            NotificationReceiver.notifyListeners(TextNotification(pushNotification.contact.id, pushNotification.record.id))
        }

        val intent = Intent(this, ContactFeedActivity::class.java)
        intent.putExtra("CONTACT_ID", pushNotification.record.contactId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // Unlike the missed call and voicemail cases, the contact name is the body text and the
        // fixed string is the title.
        getDefaultNotification(android.R.drawable.stat_notify_chat, pushNotification.contact.name,
                getString(R.string.notify_text_message), pendingIntent)
    }

    /**
     * Every notification from this service goes through here on one channel with the same sound,
     * vibration and light settings.
     */
    private fun getDefaultNotification(
            @DrawableRes
            icon: Int,
            text: String, title: String, pendingIntent: PendingIntent) {
        val default_notification_channel_id = getString(R.string.default_notification_channel_id)

        val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, default_notification_channel_id)
                .setSmallIcon(icon) //Resource for notification
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(1000L, 1000L, 10000L))
                .setLights(Color.RED, 1000, 800)

        // From Android O, a notification needs a channel, so the channel is created on every call
        // before notify. Older versions skip this branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createNotificationChannel(default_notification_channel_id))
        }
        // Each call passes the same ID, so a new notification replaces the one still showing.
        notificationManager.notify(ID, notificationBuilder.build())
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private fun createNotificationChannel(id: String): NotificationChannel {
        // The channel's visible name is read from the same string resource as its id.
        return NotificationChannel(id, getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_DEFAULT)
    }

    companion object {
        /**
         * All notifications and pending intents in this service share this one number as their id
         * and request code.
         */
        val ID = "555456".toInt()
        const val PAYLOAD = "payload"
        const val TYPE = "type"
        const val TYPE_LIMIT = "limit"
        const val TYPE_SMS = "incoming sms"
        const val TYPE_MMS = "incoming mms"
        const val TYPE_VOICEMAIL = "voice mail"
        const val TYPE_MISSED_CALL = "missed call"
        const val TYPE_INCOMING_CALL = "incoming call"
        const val TYPE_EXPIRATION_NOTICE = "expiration-notice"
        const val TYPE_EXPIRATION_WARNING = "expiration-warning"
    }
}
