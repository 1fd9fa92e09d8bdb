/*
 * Carries the version string that checkMinVersion in FlypAPI returns.
 */
package flyp.android.api

data class VersionResponse(
    val version: String
)
