package flyp.android.models

import flyp.android.pojo.greeting.Greeting

/**
 * Bundles a Greeting payload with a type string in one value.
 */
data class CallAction(val data: Greeting, val type: String)
