/*
 * Plain value holder for one country's dial code, name and iso2 string.
 */
package flyp.android.api

data class CountryResponse(
    val dialCode: String,
    val name: String,
    val iso2: String
)
