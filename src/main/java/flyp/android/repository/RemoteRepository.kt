/*
 * Wraps the remote API in RxJava Singles and a Completable, copying results into the shared Client
 * singleton, Prefs and local storage as side effects. Version and country checks turn server
 * responses into booleans, and system plans are emitted only after they have been saved locally.
 * Conversation fetches switch between a full load and an incremental one, based on a timestamp.
 */
package flyp.android.repository

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import flyp.android.FlypApp
import flyp.android.api.CountriesResponse
import flyp.android.api.FlypAPI
import flyp.android.api.VersionResponse
import flyp.android.pojo.Client
import flyp.android.pojo.Country
import flyp.android.pojo.comm.Communication
import flyp.android.pojo.persona.Persona
import flyp.android.pojo.purchase.SystemPlan
import flyp.android.storage.ClientDAO
import flyp.android.tasks.plan.SaveSystemPlansTask
import flyp.android.util.Prefs
import io.reactivex.Completable
import io.reactivex.Single

class RemoteRepository(val api: FlypAPI, val prefs: Prefs) {

    val client: Client = Client.getInstance()
    /**
     * Evaluated once at construction, so a userId assigned later does not change this flag.
     */
    val isNewClient = client.userId == null || client.userId?.isEmpty() == true
    val clientDAO = ClientDAO()

    fun checkMinVersion(): Single<Boolean> {
        return api.checkMinVersion()
                .doOnError { it.printStackTrace() }
                .map {
                    // The server's minimum version is stored on the client before the comparison
                    // runs.
                    client.minVersion = it.version
                    checkNeedsUpdate(it)
                }
    }

    fun checkSupportedCountry(): Single<Boolean> = getCountry()
            .flatMap { country ->
                getSupportedCountries().map {
                    // Supported only when the looked-up country's iso2 appears in the server's
                    // list; only then is it saved as ipCountryCode and persisted.
                    val supported = it.countries.any { c -> c.iso2 == country.iso2 }
                    if (supported) {
                        client.ipCountryCode = country.iso2
                        clientDAO.updateClient(client)
                    }
                    supported
                }
            }

    fun getCountry(): Single<Country> = api.getCountryLookup()
            .doAfterSuccess {
                prefs.currentCountry = it
                client.country = it.name
            }

    fun getSupportedCountries(): Single<CountriesResponse> = api.getSupportedCountries()
            .doAfterSuccess { client.supportedCountries = it.countries }

    /**
     * The returned plans are emitted only after the save task's listener completes the
     * Completable.
     */
    fun getSystemPlans(): Single<MutableList<SystemPlan>> = api.getSystemPlans("solo")
            .flatMap { plans ->
                return@flatMap savePlans(plans).toSingle { plans.toMutableList() }
            }

    fun fetchPersonasLight(userId: String): Single<List<Persona>> = api.getPersonasLight(userId)

    fun getConversations(personaId: String, millis: Long): Single<List<Communication>> {
        // A millis of 0 fetches without paging parameters; any other value asks for at most 40
        // items newer than millis.
        return if (millis == 0L) {
            api.getConversations(personaId, null, null, null)
        } else {
            api.getConversations(personaId, millis, "newer", 40)
        }
    }

    fun getGlobalConversations(millis: Long): Single<List<Communication>> {
        val userId = client.userId
        return if (millis == 0L) {
            api.getUserConversations(userId, null, null, null)
        } else {
            api.getUserConversations(userId, millis, "newer", 40)
        }
    }

    /**
     * Reports only whether the device has a connected active network; no request reaches the
     * server.
     */
    fun checkServerReachable(): Single<Boolean> = Single.create { emitter ->
        val connectivityManager = FlypApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val exists = connectivityManager.activeNetworkInfo?.isConnected == true
        emitter.onSuccess(exists)
    }

    private fun savePlans(plans: List<SystemPlan>): Completable = Completable.create { emitter ->
        val task = SaveSystemPlansTask(FlypApp.getInstance().planDAO, plans,
                SaveSystemPlansTask.SaveSystemPlansListener { emitter.onComplete() })
        // The thread pool executor lets the task run alongside other AsyncTasks instead of
        // queueing on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Compares the server's minimum version with this build's version, component by component
    private fun checkNeedsUpdate(versionResponse: VersionResponse): Boolean {
        val minVersion = versionResponse.version.split('.')
                .map { it.toInt() }.toIntArray()

        val localVersion = "2.4.6".split('.')
                .map { it.toInt() }.toIntArray()

        // For example, a minimum of 2.5.0 against 2.4.6 is equal at index 0, then 5 > 4 at index 1
        // returns true.
        for (x in minVersion.indices) {
            if (minVersion[x] > localVersion[x]) {
                return true
            } else if (minVersion[x] < localVersion[x]) {
                return false
            }
        }

        // Reached when every compared component is equal, so no update is needed.
        return false
    }
}
