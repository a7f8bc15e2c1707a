package com.ixdalio.rx.network

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Network {
    private const val BASE_URL = "https://api.example/app/"

    /**
     * When set (e.g. "http://127.0.0.1:43210"), every request goes to this scheme, host and port,
     * keeping its path and query. Unset, the URLs stay as the code names them.
     */
    var host: String? = null

    val networkConfig = NetworkConfig()

    /** Shared by every service; also usable by other code (e.g. image loading). */
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val url = request.url().newBuilder()
        networkConfig.defaultArgs().forEach { (key, value) -> url.addQueryParameter(key, value) }
        host?.let { HttpUrl.parse(it) }?.let { url.scheme(it.scheme()).host(it.host()).port(it.port()) }
        chain.proceed(request.newBuilder().url(url.build()).build())
    }.build()

    private val retrofits = HashMap<String, Retrofit>()

    fun <T> load(service: Class<T>): T = load(service, BASE_URL)

    @Synchronized
    fun <T> load(service: Class<T>, baseUrl: String): T = retrofits.getOrPut(baseUrl) {
        Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create()).build()
    }.create(service)

    class NetworkConfig {
        private var provider: () -> Map<String, String> = { emptyMap() }

        /** The provider is asked on every request; its pairs go out as query parameters. */
        fun setDefaultArgs(provider: () -> Map<String, String>) {
            this.provider = provider
        }

        internal fun defaultArgs(): Map<String, String> = provider()
    }

    interface OnResponseModelListener<T> {
        fun onSuccess(model: T?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    /** Java implementers see onSuccess(List<T>), not List<? extends T>. */
    @JvmSuppressWildcards
    interface OnResponseListListener<T> {
        fun onSuccess(list: List<T>?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseBaseListener {
        fun onSuccess()
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseStringListener {
        fun onSuccess(string: String)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }
}
