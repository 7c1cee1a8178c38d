package agency.falah.imhungry.data

import agency.falah.imhungry.R
import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend client on the `api_base_url` resource. [init] must run before the first call;
 * every request carries `Authorization: Bearer <token>` while a session token is stored.
 */
object ApiClient {
    private lateinit var baseUrl: String

    fun init(context: Context) {
        baseUrl = context.getString(R.string.api_base_url)
    }

    val service: ApiService by lazy {
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val token = Session.token
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
