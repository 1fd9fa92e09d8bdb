/*
 * Declares the app's REST endpoints as Retrofit methods that return RxJava Single or Completable
 * results, and builds one shared client for them. The lazily built instance joins the backend base
 * URL, Gson for JSON bodies and an OkHttp client whose interceptor adds the user ID, auth token,
 * platform and User-Agent headers to each request. Path templates such as USER_PATH hold
 * placeholders that the matching @Path argument fills at call time. Builds that are not release
 * builds also log request and response headers, with the auth token hidden.
 */
package flyp.android.api

import flyp.android.config.Build
import flyp.android.models.Call
import flyp.android.models.ResyncResponse
import flyp.android.models.SwapRequest
import flyp.android.models.TokenRequest
import flyp.android.pojo.Country
import flyp.android.pojo.Client
import flyp.android.pojo.comm.Communication
import flyp.android.pojo.persona.Persona
import flyp.android.pojo.purchase.ProductInfo
import flyp.android.pojo.purchase.SystemPlan
import flyp.android.volley.backend.VolleyBackend

import io.reactivex.Completable
import io.reactivex.Single

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FlypAPI {

    @GET(MIN_VERSION)
    fun checkMinVersion(): Single<VersionResponse>

    /**
     * USER_PATH is joined in at compile time as user/{userId}, and Retrofit fills the placeholder
     * from the userId argument.
     */
    @POST("$USER_PATH/device-token")
    fun setDeviceToken(@Path("userId") userId: String, @Body tokenRequest: TokenRequest): Completable

    @POST("persona/{personaId}/swap")
    fun swapNumber(@Path("personaId") personaId: String, @Body swapRequest: SwapRequest): Single<Persona>

    @POST("persona/{personaId}/swap/check")
    fun swapNumberCheck(@Path("personaId") personaId: String): Completable

    @GET("$USER_PATH/available-products")
    fun getSkuS(@Path("userId") userId: String): Single<List<ProductInfo>>

    @GET("$USER_PATH/persona?outputSelector=personas")
    fun getPersonasLight(@Path("userId") userId: String): Single<List<Persona>>

    @GET("$USER_PATH/persona")
    fun getPersonas(@Path("userId") userId: String): Single<List<Persona>>

    @GET(COUNTRY_LOOKUP)
    fun getCountryLookup(): Single<Country>

    @GET(COUNTRY_SUPPORTED)
    fun getSupportedCountries(): Single<CountriesResponse>

    @GET("purchase/available-phone-numbers")
    fun getAvailableNumbers(
        @Query("limit") limit: Int
    ): Single<List<String>>

    @GET("$USER_PATH/resynch?overrideResynch=true")
    fun checkResync(@Path("userId") userId: String): Single<ResyncResponse>

    @POST("$USER_PATH/resynch")
    fun resyncUser(@Path("userId") userId: String): Single<ResyncResponse>

    @GET("$PERSONA_PATH/conversation")
    fun getConversations(
        @Path("persona") persona: String,
        @Query("start") start: Long?,
        @Query("direction") direction: String?,
        @Query("limit") limit: Int?
    ): Single<List<Communication>>

    @POST("call-action/{call_id}")
    fun postCallAction(@Path("call_id") callId: String, @Body call: Call): Completable

    @GET("plan")
    fun getSystemPlans(@Query("systemId") id: String): Single<List<SystemPlan>>

    @GET("$USER_PATH/conversation")
    fun getUserConversations(
        @Path("userId") userId: String,
        @Query("start") start: Long?,
        @Query("direction") direction: String?,
        @Query("limit") limit: Int?
    ): Single<List<Communication>>

    companion object {

        // Kotlin's default lazy is synchronized, so the client is built once, on first access,
        // even when several threads reach it at once.
        val instance: FlypAPI by lazy {
            val client = Client.getInstance()
            // Retrofit rejects a base URL that does not end in "/". createAsync makes each call
            // run through OkHttp's own dispatcher, so subscribers do not need a scheduler for the
            // network work.
            val flypApiBuilder = Retrofit.Builder().baseUrl(VolleyBackend.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .addConverterFactory(GsonConverterFactory.create())
            val clientBuilder = OkHttpClient.Builder()

            clientBuilder.addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val userAgent = System.getProperty("http.agent")
                    val newRequestBuilder = chain.request().newBuilder()
                    // Client fields are read on every request, not when the client is built, so
                    // later values are used. A header is set only when its value is non-blank, and
                    // header() replaces any earlier value with that name.
                    if (!client.userId.isNullOrBlank()) newRequestBuilder.header(
                        USER_ID, client.userId!!
                    )
                    if (!client.authToken.isNullOrBlank()) newRequestBuilder.header(
                        AUTH_TOKEN,
                        client.authToken!!
                    )

                    return chain.proceed(
                        newRequestBuilder
                            .header(PLATFORM_HEADER, "android")
                            .header("User-Agent", "Solo/2.4.6 $userAgent")
                            .build()
                    )
                }


            })

            if (!Build.isRelease()) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.redactHeader(AUTH_TOKEN)
                // As a network interceptor, it logs headers added by the interceptor above and by
                // OkHttp itself.
                clientBuilder.addNetworkInterceptor(loggingInterceptor)
            }

            return@lazy flypApiBuilder.client(clientBuilder.build()).build()
                .create(FlypAPI::class.java)
        }

        // Annotation arguments must be compile-time constants, so names used in @GET and @POST are
        // const. The header names are used only at run time.
        private const val PLATFORM_HEADER = "X-Flyp-Device-Platform"
        private val AUTH_TOKEN = "X-Flyp-Auth-Token"
        private val USER_ID = "X-Flyp-User-ID"
        const val MIN_VERSION = "version/minimum/supported"
        const val COUNTRY_LOOKUP = "location/country/ip-address"
        const val COUNTRY_SUPPORTED = "countries/supported"
        const val USER_PATH = "user/{userId}"
        const val PERSONA_PATH = "persona/{persona}"
    }
}
