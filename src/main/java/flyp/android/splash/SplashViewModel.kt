/*
 * Drives the splash screen's start-up sequence and reports each outcome through LiveData that the
 * screen observes. startInitialCheck runs three remote requests together and posts either
 * needUpdate or initialCheck, depending on the version check; the caller subscribes to the
 * returned Single. After that, onInitialCheckFinished branches on whether the repository marks the
 * client as new. New clients hand off to NewUserInteractor, whose events arrive through
 * getNewUserLiveData. Existing clients run ExistingUserInteractor and end in either
 * startupFinished or error.
 */
package flyp.android.splash

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import flyp.android.FlypApp
import flyp.android.R
import flyp.android.api.FlypAPI
import flyp.android.pojo.purchase.SystemPlan
import flyp.android.repository.RemoteRepository
import flyp.android.storage.PreferenceManager
import flyp.android.util.Prefs

import io.reactivex.Single
import io.reactivex.functions.Function3

class SplashViewModel(val remoteRepository: RemoteRepository, val prefs: Prefs, val flypAPI: FlypAPI, val preferenceManager: PreferenceManager): ViewModel() {
    val initialCheck = MutableLiveData<Boolean>()
    val needUpdate = MutableLiveData<Boolean>()
    val startupFinished = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()

    /**
     * Both interactors are lazy, so only the one for the branch actually taken is ever built.
     */
    private val newUserInteractor by lazy { NewUserInteractor(prefs) }
    private val existingUserInteractor by lazy { ExistingUserInteractor(flypAPI, preferenceManager, prefs) }

    companion object {
        const val COUNTRY_NOT_SUPPORTED = "country_not_supported"
        const val NEEDS_UPGRADE = "needs_upgrade"
    }

    fun getNewUserLiveData() : MutableLiveData<NewUserInteractor.Event?> {
        return newUserInteractor.dataSource
    }

    fun startInitialCheck() : Single<Boolean> {
        // zip emits only after all three requests succeed; if any one fails, the subscriber's
        // error path runs instead, which retry turns into the error bar.
        return Single.zip(remoteRepository.checkMinVersion(), remoteRepository.checkSupportedCountry(), remoteRepository.getSystemPlans(),
            Function3 { needUpgrade: Boolean, countrySupported: Boolean, systemPlans: List<SystemPlan> ->
                return@Function3 if (needUpgrade) {
                    // On this path initialCheck is never posted and the Single yields false, so
                    // start-up goes no further than the update prompt.
                    needUpdate.postValue(true)
                    false
                } else {
                    initialCheck.postValue(true)
                    true
                }
            })
    }

    fun onInitialCheckFinished(){
        if(remoteRepository.isNewClient){
            newUserInteractor.start()
        } else {
            existingUserInteractor.start()
                .subscribe({
                    startupFinished.postValue(true)
                }, {
                    error.postValue("ExistingUserError " + it.localizedMessage)
                })
        }
    }

    /**
     * Runs the start-up check again, from the error bar's Retry; a new failure shows the bar
     * again.
     */
    fun retry() {
        startInitialCheck().subscribe({}, {
            error.postValue(FlypApp.getInstance().getString(R.string.error_server_title))
        })
    }
}
