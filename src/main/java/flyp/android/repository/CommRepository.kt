package flyp.android.repository

import android.os.AsyncTask
import android.util.Log
import flyp.android.FlypApp
import flyp.android.api.FlypAPI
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

    /**
     * Fetches only conversations changed since the newest stored update, then completes once they
     * are saved.
     */
    fun getPersonaConversations() : Completable {
        val persona = FlypApp.getSelectedPersona()
        // Computed before the null check, so with no selected persona the lookup runs with a null
        // id.
        val lastUpdatedAt = getMostRecentUpdated(persona?.id)

        // A selected persona fetches its own conversations; otherwise the global feed is fetched.
        return if (persona != null) {
            remoteRepository
                    .getConversations(persona.id, lastUpdatedAt)
                    .flatMapCompletable {
                        Log.d("Conversations", "GSaved")
                        saveConversations(it)
                    }
        } else {
            remoteRepository
                    .getGlobalConversations(lastUpdatedAt)
                    .flatMapCompletable {
                        Log.d("Conversations", "GSaved")
                        saveConversations(it)
                    }
        }
    }

    private fun saveConversations(conversations: List<Communication>): Completable {
        // Completes only when the task reports the feed saved; nothing here emits an error.
        return Completable.create { emitter ->
            SaveGlobalFeedTask(contactDAO, personaDAO, commGlobalDAO, conversations,
                    object : SaveGlobalFeedTask.SaveGlobalFeedListener {
                        override fun onGlobalFeedSaved() {
                            emitter.onComplete()
                        }
                    })
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Returns 0 when nothing is stored, so the first fetch asks for everything.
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
