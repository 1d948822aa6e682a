package com.evrodex.disploy.data.network

import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {
    // The system property points the API at another host (here: the backend stand-in).
    private val BASE_URL = System.getProperty("disploy.apiBaseUrl", "https://api.signage.example/api/")!!

    val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor { msg -> AppLogger.d("HTTP", msg) }.apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        // ── TLS connection spec ───────────────────────────────────────────────
        // COMPATIBLE_TLS restricted to TLS 1.3 down to 1.0.
        // ClearText added as fallback so plain http:// media URLs still work.
        val tlsSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_3,
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_1,
                TlsVersion.TLS_1_0
            )
            .build()

        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .connectionSpecs(listOf(tlsSpec, ConnectionSpec.CLEARTEXT))
            .build()
    }

    /**
     * A client for downloading media (large images/videos) for the offline
     * cache. It is derived from [okHttpClient], sharing its connection pool
     * and dispatcher, but without the [HttpLoggingInterceptor]: logging at
     * Level.BODY buffers the whole body, which stalls large binary downloads.
     */
    val mediaOkHttpClient: OkHttpClient by lazy {
        okHttpClient.newBuilder()
            .apply { interceptors().removeAll { it is HttpLoggingInterceptor } }
            .build()
    }

    val apiService: ApiService by lazy {
        AppLogger.i("NetworkClient", "Initializing Retrofit — base URL: $BASE_URL")
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * API client for large bulk responses. It uses [mediaOkHttpClient] — the
     * shared, pooled connection with no body-logging interceptor — so large
     * response bodies aren't buffered by the logger.
     */
    val bulkApiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(mediaOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
