package flyp.android.models

/**
 * Wraps a single deviceToken string; data class supplies equality and toString.
 */
data class TokenRequest(val deviceToken: String)
