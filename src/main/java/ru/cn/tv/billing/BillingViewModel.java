/*
 * Builds the web page address for a billing screen and publishes it through pageUrl as LiveData.
 * setBillingParams picks one of two pipelines: a promo-code page from the promo-code URL factory,
 * or a private-office page built from the contractor's stored office URI. Each pipeline is zipped
 * with the contractor's access token. The result is delivered on the main thread, and the
 * subscription is bound to the view model so that a new call cancels the previous one.
 */
package ru.cn.tv.billing;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.cn.api.ServiceLocator;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.PrivateOffice;
import ru.cn.domain.PurchaseManager;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Utils;
import ru.dorvolio.auth.Auth;
import ru.dorvolio.promocode_api.PromoCodeUrlFactory;

import timber.log.Timber;

class BillingViewModel extends RxViewModel {

    private final MutableLiveData<String> pageUrl;
    private final RxLoader loader;

    BillingViewModel(RxLoader loader) {
        this.loader = loader;
        this.pageUrl = new MutableLiveData<>();
    }

    public LiveData<String> pageUrl() {
        return pageUrl;
    }

    public void setBillingParams(long contractorId, long channelId, long packetId, boolean stv, boolean promoUrl,
                                 boolean autoStartCheckMode, String callback) {
        // Drops any earlier subscription so that a slower, older request can't overwrite the
        // address built for the new parameters.
        unbindAll();

        Observable<String> url = promoUrl ?
                promoCodesUrl(contractorId, callback) :
                privateOfficeUrl(contractorId, channelId, packetId, stv, autoStartCheckMode, callback);

        // Errors are only logged, and pageUrl then keeps its previous value, if it has one.
        Disposable disposable = url
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pageUrl::setValue,
                        throwable -> Timber.tag("BillingViewModel").i(throwable, "BillingViewModel setBillingParams:"));
        bind(disposable);
    }

    private Observable<String> officeBaseUrl(long contractorId) {
        Uri contractorUri = TvContentProviderContract.contractor(contractorId);
        // Reads the private_office_uri column of the first contractor row. An empty result fails
        // the stream with IllegalArgumentException, which setBillingParams logs.
        return loader.query(contractorUri).map(cursor -> {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String uri = cursor.getString(cursor.getColumnIndex("private_office_uri"));
                cursor.close();
                return uri;
            } else {
                cursor.close();
                throw new IllegalArgumentException("Missing private office URL");
            }
        });
    }

    private Observable<String> authorizationToken(long contractorId) {
        // Emits the access token of the contractor's account, or an empty string when no
        // authorization is present. switchMap follows the latest authorization state and drops the
        // token stream of the previous one.
        return Auth.INSTANCE.observeContractorAuth(contractorId)
                .switchMap(authOption -> authOption.isNotEmpty() ?
                        authOption.valueOrThrow().account()
                                .map(account -> account.getToken().getAccessToken()) :
                        Observable.just(""));
    }

    private Observable<String> privateOfficeUrl(long contractorId, long channelId, long packetId, boolean stv, boolean autoStartCheckMode, String callback) {
        // zip waits for a value from both the office URL and the token before building, so no page
        // is published until both are known.
        return Observable.zip(officeBaseUrl(contractorId),
                authorizationToken(contractorId),
                (officeUrl, authToken) -> {

                    PrivateOffice.UriBuilder builder = new PrivateOffice.UriBuilder(officeUrl);
                    builder.callback(callback);

                    if (!TextUtils.isEmpty(authToken)) {
                        builder.token(authToken);
                    }

                    // Packet and channel take precedence over the stv and check-mode flags. For
                    // packetId 0, channelId 5 and stv true, only the channel is added. stv also
                    // wins over autoStartCheckMode when both are set.
                    if (packetId > 0 || channelId > 0) {
                        if (packetId > 0) {
                            builder.packet(packetId);
                        }

                        if (channelId > 0) {
                            builder.channel(channelId);
                        }
                    } else if (stv) {
                        builder.peersTVPlus();
                    } else if (autoStartCheckMode) {
                        builder.pinAuthorize();
                    }

                    return builder.build().toString();
                });
    }

    private Observable<PromoCodeUrlFactory> promoCodeUrlFactory() {
        // The factory lookup runs on the io scheduler rather than on the caller's thread.
        return Observable.fromCallable(ServiceLocator::promoCodeUrlFactory)
                .subscribeOn(Schedulers.io());
    }

    private Observable<String> promoCodesUrl(long contractorId, String promoCode) {
        // The callback argument of setBillingParams arrives here as promoCode. An empty token is
        // passed on as null, and the idiom is TV or MOBILE depending on the device type.
        return Observable.zip(promoCodeUrlFactory(),
                authorizationToken(contractorId),
                (urlFactory, token) -> urlFactory.mainUrl(
                        Utils.isTV() ?
                                PromoCodeUrlFactory.Idiom.TV :
                                PromoCodeUrlFactory.Idiom.MOBILE,
                        promoCode,
                        ( token != null ) && token.isEmpty() ? null : token,
                        PurchaseManager.externalStoreName()));
    }
}
