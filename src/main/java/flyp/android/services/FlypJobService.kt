/*
 * Sends the device's FCM token to the server once, off the main thread. syncFCM(context) queues an
 * intent with the sync action. onHandleWork runs the sync only when Firebase already has a token.
 * The Prefs flag set after a successful upload stops later resends.
 */
package flyp.android.services

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId

import flyp.android.api.FlypAPI
import flyp.android.models.TokenRequest
import flyp.android.pojo.Client
import flyp.android.util.Prefs

class FlypJobService : JobIntentService() {

    /**
     * Set in onCreate, which runs before any onHandleWork.
     */
    private lateinit var prefs: Prefs

    override fun onCreate() {
        super.onCreate()
        
        prefs = Prefs(this)
    }

    override fun onHandleWork(intent: Intent) {
        if (intent.action == ACTION_SYNC_FCM) {
            if (FirebaseInstanceId.getInstance().token != null) {
                syncFCM()
            }
        }
    }

    private fun syncFCM() {
        Log.d("FlypJobService", "FCM ${prefs.getFcmTokenSent()}")
        if (!prefs.getFcmTokenSent()) {
            val token = FirebaseInstanceId.getInstance().token
            token?.apply {
                FlypAPI.instance.setDeviceToken(Client.getInstance().userId, TokenRequest(token))
                        .subscribe({
                            prefs.setFcmTokenSent(true)
                        }, {})
            }
        }
    }

    companion object {

        val ACTION_SYNC_FCM = "sync_fcm"

        /**
         * The same job id is used for every enqueue of this service.
         */
        val JOB_ID = 1

        fun syncFCM(context: Context) {
            val work = Intent()
            work.action = ACTION_SYNC_FCM
            JobIntentService.enqueueWork(context, FlypJobService::class.java, JOB_ID, work)
        }
    }
}
