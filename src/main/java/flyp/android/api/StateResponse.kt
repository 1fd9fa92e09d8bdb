/*
 * Pairs a StateType outcome with an optional message, null by default.
 */
package flyp.android.api

data class StateResponse(
    val stateType: StateType,
    val message: String? = null
)
