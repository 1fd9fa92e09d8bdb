/*
 * Refreshes stored conversations incrementally. getPersonaConversations reads the newest stored
 * update time and asks the remote repository for conversations since then, for the selected
 * persona or globally when none is selected. The result goes to saveConversations, which runs a
 * background save task. That task's callback fetches the contacts it reports as invisible, and the
 * last callback reloads the DAO model before the Completable completes. The API, DAOs and helpers
 * default to application-wide instances but can be passed in.
 */
package flyp.android.repository

import android.os.AsyncTask
import android.util.Log
import flyp.android.FlypApp
import flyp.android.api.FlypAPI
import flyp.android.pojo.Duo
import flyp.android.pojo.comm.Communication
import flyp.android.storage.CommContactDAO
import flyp.android.storage.CommGlobalDAO
import flyp.android.storage.ContactDAO
import flyp.android.storage.GreetingDAO
import flyp.android.storage.PersonaDAO
import flyp.android.storage.PlanDAO
import flyp.android.tasks.comm.SaveGlobalFeedTask
import flyp.android.util.Prefs
import flyp.android.util.file.FileUtil
import flyp.android.util.text.DateTimeUtil
import flyp.android.volley.backend.Call
import flyp.android.volley.backend.VolleyBackend
import flyp.android.volley.routines.contact.GetInvisibleContactsRoutine
import io.reactivex.Completable

class CommRepository(
        val flypAPI: FlypAPI = FlypAPI.instance,
        val personaDAO: PersonaDAO = FlypApp.getInstance().personaDAO,
        val contactDAO: ContactDAO = FlypApp.getInstance().contactDAO,
        val commContactDAO: CommContactDAO = FlypApp.getInstance().commContactDAO,
        val commGlobalDAO: CommGlobalDAO = FlypApp.getInstance().commGlobalDAO,
        val greetingDAO: GreetingDAO = FlypApp.getInstance().greetingDAO,
        val planDAO: PlanDAO = FlypApp.getInstance().planDAO,
        val fileUtil: FileUtil = FileUtil.getInstance(),
        val remoteRepository: RemoteRepository = RemoteRepository(flypAPI, Prefs(FlypApp.getAppContext()))) {

    private val dateTimeUtil: DateTimeUtil = DateTimeUtil.getInstance()

    fun getPersonaConversations() : Completable {
        val persona = FlypApp.getSelectedPersona()
        // This is computed before the branch, so a null id is passed when no persona is selected,
        // matching the global request below.
        val lastUpdatedAt = getMostRecentUpdated(persona?.id)

        return if (persona != null) {
            remoteRepository
                    .getConversations(persona.id, lastUpdatedAt)
                    .flatMapCompletable {
                        Log.d("Conversations", "GSaved")
                        saveConversations(persona?.id, it)
                    }
        } else {
            remoteRepository
                    .getGlobalConversations(lastUpdatedAt)
                    .flatMapCompletable {
                        Log.d("Conversations", "GSaved")
                        // In this branch persona is null, so the feed is saved and the model
                        // reloaded with a null persona id.
                        saveConversations(persona?.id, it)
                    }
        }
    }

    private fun saveConversations(personaId: String?, conversations: List<Communication>): Completable {
        // Completes once the feed is saved, the contacts it names are stored and the model is
        // reloaded from them; nothing here emits an error.
        return Completable.create { emitter ->
            SaveGlobalFeedTask(contactDAO, personaDAO, commGlobalDAO, conversations,
                    object : SaveGlobalFeedTask.SaveGlobalFeedListener,
                            GetInvisibleContactsRoutine.GetInvisibleContactsListener {
                        // This runs once the task has stored the feed; the reported pairs are
                        // fetched by the routine, which calls back on this same object.
                        override fun onGlobalFeedSaved(numSaved: Int, invisibleContacts: List<Duo<String, String>>) {
                            GetInvisibleContactsRoutine(this, VolleyBackend.getInstance(), invisibleContacts,
                                    personaDAO, contactDAO).run()
                        }

                        override fun onAllInvisibleContactsRetrieved() {
                            // The model is loaded before onComplete, so subscribers are notified
                            // only after it reflects the new contacts.
                            commGlobalDAO.loadModel(personaId, contactDAO)
                            emitter.onComplete()
                        }

                        override fun connectionError(call: Call, message: String) {
                        }
                    })
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Returns the parsed date's time value of the newest stored update, or 0 when nothing is
     * stored, so a first fetch passes 0 as its lower bound.
     */
    private fun getMostRecentUpdated(personaId: String?): Long {
        val lastUpdated = commGlobalDAO.fetchMostRecentUpdatedAt(personaId)

        return if (lastUpdated != null) {
            dateTimeUtil.parse(lastUpdated).time
        } else {
            0
        }
    }

}
