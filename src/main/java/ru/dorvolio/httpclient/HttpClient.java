/*
 * Sets up one shared OkHttp client and sends HTTP requests through it or through clients derived
 * from it. A static initialize call builds that client with cookies persisted in shared
 * preferences, 10 s connect and 20 s read/write timeouts and basic logging, and it composes the
 * default User-Agent. It must run before any constructor, Builder.build or static
 * sendRequestAsync, since all of them read the shared client. Each instance sends one blocking
 * request at a time and keeps its response, so status, headers and body are read from the instance
 * afterwards.
 */
package ru.dorvolio.httpclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class HttpClient {
	
	/**
	 * Starts from the shared client through newBuilder, so its cookie jar and logging interceptor
	 * are kept. Only the timeouts, authenticator and interceptors given here are changed, and the
	 * write timeout reuses the socket value.
	 */
	public static final class Builder {
		private long connectionTimeoutMillis = 10000l;
		private long socketTimeoutMillis = 20000l;
		private Authenticator authenticator;
		/**
		 * Created on the first add. Null means none were added, and build skips it.
		 */
		private List<Interceptor> interceptors;
		private List<Interceptor> networkInterceptors;

		public Builder setConnectionTimeoutMillis(final long v) {
			connectionTimeoutMillis = v;
			return this;
		}

		public Builder setSocketTimeoutMillis(final long v) {
			socketTimeoutMillis = v;
			return this;
		}

		public Builder setAuthenticator(final Authenticator authenticator) {
			this.authenticator = authenticator;
			return this;
		}

		public Builder addInterceptor(final Interceptor interceptor) {
			if (interceptors == null) {
				interceptors = new ArrayList<>();
			}
			interceptors.add(interceptor);
			return this;
		}

		public Builder addNetworkInterceptor(final Interceptor interceptor) {
			if (networkInterceptors == null) {
				networkInterceptors = new ArrayList<>();
			}
			networkInterceptors.add(interceptor);
			return this;
		}

		public HttpClient build() {
			// Fails if initialize has not yet set the shared client.
			OkHttpClient.Builder b = defaultHttpClient.newBuilder();
			b.connectTimeout(connectionTimeoutMillis, TimeUnit.MILLISECONDS);
			b.readTimeout(socketTimeoutMillis, TimeUnit.MILLISECONDS);
			b.writeTimeout(socketTimeoutMillis, TimeUnit.MILLISECONDS);
			if (authenticator != null) {
				b.authenticator(authenticator);
			}
			if (interceptors != null) {
				for (Interceptor interceptor : interceptors) {
					// Added after the logging interceptor, which newBuilder copies from the shared
					// client.
					b.addInterceptor(interceptor);
				}
			}
			if (networkInterceptors != null) {
				for (Interceptor interceptor : networkInterceptors) {
					b.addNetworkInterceptor(interceptor);
				}
			}
			return new HttpClient(b.build());
		}
	}

	public enum Method {
		GET, POST, HEAD
	}

	private static String defaultUserAgent = "OkHttp3";
	private static OkHttpClient defaultHttpClient;

	private OkHttpClient httpClient;

	/**
	 * Appended by addHeader and never cleared, so every later request from this instance sends
	 * them all, duplicates included.
	 */
	private List<Pair<String, String>> requestHeaders = new ArrayList<>();

	private String userAgent;
	
	/**
	 * Holds the last sendRequest result until the next one; content caches its body once it has
	 * been read as a string.
	 */
	private Response response;
	private String content;

	public HttpClient() {
		this(defaultHttpClient);
	}

	private HttpClient(OkHttpClient httpClient) {
		this.httpClient = httpClient;
		// Copied at construction, so instances created before initialize keep "OkHttp3".
		userAgent = defaultUserAgent;
	}

	private Request createRequest(String url, Method method, String content) {
		RequestBody body = null;
		if (content != null) {
			// Created with no media type, so the body carries no Content-Type.
			body = RequestBody.create(null, content);
		}
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		// OkHttp rejects a body for GET and HEAD and requires one for POST, so sending POST with
		// null content throws IllegalArgumentException.
		builder.method(method.toString(), body);
		// header replaces any earlier value, but requestHeaders use addHeader, so a User-Agent
		// passed to addHeader is sent as a second value.
		builder.header("User-Agent", userAgent);
		// Sends only the language code, such as "ru" for a Russian locale, without a country.
		builder.header("Accept-Language", Locale.getDefault().getLanguage());
		if (requestHeaders != null) {
			for (Pair<String, String> pair : requestHeaders) {
				builder.addHeader(pair.getFirst(), pair.getSecond());
			}
		}

		return builder.build();
	}

	public static String defaultUserAgent() {
		return defaultUserAgent;
	}

	public static void initialize(Context context, String platformName, String deviceInfo, String osVersion) {
		SetCookieCache cookieCache = new SetCookieCache();
		SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(context);
		PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);

		OkHttpClient.Builder b = new OkHttpClient.Builder();
		b.connectTimeout(10000l, TimeUnit.MILLISECONDS);
		b.readTimeout(20000l, TimeUnit.MILLISECONDS);
		b.writeTimeout(20000l, TimeUnit.MILLISECONDS);
		b.addInterceptor(loggingInterceptor());
		b.cookieJar(cookieJar);
		defaultHttpClient = b.build();

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String appName = removeSpaces(context.getString(pInfo.applicationInfo.labelRes));
			String versionName = pInfo.versionName;
			// For the label "My App", version 6.27.0 and platform "Android TV" this gives
			// "My_App/6.27.0 Android_TV <deviceInfo> <osVersion>". Only the first parts have spaces
			// replaced.
			defaultUserAgent = appName + "/" + removeSpaces(versionName) + " " + removeSpaces(platformName) + " " + deviceInfo
					+ " " + osVersion;
		} catch (PackageManager.NameNotFoundException e) {
			// The shared client is already built at this point, so requests still work, only with
			// the User-Agent "unknown".
			e.printStackTrace();
			defaultUserAgent = "unknown";
		}
	}

	private static Interceptor loggingInterceptor() {
		// BASIC logs only the request line and the response status, time and size, without headers
		// or bodies.
		HttpLoggingInterceptor.Logger logger = message -> Timber.tag("HttpClient").d(message);
		HttpLoggingInterceptor result = new HttpLoggingInterceptor(logger);
		result.setLevel(HttpLoggingInterceptor.Level.BASIC);
		return result;
	}

	private static String removeSpaces(String value) {
		return value.replace(' ', '_');
	}
	
	/**
	 * Discards the response. Closing the body releases the connection, and both outcomes are only
	 * logged.
	 */
	public static void sendRequestAsync(String url, String userAgent) {
		sendRequestAsync(url, userAgent, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v("HttpClient", "Async request failed " + url);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.body().close();
				Log.v("HttpClient", "Async request completed " + url);
			}
		});
	}

	public static void sendRequestAsync(String url, String userAgent, Callback callback) {
		if (userAgent == null) {
			userAgent = defaultUserAgent();
		}
		Request request;
		try {
			Request.Builder b = new Request.Builder();
			b.url(url);
			b.header("User-Agent", userAgent);
			b.method(Method.GET.toString(), null);
			request = b.build();
		} catch (IllegalArgumentException exc) {
			// An unparsable URL makes url() throw. The failure is passed to the callback at once
			// on the caller's thread, with a null Call.
			callback.onFailure(null, new IOException("Illegal URL " + url, exc));
			return;
		}

		// Always runs on the shared client, never on a Builder-made one, and the callback runs on
		// an OkHttp worker thread.
		defaultHttpClient.newCall(request).enqueue(callback);
	}

	public void addHeader(String name, String value) {
		requestHeaders.add(new Pair<>(name, value));
	}

	public Call.Factory callFactory() {
		return httpClient;
	}

	public void close() {
		if (response == null) {
			return;
		}
		
		response.body().close();
	}

	/**
	 * A response body can be read only once, so the string is cached for repeated calls. It cannot
	 * be read here after getContentReader has consumed it.
	 */
	public String getContent() throws IOException {
		if (response == null) {
			throw new RuntimeException("Unable to get content — perform request first");
		}
		
		if (content == null) {
			content = response.body().string();
		}
		
		return content;
	}

	public Reader getContentReader() {
		if (response == null) {
			throw new RuntimeException("Unable to get content — perform request first");
		}
		
		return response.body().charStream();
	}

	public String getHeader(String name) {
		if (response == null) {
			// Returns null before any request, whereas the content getters throw in that case.
			return null;
		}
		
		return response.header(name);
	}	

	public int getStatusCode() {
		return response.code();
	}

	public void sendRequest(String url) throws IOException {
		sendRequest(url, Method.GET, null);
	}

	public void sendRequest(String url, Method method, String body) throws IOException {
		// A null method is treated as GET.
		if (method == null) {
			method = Method.GET;
		}

		// The previous response is closed and cleared before executing so that if execute() throws,
		// no stale response or content from the previous request remains.
		close();
		response = null;
		content = null;
		Request request = createRequest(url, method, body);
		// Blocks the calling thread. Error statuses such as 404 return normally and only transport
		// failures throw.
		response = httpClient.newCall(request).execute();
	}

	public HttpClient setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}
}
