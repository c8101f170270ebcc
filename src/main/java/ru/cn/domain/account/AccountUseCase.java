package ru.cn.domain.account;

import javax.inject.Inject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import ru.cn.api.ServiceLocator;
import ru.dorvolio.auth.Auth;
import ru.dorvolio.auth.ContractorAuth;
import ru.dorvolio.auth.data.Account;
import timber.log.Timber;

/** The app's own (main) account: who it is, signing in with a PIN code and signing out. */
public class AccountUseCase {

    @Inject
    public AccountUseCase() {
    }

    /**
     * The current account, then each one that replaces it. The registry is asked first, as it sets
     * up the auth services; without it, or without an auth service, this ends with an error.
     */
    public Observable<Account> account() {
        return Observable.fromCallable(ServiceLocator::getWhereAmI)
                .subscribeOn(Schedulers.io())
                .switchMap(whereAmI -> mainAuth().account());
    }

    /** Signs in off the main thread with the code from the user's page on the site. */
    public Single<Account> signIn(String pinCode) {
        return Single.fromCallable(() -> mainAuth().signIn(pinCode))
                .subscribeOn(Schedulers.io());
    }

    /** Signs out off the main thread; account() then gives an anonymous account. */
    public void logout() {
        Single.fromCallable(() -> mainAuth().signOut())
                .subscribeOn(Schedulers.io())
                .subscribe(account -> { }, error -> Timber.w(error, "Logout"));
    }

    private static ContractorAuth mainAuth() {
        ContractorAuth auth = Auth.INSTANCE.getDorvolioAuth();
        if (auth == null) {
            throw new IllegalStateException("No account service");
        }
        return auth;
    }
}
