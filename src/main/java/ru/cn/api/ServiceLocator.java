/*
 * Builds Retrofit clients for backend services whose base URLs come from a registry lookup. The
 * first call that needs a service fetches a WhereAmI reply from the registry at Config.API_URL and
 * caches it in a static field. It also caches the reply's contractor and registers one auth
 * interceptor per auth-typed service, keyed by contractor id. Each factory method then picks a
 * service of its type from the cached reply, adds that contractor's interceptor when needed, and
 * attaches a Gson converter. clearWhereAmI drops the cached reply, so the next lookup queries the
 * registry again.
 */
package ru.cn.api;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Interceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.cn.api.appconfig.retrofit.AppConfigAPI;
import ru.cn.api.catalogue.RubricItemGuideTypeDeserializer;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.RubricOption;
import ru.cn.api.catalogue.retrofit.CatalogueApi;
import ru.cn.api.catalogue.retrofit.RubricOptionTypeDeserializer;
import ru.cn.api.catalogue.retrofit.RubricUiHintDeserializer;
import ru.cn.api.iptv.retrofit.IPTVConverterFactory;
import ru.cn.api.iptv.retrofit.IptvApi;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.retrofit.MediaLocatorApi;
import ru.cn.api.medialocator.retrofit.RipStatusDeserializer;
import ru.cn.api.medialocator.retrofit.StreamingTypeDeserializer;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.ContractorImage;
import ru.cn.api.registry.replies.ContractorsList;
import ru.cn.api.registry.replies.Service;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.registry.retrofit.ImageProfileTypeDeserializer;
import ru.cn.api.registry.retrofit.RegistryApi;
import ru.cn.api.registry.retrofit.SupportedOfficeIdiomsDeserializer;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.api.tv.retrofit.ChannelCategoriesDeserializer;
import ru.cn.api.tv.retrofit.DescriptionExcluder;
import ru.cn.api.tv.retrofit.ImageProfileSerializer;
import ru.cn.api.tv.retrofit.MediaGuideApi;
import ru.cn.api.userdata.replies.Attributes;
import ru.cn.api.userdata.replies.ChangeOperation;
import ru.cn.api.userdata.retrofit.AttributesDeserializer;
import ru.cn.api.userdata.retrofit.AttributesSerializer;
import ru.cn.api.userdata.retrofit.ChangeOperationSerializer;
import ru.cn.api.userdata.retrofit.UserDataApi;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.auth.Auth;
import ru.dorvolio.auth.ContractorAuth;
import ru.dorvolio.auth.ContractorAuthInterceptor;
import ru.dorvolio.gson.UnixSecondsDateTypeAdapter;
import ru.dorvolio.httpclient.HeaderInterceptor;
import ru.dorvolio.httpclient.HttpClient;
import ru.dorvolio.moneyminer_api.data.retrofit.MoneyMinerAPI;
import ru.dorvolio.promoblock_api.retrofit.PromoBlockAPI;
import ru.dorvolio.promoblock_api.typeadapter.CreativeContentTypeAdapterFactory;
import ru.dorvolio.promocode_api.PromoCodeUrlFactory;

/**
 * All members are static, so the cached registry reply, the contractor cache and the interceptor
 * map are shared by every caller in the process.
 */
public class ServiceLocator {
	/**
	 * Built once in the static block and shared by every client here except iptv, which uses
	 * IPTVConverterFactory, and promoBlockAPI, which builds its own Gson.
	 */
	private static final Converter.Factory JSON_CONVERTER ;
	/**
	 * Keyed by contractor id. It is written by updateServices and read by getAuthenticator, and
	 * both lock on the map itself rather than on the class.
	 */
	private static final Map<Long, ContractorAuthInterceptor> CONTRACTOR_AUTH_INTERCEPTORS;

	/**
	 * Null means the registry has not been queried yet or clearWhereAmI reset it; getWhereAmI
	 * refills it on demand.
	 */
	private static WhereAmI _whereAmI = null;
	/**
	 * Filled by getWhereAmI and getContractor; both are static synchronized, so access is
	 * serialized on the class lock.
	 */
	private static LongSparseArray<Contractor> contractors = new LongSparseArray<>();

