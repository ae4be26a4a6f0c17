/*
 * Adds a fixed Authorization header to each outgoing OkHttp request before passing it down the
 * chain.
 */
package de.pelvera.geotracker.retrofit

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthenticationInterceptor (pToken: String) : Interceptor {
    private val token: String = pToken

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
            .header("Authorization", token)
        val request = builder.build()
        return chain.proceed(request)
    }
}
