package flyp.android.models

/**
 * Holds a single error string, with value equality from data class.
 */
data class SwapError(val error: String)