	static {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Rip.StreamingType.class, new StreamingTypeDeserializer());
		builder.registerTypeAdapter(Rip.RipStatus.class, new RipStatusDeserializer());
		builder.registerTypeAdapter(ChannelInfo.CategoryType.class, new ChannelCategoriesDeserializer());
		builder.registerTypeAdapter(TelecastImage.Profile.class, new ImageProfileSerializer());
		builder.registerTypeAdapter(Rubric.UiHintType.class, new RubricUiHintDeserializer());
		builder.registerTypeAdapter(RubricOption.RubricOptionType.class, new RubricOptionTypeDeserializer());
		builder.registerTypeAdapter(CatalogueItem.MediaGuideType.class, new RubricItemGuideTypeDeserializer());
		builder.registerTypeAdapter(ContractorImage.ProfileType.class, new ImageProfileTypeDeserializer());
		builder.registerTypeAdapter(Contractor.SupportedOfficeIdioms.class, new SupportedOfficeIdiomsDeserializer());
		builder.registerTypeAdapter(Attributes.class, new AttributesDeserializer());
		builder.registerTypeAdapter(Attributes.class, new AttributesSerializer());
		builder.registerTypeAdapter(ChangeOperation.class, new ChangeOperationSerializer());

		// On TV builds the strategy applies only to deserialization, so fields it matches are
		// skipped when parsing replies but still written when serializing.
		if (Utils.isTV()) {
			builder.addDeserializationExclusionStrategy(new DescriptionExcluder());
		}

		JSON_CONVERTER = GsonConverterFactory.create(builder.create());

