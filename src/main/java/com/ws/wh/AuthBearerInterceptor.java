/*
 * Rebuilds every request passing through an OkHttp client with a bearer Authorization header
 * before the chain proceeds.
 */
package com.ws.wh;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds "Authorization: Bearer" and the signed-in account's cached token to every request.
 */
public class AuthBearerInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token is read again for each request, and header() replaces any Authorization value
        // already on the request.
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", "Bearer " + Account.getCachedAccessToken())
                .build());
    }
}
