/*
 * Holds the country list returned by the supported-countries request in FlypAPI.
 */
package flyp.android.api

import flyp.android.pojo.Country

import java.util.ArrayList

data class CountriesResponse(
    val countries: ArrayList<Country>
)
