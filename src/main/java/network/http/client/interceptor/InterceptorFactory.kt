package network.http.client.interceptor

import android.util.Log
import okhttp3.Interceptor

/**
 * Builds the interceptor of the app's HTTP client, which writes each request and the status of its
 * response to the log.
 */
object InterceptorFactory {
    private const val TAG = "HttpClient"

    fun create(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        // proceed throws on a network failure, and then only the request line is logged.
        val response = chain.proceed(request)
        Log.d(TAG, "<-- ${response.code} ${request.url}")
        response
    }
}
