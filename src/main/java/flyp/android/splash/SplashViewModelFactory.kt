/*
 * Builds a SplashViewModel from the four dependencies it holds whenever a ViewModelProvider asks
 * for a model, whatever class is requested.
 */
package flyp.android.splash

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import flyp.android.api.FlypAPI
import flyp.android.repository.RemoteRepository
import flyp.android.storage.PreferenceManager
import flyp.android.util.Prefs

class SplashViewModelFactory(val remoteRepository: RemoteRepository, val prefs: Prefs, val flypAPI: FlypAPI, val preferenceManager: PreferenceManager) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked and holds only when the requested class is SplashViewModel.
        return SplashViewModel(remoteRepository, prefs, flypAPI, preferenceManager) as T
    }
}
