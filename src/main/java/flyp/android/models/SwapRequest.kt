package flyp.android.models

/**
 * Wraps a single swapNumber string; data class supplies equality and copy.
 */
data class SwapRequest(val swapNumber: String)
