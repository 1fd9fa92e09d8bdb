/*
 * Keeps the local persona tables in step with the server through RxJava streams built on FlypAPI
 * and RemoteRepository. A light fetch adds extras to each persona, then updates or creates the
 * matching rows and deletes local personas the server no longer lists. A number swap sends the
 * request and, once the server answers, clears that persona's contact and communication rows
 * before writing the returned persona back. A full resync hands the server list to
 * SavePersonasTask on the shared thread pool. The DAOs default to app-wide instances but can be
 * passed in.
 */
package flyp.android.repository

import android.os.AsyncTask
import android.util.Log

import flyp.android.FlypApp
import flyp.android.api.FlypAPI
import flyp.android.models.SwapRequest
import flyp.android.pojo.Client
import flyp.android.pojo.persona.Persona
import flyp.android.storage.CommContactDAO
import flyp.android.storage.CommGlobalDAO
import flyp.android.storage.ContactDAO
import flyp.android.storage.GreetingDAO
import flyp.android.storage.PersonaDAO
import flyp.android.storage.PlanDAO
import flyp.android.tasks.persona.SavePersonasTask
import flyp.android.util.Prefs
import flyp.android.util.analytics.AnalyticsManager
import flyp.android.util.file.FileUtil
import flyp.android.volley.backend.JsonParser

import io.reactivex.Completable
import io.reactivex.Single

import java.math.BigDecimal

class PersonaRepository(
    val flypAPI: FlypAPI = FlypAPI.instance,
    val personaDAO: PersonaDAO = FlypApp.getInstance().personaDAO,
    val contactDAO: ContactDAO = FlypApp.getInstance().contactDAO,
    val commContactDAO: CommContactDAO = FlypApp.getInstance().commContactDAO,
    val commGlobalDAO: CommGlobalDAO = FlypApp.getInstance().commGlobalDAO,
    val greetingDAO: GreetingDAO = FlypApp.getInstance().greetingDAO,
    val planDAO: PlanDAO = FlypApp.getInstance().planDAO,
    val fileUtil: FileUtil = FileUtil.getInstance(),
    val remoteRepository: RemoteRepository = RemoteRepository(flypAPI,
            Prefs(FlypApp.getAppContext()))
) {

    /**
     * Local data is rewritten only after the server returns a persona, so an API error reaches the
     * subscriber and leaves the local rows untouched.
     */
    fun swapNumber(personaId: String, number: String): Completable {
        return flypAPI.swapNumber(personaId, SwapRequest(number))
                .flatMapCompletable { persona ->
                    swapNumber(persona)
                }
    }

    fun checkSwapNumber(personaId: String): Completable {
        return flypAPI.swapNumberCheck(personaId)
    }

    /**
     * Reads all local personas on the calling thread. Only when at least one is inactive does it
     * go to the network; otherwise it emits false without a request.
     */
    fun checkInActivePersonas(): Single<Boolean> {
        val inactivePersonas = personaDAO.allPersonas.filter { it.isInactive }
        return if (inactivePersonas.isEmpty()) {
            Single.just(false)
        } else {
            fetchPersonasLight()
        }
    }

    fun fetchPersonasLight(): Single<Boolean> = remoteRepository.fetchPersonasLight(Client.getInstance().userId)
            .flatMap { personas ->
                savePersonasLight(personas.map { JsonParser.addPersonaExtras(it, planDAO, fileUtil); it })
            }

    private val client: Client by lazy { Client.getInstance() }

    // Emits true when local personas missing from the server list were deleted.
    private fun savePersonasLight(personas: List<Persona>): Single<Boolean> = Single.fromCallable {
        // This list is a working set that is changed in place. Each persona the server returns is
        // removed from it, so whatever remains is absent on the server.
        val localPersonas = personaDAO.allPersonas

        personas.forEach { newPersona ->
            val oldPersona = personaDAO.getPersonaforId(newPersona.id)
            if (oldPersona != null) {
                // The trial check compares the stored row with the new one, so it has to run
                // before update overwrites that row.
                checkFacebookTrial(oldPersona, newPersona)
                personaDAO.update(newPersona)
            } else {
                personaDAO.create(newPersona)
            }
            localPersonas.firstOrNull { it.id == newPersona.id }?.let { localPersonas.remove(it) }
        }

        Log.d("PersonaRepo", "Size of personas ${localPersonas.size}")
        // For example, with A, B and C stored locally and A and C from the server, B remains, is
        // deleted, and true is emitted. If the server returns all three, false is emitted.
        if (localPersonas.isEmpty())
            return@fromCallable false

        localPersonas.forEach { personaDAO.delete(it.id) }
        true
    }

    private fun checkFacebookTrial(old: Persona, current: Persona) {
        if (AnalyticsManager.shouldTriggerTrialConversion(old, current)) {
            // Because `when` takes the first match, a sku containing both words logs the monthly
            // amount. A sku with neither word logs nothing.
            when {
                old.sku.contains("monthly") -> AnalyticsManager.logTrialPurchase(BigDecimal.valueOf(7.99), "USD")
                old.sku.contains("yearly") -> AnalyticsManager.logTrialPurchase(BigDecimal.valueOf(79.99), "USD")
            }
        }
    }

    private fun resyncPersonas(): Completable {
        return flypAPI.getPersonas(client.userId)
                .flatMapCompletable {
                    savePersonas(it)
                }
    }

    /**
     * The persona row is deleted and created again rather than updated. This happens after its
     * contact and communication rows are dropped. loadModel runs last, after those tables have
     * been cleared.
     */
    private fun swapNumber(persona: Persona): Completable {
        return Completable.fromAction {
            commContactDAO.deleteAllForPersonaId(persona.id)
            commGlobalDAO.deleteAllForPersonaId(persona.id)
            contactDAO.deleteAllForPersona(persona.id)

            personaDAO.delete(persona.id)
            personaDAO.create(persona)
            commGlobalDAO.loadModel(persona.id, contactDAO)
        }
    }

    private fun savePersonas(personas: List<Persona>): Completable {
        // The task's listener emits the saved count and then completes. Completable.fromPublisher
        // ignores the count, so completion depends entirely on that callback.
        return Completable.fromPublisher<Int> { subscriber ->
            SavePersonasTask(FlypApp.getInstance().personaDAO, FlypApp.getInstance().greetingDAO,
                    FlypApp.getInstance().contactDAO, personas,
                    object : SavePersonasTask.SavePersonasListener {
                        override fun onPersonasSaved(saved: Int) {
                            subscriber.onNext(saved)
                            subscriber.onComplete()
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    companion object {
        const val ERROR_PERSONA_EXPIRED = "PersonaExpired"
        const val ERROR_PERSONA_DOES_NOT_EXIST = "error_persona_does_not_exist"
        const val ERROR_PERSONA_DOES_NOT_BELONG_AUTH_USER = "error_persona_does_not_belong_auth_user"
        const val PERSONA_NUMBER_SWAP_DISABLED = "persona_number_swap_disabled"
        const val PERSONA_NUMBER_SWAP_FAILED = "persona_number_swap_failed"
    }

}