		CONTRACTOR_AUTH_INTERCEPTORS = new HashMap<>();
	}

	/**
	 * Needs no authentication. It returns null when the registry lists no appconfig service;
	 * otherwise it uses the first appconfig service in reply order.
	 */
	public static AppConfigAPI appConfigAPI() throws Exception {
		Service service = getRegistryService(Service.Type.appconfig);

		if (service == null) {
			return null;
		}

		// Passing only null leaves the varargs array empty, so the client gets just the header
		// interceptor.
		okhttp3.Call.Factory client = createCallFactory(null);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(AppConfigAPI.class);
	}

	public static CatalogueApi catalogue() throws Exception {
		Service service = getRegistryService(Service.Type.catalogue);

		if (service == null) {
			return null;
		}

		// Looking up the service first guarantees getWhereAmI has run, so the interceptor map is
		// already filled when it is read here.
		ContractorAuthInterceptor authenticator = getAuthenticator(service.getContractorId());

		if (authenticator == null) {
			// Unlike mediaLocator and userData, the catalogue client refuses to be built without
			// an authenticator.
			throw new IllegalStateException("Missing authenticator for catalogue");
		}

		// The same object is installed both as the OkHttp Authenticator and as an application
		// interceptor.
		okhttp3.Call.Factory client = createCallFactory(authenticator, authenticator);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(CatalogueApi.class);
	}

	public static void clearWhereAmI() {
		_whereAmI = null;
	}

	/**
	 * Collects the contractor ids of every service of the given type and fetches them in one
	 * registry call, for example ids 3 and 7 become "3,7". Registry-lookup errors propagate, but a
	 * failed contractors request is printed and yields null.
	 */
	public static List<Contractor> contractorsByService(Service.Type serviceType) throws Exception {
		List<Service> serviceList = getRegistryServices(serviceType);
		List<Long> ids = new ArrayList<>();

		for (Service service : serviceList) {
			ids.add(service.getContractorId());
		}

		try {
			ContractorsList contractorsList = registry()
					.contractors(TextUtils.join(",", ids))
					.blockingGet();

			return contractorsList.contractors;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Null interceptors and a null authenticator are skipped, so callers can pass a possibly
	 * missing ContractorAuthInterceptor without checking it.
	 */
	private static okhttp3.Call.Factory createCallFactory(Authenticator authenticator, Interceptor... interceptors) {
		HttpClient.Builder httpClientBuilder = new HttpClient.Builder();

		if (authenticator != null) {
			httpClientBuilder.setAuthenticator(authenticator);
		}

		if (interceptors != null && interceptors.length > 0) {
			for (Interceptor interceptor : interceptors) {
				if (interceptor != null) {
					httpClientBuilder.addInterceptor(interceptor);
				}
			}
		}

		// Accept-Language carries only the language code of the default locale, for example "ru"
		// for ru_RU. Both headers are added as a network interceptor rather than an application
		// one.
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", HttpClient.defaultUserAgent());
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		httpClientBuilder.addNetworkInterceptor(new HeaderInterceptor(headers));

		HttpClient httpClient = httpClientBuilder.build();

		return httpClient.callFactory();
	}

	/**
	 * Returns null when the registry listed no auth service with a location for this contractor.
	 */
	private static ContractorAuthInterceptor getAuthenticator(long contractorId) {
		synchronized (CONTRACTOR_AUTH_INTERCEPTORS) {
			return CONTRACTOR_AUTH_INTERCEPTORS.get(contractorId);
		}
	}

	/**
	 * Ids of zero or less return null without a request. Cached contractors are returned directly;
	 * otherwise one registry request is made for that id.
	 */
	public static synchronized Contractor getContractor(long contractorId){
		if (contractorId <= 0) {
			return null;
		}

		Contractor result = contractors.get(contractorId);

		if (result != null) {
			return result;
		}

		try {
			ContractorsList contractorsList = registry()
					.contractors(String.valueOf(contractorId))
					.blockingGet();


			// Only a non-empty reply is cached, so a failed or empty lookup is retried on the next
			// call, and the method returns null meanwhile.
			if (contractorsList.contractors != null && contractorsList.contractors.size() > 0) {
				result = contractorsList.contractors.get(0);
				contractors.put(contractorId, result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private static Service getRegistryService(Service.Type type) throws Exception {
		return getRegistryService(type, null);
	}

	/**
	 * A null contractorId matches any contractor; otherwise only services of that contractor
	 * qualify. The first match in reply order wins, and null means none matched.
	 */
	public static Service getRegistryService(Service.Type type, Long contractorId) throws Exception {
		for (Service service : getRegistryServices(type)) {
			if (contractorId != null && service.getContractorId() != contractorId) {
				continue;
			}

			return service;
		}

		return null;
	}

	/**
	 * A null type returns every service in the reply. A type with no matching service gives an
	 * empty list, not null.
	 */
	public static List<Service> getRegistryServices(Service.Type type) throws Exception {
		List<Service> result = new ArrayList<>();
		WhereAmI whereAmI = getWhereAmI();

		if (whereAmI != null) {
			for (Service service : whereAmI.services) {
				if (type != null && !type.equals(service.serviceType)) {
					continue;
				}

				result.add(service);
			}
		}

		return result;
	}

	/**
	 * Synchronized on the class so concurrent first callers trigger only one registry request.
	 */
	public static synchronized WhereAmI getWhereAmI() throws Exception {
		if (_whereAmI == null) {
			try {
				_whereAmI = registry()
						.whereAmI(null, null)
						.blockingGet();

				// Caching the reply's own contractor lets getContractor answer for it without a
				// separate request.
				if (_whereAmI.contractor != null) {
					contractors.put(_whereAmI.contractor.contractorId, _whereAmI.contractor);
				}

				// Must run after _whereAmI is assigned, because updateServices iterates
				// _whereAmI.services.
				updateServices();
			} catch (Exception ex) {
				// Every failure is rethrown as a plain Exception that keeps the original message
				// and cause.
				throw new Exception(ex.getMessage(), ex);
			}
		}

		return _whereAmI;
	}

	/**
	 * Builds a client with its own timeouts, headers and IPTV converter at a fixed base URL. It
	 * does no registry lookup and adds no authentication.
	 */
	public static IptvApi iptv(long contractorId) throws Exception {
		HttpClient.Builder httpClientBuilder = new HttpClient.Builder();
		// 10 * 1000 gives a 10000 ms connect timeout, and the socket timeout below is 15000 ms.
		httpClientBuilder.setConnectionTimeoutMillis(10 * 1000);
		httpClientBuilder.setSocketTimeoutMillis(15 * 1000);

		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", HttpClient.defaultUserAgent());
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		httpClientBuilder.addNetworkInterceptor(new HeaderInterceptor(headers));

		HttpClient httpClient = httpClientBuilder.build();
		return new Retrofit.Builder()
				.baseUrl("http://api.tvprovider.example/")
				.addConverterFactory(new IPTVConverterFactory())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.callFactory(httpClient.callFactory())
				.build()
				.create(IptvApi.class);
	}

	/**
	 * The tv_guide client is built without authentication, and the method returns null when the
	 * registry lists no such service.
	 */
	public static MediaGuideApi mediaGuide() throws Exception {
		Service service = getRegistryService(Service.Type.tv_guide);

		if (service == null) {
			return null;
		}

		okhttp3.Call.Factory client = createCallFactory(null);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(MediaGuideApi.class);
	}

	/**
	 * Filters media_locator services by the given contractor. If that contractor has no
	 * interceptor, the client is built without auth instead of failing.
	 */
	public static MediaLocatorApi mediaLocator(long contractorId) throws Exception {
		Service service = getRegistryService(Service.Type.media_locator, contractorId);

		if (service == null) {
			return null;
		}

		ContractorAuthInterceptor authenticator = getAuthenticator(service.getContractorId());
		okhttp3.Call.Factory client = createCallFactory(authenticator, authenticator);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(MediaLocatorApi.class);
	}

	/**
	 * Like catalogue, it throws when the money_miner service's contractor has no registered
	 * interceptor.
	 */
	public static MoneyMinerAPI moneyMiner() throws Exception {
		final Service service = getRegistryService(Service.Type.money_miner);

		if (service == null) {
			return null;
		}

		ContractorAuthInterceptor authenticator = getAuthenticator(service.getContractorId());

		if (authenticator == null) {
			throw new IllegalStateException("Missing authenticator for money miner");
		}

		Call.Factory client = createCallFactory(authenticator, authenticator);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(MoneyMinerAPI.class);
	}

	/**
	 * Uses a separate Gson with the creative-content factory and UnixSecondsDateTypeAdapter for
	 * Date fields. The shared converter's enum and attribute adapters therefore do not apply to
	 * this client.
	 */
	public static PromoBlockAPI promoBlockAPI() throws Exception {
		final Service service = getRegistryService(Service.Type.promo_block);

		if (service == null) {
			return null;
		}

		ContractorAuthInterceptor authenticator = getAuthenticator(service.getContractorId());

		if (authenticator == null) {
			throw new IllegalStateException("Missing authenticator for promo api");
		}

		Call.Factory client = createCallFactory(authenticator, authenticator);

		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl(service.getLocation());

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapterFactory(CreativeContentTypeAdapterFactory.create());
		gsonBuilder.registerTypeAdapter(Date.class, new UnixSecondsDateTypeAdapter());

		builder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));

		return builder
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(PromoBlockAPI.class);
	}

	/**
	 * Returns null both when no promocode service is listed and when the listed service has no
	 * location.
	 */
	public static PromoCodeUrlFactory promoCodeUrlFactory() throws Exception{
		final Service service = getRegistryService(Service.Type.promocode);

		PromoCodeUrlFactory promoCodeUrlFactory = null;

		if(service != null && service.getLocation() != null) {
			promoCodeUrlFactory = new PromoCodeUrlFactory(service.getLocation());
		}

		return promoCodeUrlFactory;
	}

	/**
	 * Builds a fresh unauthenticated client on each call and never touches the cached reply, which
	 * lets getWhereAmI call it without recursion.
	 */
	public static RegistryApi registry() {
		okhttp3.Call.Factory client = createCallFactory(null);

		return new Retrofit.Builder()
				.baseUrl(Config.API_URL)
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(RegistryApi.class);
	}

	/**
	 * Called only from getWhereAmI while the class lock is held. It calls Auth.INSTANCE.clearAuth
	 * before registering contractor auth again for each auth service that has a location.
	 */
	private static void updateServices() throws Exception {
		synchronized (CONTRACTOR_AUTH_INTERCEPTORS) {
			Auth.INSTANCE.clearAuth();

			for (Service service : _whereAmI.services) {
				if (service.serviceType != Service.Type.auth) {
					continue;
				}

				long contractorId = service.getContractorId();
				String location = service.getLocation();

				if (location != null) {
					ContractorAuth contractorAuth = Auth.INSTANCE.setupContractorAuth(contractorId, location);
					ContractorAuthInterceptor authInterceptor = new ContractorAuthInterceptor(contractorAuth);
					// If the reply lists two auth services for one contractor, the later one
					// replaces the earlier interceptor. Entries for contractors absent from a
					// newer reply are not removed.
					CONTRACTOR_AUTH_INTERCEPTORS.put(contractorId, authInterceptor);
				}
			}
		}
	}

	/**
	 * Like mediaLocator, this tolerates a missing interceptor and returns null when no user_data
	 * service is listed.
	 */
	public static UserDataApi userData() throws Exception {
		Service service = getRegistryService(Service.Type.user_data);

		if (service == null) {
			return null;
		}

		ContractorAuthInterceptor authenticator = getAuthenticator(service.getContractorId());
		okhttp3.Call.Factory client = createCallFactory(authenticator, authenticator);

		return new Retrofit.Builder()
				.baseUrl(service.getLocation())
				.addConverterFactory(JSON_CONVERTER)
				.callFactory(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(UserDataApi.class);
	}
}
