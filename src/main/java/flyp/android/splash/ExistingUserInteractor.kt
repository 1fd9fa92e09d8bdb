/*
 * Performs the startup sync for an already registered user: start() returns one Single that,
 * except on Solo builds, first loads SKUs into SkuUtil, then asks the API whether the user needs a
 * resync and resyncs if so. Personas are refetched and saved only when a resync happened or none
 * are stored locally; otherwise it emits 0.
 */
package flyp.android.splash

import android.os.AsyncTask
import android.support.annotation.VisibleForTesting
import flyp.android.FlypApp
import flyp.android.api.FlypAPI
import flyp.android.config.Build
import flyp.android.pojo.Client
import flyp.android.pojo.persona.Persona
import flyp.android.pojo.purchase.ProductInfo
import flyp.android.storage.PreferenceManager
import flyp.android.tasks.persona.SavePersonasTask
import flyp.android.util.Prefs
import flyp.android.util.feature.SkuUtil
import io.reactivex.Single

class ExistingUserInteractor(private val flypAPI: FlypAPI, val preferenceManager: PreferenceManager, val prefs: Prefs) {
    private val client by lazy {
        Client.getInstance()
    }
    private val skuUtil = SkuUtil.getInstance(preferenceManager)

    fun start(): Single<Int> {
        // Set synchronously before the chain is built, so it is false even if a later step fails.
        prefs.fcmTokenSent = false
        return if (Build.isSolo()) {
            checkAndResyncUser()
                    .flatMap {
                        // Reads resync from the value checkAndResyncUser passes on, which after a
                        // resync is the resyncUser response rather than the checkResync one.
                        if (it.resync || FlypApp.getInstance().personaDAO.allPersonas.isEmpty()) {
                            fetchPersonas().flatMap {
                                savePersonas(it)
                            }.doOnSuccess {
                                // Runs only after savePersonas emits, so a failed fetch or save
                                // leaves the message sync flag untouched.
                                setNeedToSyncMessages(prefs)
                            }
                        } else {
                            Single.just(0)
                        }
                    }
        } else {
            getSkus()
                    .flatMap {
                        checkAndResyncUser()
                    }
                    .flatMap {
                        if (it.resync || FlypApp.getInstance().personaDAO.allPersonas.isEmpty()) {
                            fetchPersonas().flatMap {
                                savePersonas(it)
                            }.doOnSuccess {
                                setNeedToSyncMessages(prefs)
                            }
                        } else {
                            Single.just(0)
                        }
                    }
        }
    }

    /**
     * skuUtil receives the list as a side effect; the next step in start() ignores the list
     * itself.
     */
    private fun getSkus(): Single<List<ProductInfo>> = flypAPI.getSkuS(client.userId).doOnSuccess(skuUtil::setSkus)

    private fun checkAndResyncUser() =
            flypAPI
                    .checkResync(client.userId)
                    .flatMap {
                        if (it.resync) {
                            flypAPI.resyncUser(client.userId)
                        } else {
                            Single.just(it)
                        }
                     }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun fetchPersonas(): Single<List<Persona>> {
        // The server list is cast to ArrayList and every locally stored persona is appended to it,
        // so 3 fetched plus 2 stored emits 5 entries.
        return flypAPI.getPersonas(client.userId).map {
            (it as ArrayList).addAll(ArrayList<Persona>(FlypApp.getInstance().personaDAO.allPersonas))
            return@map it
        }
    }

    /**
     * The task runs on the AsyncTask thread pool; its listener emits the saved count and then
     * completes, which the Single takes as its value.
     */
    internal fun savePersonas(personas: List<Persona>): Single<Int> = Single.fromPublisher { emitter ->
        FlypApp.getInstance().run {
            SavePersonasTask(personaDAO, greetingDAO, contactDAO, personas, object : SavePersonasTask.SavePersonasListener {
                override fun onPersonasSaved(numPersonas: Int) {
                    emitter.onNext(numPersonas)
                    emitter.onComplete()
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
