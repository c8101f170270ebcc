/*
 * Adds fixed headers to each outgoing OkHttp request, overwriting any values the request already
 * had under those names.
 */
package ru.dorvolio.httpclient;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the given headers on every request, replacing values already there.
 */
public class HeaderInterceptor implements Interceptor {
	private final Map<String, String> headers;

	public HeaderInterceptor(Map<String, String> headers) {
		// Copied, so later changes to the caller's map do not change what is sent.
		this.headers = new HashMap<>(headers);
	}

	public static Interceptor userAgent(String userAgent) {
		return new HeaderInterceptor(Collections.singletonMap("User-Agent", userAgent));
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request.Builder builder = chain.request().newBuilder();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// header() replaces any existing values under the name instead of appending another.
			builder.header(header.getKey(), header.getValue());
		}
		return chain.proceed(builder.build());
	}
}
