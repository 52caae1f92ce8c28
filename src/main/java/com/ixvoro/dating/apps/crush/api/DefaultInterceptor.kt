/*
 * OkHttp interceptor that adds a basic-auth Authorization header to each request while
 * ServerInstance.DEBUG is true; otherwise requests pass through unchanged.
 */
package com.ixvoro.dating.apps.crush.api

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

class DefaultInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val request = chain!!.request()
        if (ServerInstance.DEBUG) {
            val authorization = Credentials.basic("support", "YOUR_PASSWORD")
            return chain.proceed(
                request.newBuilder()
                    .addHeader("Authorization", authorization)
                    .build()
            )
        }
        return chain.proceed(request)
    }
}
