/*
 * Logs a subscription purchase event in the background: addJob packs a price, a currency code and
 * a type marker into an intent and enqueues it under job id 0. onHandleWork later acts only on
 * intents carrying that marker and logs the scaled price with its currency.
 */
package flyp.android.receivers

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

class SubscriptionStatusReceiver : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        if (intent.getStringExtra(TYPE) == "subscription status") {
            // The long is divided by 100000000 as a double, so 250000000 is logged as 2.5, and a
            // missing extra reads as 0.
            val price = BigDecimal(intent.getLongExtra(
                    PRICE,
                    0
            ) / 100000000.toDouble())
            AppEventsLogger.newLogger(this)
                    .logPurchase(price, Currency.getInstance(intent.getStringExtra(
                            CURRENCY
                    )))
        }
    }

    companion object {

        val CURRENCY = "currency"
        val PRICE = "price"
        val TYPE = "type"

        fun addJob(context: Context, price: Long, currency: String) {
            val intent = Intent()
            intent.putExtra(PRICE, price)
            intent.putExtra(CURRENCY, currency)
            intent.putExtra(TYPE, "subscription status")
            enqueueWork(
                    context, SubscriptionStatusReceiver::class.java,
                    0, intent
            )
        }

    }

}
