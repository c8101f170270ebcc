package ru.dorvolio.auth;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import ru.dorvolio.auth.data.Account;

/**
 * Sends the contractor's token with each request (an expired one is renewed first) and, as the
 * client's authenticator, renews it once when the server answers 401.
 */
public class ContractorAuthInterceptor implements Interceptor, Authenticator {
	private static final String HEADER = "Authorization";
	private static final String SCHEME = "Bearer ";

	private final ContractorAuth auth;

	public ContractorAuthInterceptor(ContractorAuth auth) {
		this.auth = auth;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Account account = auth.currentAccount().blockingGet();
		if (account.getToken().isExpired()) {
			account = auth.refresh(account.getToken().getAccessToken());
		}
		return chain.proceed(withToken(chain.request(), account));
	}

	@Override
	public Request authenticate(Route route, Response response) {
		// A request that was already sent with a renewed token is not tried a third time.
		if (response.priorResponse() != null) {
			return null;
		}
		String sent = response.request().header(HEADER);
		String refused = sent != null && sent.startsWith(SCHEME) ? sent.substring(SCHEME.length()) : null;
		return withToken(response.request(), auth.refresh(refused));
	}

	private static Request withToken(Request request, Account account) {
		return request.newBuilder()
				.header(HEADER, SCHEME + account.getToken().getAccessToken())
				.build();
	}
}
