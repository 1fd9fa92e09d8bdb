/*
 * Splash screen that runs the startup checks through SplashViewModel and routes to the next
 * screen. onCreate builds the view model and attaches every observer once; onStart starts the
 * initial check and onPause cancels it, so the check reruns each time the screen returns. New-user
 * events open setup, onboarding or validation screens, startupFinished opens MainActivity after
 * FileManager loads, and failures show an indefinite Snackbar with Retry. Each navigation finishes
 * this activity.
 */
package flyp.android.splash

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.VisibleForTesting
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import flyp.android.FlypApp
import flyp.android.R
import flyp.android.activities.MainActivity
import flyp.android.activities.OnboardActivity
import flyp.android.activities.ResendValidationActivity
import flyp.android.activities.SetupActivity
import flyp.android.activities.ValidateActivity
import flyp.android.api.FlypAPI
import flyp.android.config.Build
import flyp.android.pojo.Client
import flyp.android.repository.RemoteRepository
import flyp.android.storage.PersonaDAO
import flyp.android.storage.PreferenceManager
import flyp.android.util.Prefs
import flyp.android.util.analytics.StatTracker
import flyp.android.util.file.FileManager
import flyp.android.util.text.TextUtil
import flyp.android.views.activities.SplashView
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class SplashActivity : AppCompatActivity() {
    private val statTracker: StatTracker by lazy { StatTracker() }
    private val flypAPI = FlypAPI.instance
    private lateinit var viewModel: SplashViewModel
    private val prefs: Prefs by lazy { Prefs(this) }
    private val disposable = CompositeDisposable()

    private val personaDao: PersonaDAO
        get() = FlypApp.getInstance().personaDAO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Set from the count of locally stored personas before onAppLaunch is called below.
        statTracker.subQuantity = personaDao.allPersonas.size
        findViewById<SplashView>(R.id.splashRoot).run {
            if (Build.isFlyp()) {
                animate(this@SplashActivity)
            } else {
                removeAnimation()
            }
            // Version text is hidden when Build.isKddi() is true; Solo builds show it only when
            // not release, so a Solo release build hides it.
            if (!Build.isKddi() && (!Build.isSolo() || !Build.isRelease())) {
                setVersion("2.4.6.66" + TextUtil.getBuildText())
            }
        }
        statTracker.onAppLaunch("SplashActivity")
        viewModel = ViewModelProviders.of(this, SplashViewModelFactory(RemoteRepository(flypAPI, prefs), prefs, flypAPI, PreferenceManager.getInstance())).get(SplashViewModel::class.java)
        // Observed once, here: observers added on each start would all run, and be handed the last
        // values again.
        viewModel.error.observe(this, Observer {
            // Retry hands control back to the view model; with LENGTH_INDEFINITE the bar stays
            // until the action is used.
            Snackbar.make(findViewById(android.R.id.content), it!!, Snackbar.LENGTH_INDEFINITE).setAction("Retry", {
                viewModel.retry()
            }).show()
        })
        viewModel.getNewUserLiveData().observe(this@SplashActivity, Observer {
            it?.let {
                // Each branch starts its target activity and finishes the splash; a null event is
                // skipped by the let.
                when (it) {
                    NewUserInteractor.Event.Setup -> startSetup()
                    NewUserInteractor.Event.OnBoarding -> startOnboarding()
                    NewUserInteractor.Event.ResendValidation -> resendValidation()
                    NewUserInteractor.Event.StartValidation -> startValidation()
                    else -> {
                    }
                }
            }

        })
        // The emitted value is ignored; any emission moves the view model to its next stage.
        viewModel.initialCheck.observe(this, Observer {
            viewModel.onInitialCheckFinished()
        })
        viewModel.startupFinished.observe(this, Observer {
            startMain()
        })
        viewModel.needUpdate.observe(this, Observer {
            // The bar stays until OK opens the store page.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.please_upgrade_to_latest_version) + " (" + Client.getInstance().minVersion + ").", Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=solo.android&hl=en")))
                // Finishing keeps the splash out of the back stack behind the store page.
                finish()
            }).show()
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including after returning from another screen, because onPause
        // disposes the running check.
        startInitialCheck()

    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun startInitialCheck() {
        // Clearing first leaves only the new subscription; the success value is ignored here and
        // any error posts the server error text to the error bar.
        disposable.clear()
        disposable.add(viewModel.startInitialCheck().subscribe(Consumer {
        }, Consumer {
            viewModel.error.postValue(getString(R.string.error_server_title))
        }))
    }

    override fun onPause() {
        super.onPause()
        // clear() disposes the check and any pending FileManager call but keeps the container
        // usable for the next onStart.
        disposable.clear()
    }

    private fun startSetup() {
        startActivity(Intent(this@SplashActivity, SetupActivity::class.java))
        finish()
    }

    private fun startOnboarding() {
        startActivity(Intent(this@SplashActivity, OnboardActivity::class.java))
        finish()
    }

    private fun resendValidation() {
        startActivity(Intent(this@SplashActivity, ResendValidationActivity::class.java))
        finish()
    }

    private fun startValidation() {
        startActivity(Intent(this@SplashActivity, ValidateActivity::class.java))
        finish()
    }

    private fun startMain() {
        // MainActivity opens only if FileManager initialises; if it throws, the error bar offers Retry.
        disposable.add(Single.fromCallable { FileManager.getInstance(FlypApp.getInstance()) }.subscribe(Consumer {
            startMainActivity()
        }, Consumer {
            viewModel.error.postValue(getString(R.string.cannot_startup_app))
        }))
    }

    private fun startMainActivity() {
        val toMain = Intent(this@SplashActivity, MainActivity::class.java)
        // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
        // stacking another copy over them.
        toMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(toMain)
        finish()
    }
}
