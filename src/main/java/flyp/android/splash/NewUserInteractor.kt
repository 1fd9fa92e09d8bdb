/*
 * Chooses where a new or unvalidated user goes and posts one Event to dataSource per start() call:
 * without a validation code, Setup on Flex builds and OnBoarding otherwise; with a code, by how
 * long ago validation began.
 */
package flyp.android.splash

import android.arch.lifecycle.MutableLiveData
import flyp.android.config.Build
import flyp.android.pojo.Client
import flyp.android.util.Prefs
import flyp.android.util.kt.d

class NewUserInteractor(private val prefs: Prefs) {
    private val client = Client.getInstance()
    val dataSource = MutableLiveData<Event?>()

    enum class Event {
        OnBoarding,
        Setup,
        ResendValidation,
        StartValidation
    }

    fun start() {
        if (client.validationCode.isNullOrBlank()) {
            if (Build.isFlex()) {
                dataSource.postValue(Event.Setup)
            } else {
                dataSource.postValue(Event.OnBoarding)
            }
        } else {
            val validationTime = prefs.validationTime
            val diff = System.currentTimeMillis() - validationTime
            d(this, "Time left:" + System.currentTimeMillis() + " diff " + diff)
            // The threshold is 5 minutes in milliseconds (300000): a time stored 240000 ms ago
            // gives StartValidation, 300000 ms or more gives ResendValidation.
            if (diff >= 5 * 60 * 1000) {
                dataSource.postValue(Event.ResendValidation)
            } else {
                dataSource.postValue(Event.StartValidation)
            }
        }
    }
}
