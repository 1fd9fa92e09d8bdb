package flyp.android.models

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON key "resynch" onto the Kotlin property resync.
 */
data class ResyncResponse(@SerializedName("resynch") val resync: Boolean)
