/*
 * Sends trial-purchase events to Facebook and Firebase analytics. It also compares two snapshots
 * of a persona to decide whether a change counts as a trial conversion. Both loggers are created
 * lazily, on first use, from the application context.
 */
package flyp.android.util.analytics

import android.os.Bundle

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import flyp.android.FlypApp
import flyp.android.pojo.persona.Persona
import flyp.android.util.text.DateTimeUtil

import java.math.BigDecimal
import java.util.Currency
import java.util.Date

object AnalyticsManager {
    val facebook: AppEventsLogger by lazy { AppEventsLogger.newLogger(FlypApp.getAppContext()) }
    val firebase: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(FlypApp.getAppContext()) }

    private const val EVENT_TRIAL_CONVERSION = "trial_conversion"
    private const val ARG_PRICE = "price"
    private const val ARG_CURRENCY = "currency"

    /**
     * Milliseconds in a day, 86,400,000; nine days is 777,600,000, which still fits in an Int.
     */
    private const val DAY = 24 * 60 * 60 * 1000

    fun logTrialPurchase(price: BigDecimal, currency: String) {
        facebook.logPurchase(price, Currency.getInstance(currency))
        firebase.logEvent(EVENT_TRIAL_CONVERSION, Bundle().apply {
            // toPlainString keeps the price out of exponent notation.
            putString(ARG_PRICE, price.toPlainString())
            putString(ARG_CURRENCY, currency)
        })
    }

    fun shouldTriggerTrialConversion(old: Persona, new: Persona): Boolean {
        return shouldTriggerTrial(old, new)
    }

    private fun expireDate(persona: Persona): Date {
        return DateTimeUtil.getInstance().parse(persona.expiration)
    }

    private fun createDate(persona: Persona): Date {
        return DateTimeUtil.getInstance().parse(persona.createdAt)
    }

    /**
     * True only when three things hold: the new expiration is later than the old one, the old
     * period from creation to expiration was under nine days, and the old SKU contains iaptrial.
     * For example, created on day 0 and expiring on day 7 gives 7 days, which is under 9.
     */
    private fun shouldTriggerTrial(old: Persona, persona: Persona): Boolean {
        return expireDate(persona) > expireDate(old) &&
                (expireDate(old).time - createDate(old).time) < (DAY * 9) &&
                old.sku.contains("iaptrial")
    }
}
