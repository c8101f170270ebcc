package ru.dorvolio.auth

import android.content.SharedPreferences

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import okhttp3.FormBody
import okhttp3.Request

import ru.dorvolio.auth.data.Account
import ru.dorvolio.auth.data.AuthClient
import ru.dorvolio.auth.data.Token
import ru.dorvolio.httpclient.HttpClient
import ru.dorvolio.httpclient.HttpException

import timber.log.Timber

/**
 * The account of one contractor's auth service at [location]. Until the user signs in with a PIN
 * code the device gets an anonymous token there; the token is kept in preferences across restarts.
 */
class ContractorAuth internal constructor(
    val contractorId: Long,
    private val location: String,
    private val client: AuthClient,
    private val deviceId: String,
    private val prefs: SharedPreferences
) {
    private val key = "token.$contractorId"
    private val accounts = BehaviorSubject.create<Account>()

    /** The current account, then each one that replaces it. */
    fun account(): Observable<Account> = accounts.doOnSubscribe {
        if (!accounts.hasValue()) {
            currentAccount().subscribeOn(Schedulers.io()).subscribe({}, { Timber.w(it) })
        }
    }

    /** The account whose token is sent now, even when expired; the first call signs in. */
    fun currentAccount(): Single<Account> = Single.fromCallable {
        synchronized(this) { accounts.value ?: stored() ?: signIn() }
    }

    /** A fresh account when [refusedToken] is still the current one, else the current one. */
    @Synchronized
    fun refresh(refusedToken: String?): Account {
        val account = accounts.value ?: stored()
        return if (account != null && account.token.accessToken != refusedToken) account else signIn()
    }

    private fun stored(): Account? {
        val accessToken = prefs.getString(key, null) ?: return null
        return publish(Token(accessToken, prefs.getLong("$key.expires", 0)),
            prefs.getString("$key.user", null), prefs.getLong("$key.account", 0))
    }

    /** Signs in as the user whose one-time code from the user's page on the site [pinCode] is. */
    @Synchronized
    fun signIn(pinCode: String): Account = requestToken("pin_code", pinCode)

    /** Forgets the user's token: the device gets an anonymous account again. */
    @Synchronized
    fun signOut(): Account = signIn()

    private fun signIn(): Account = requestToken("anonymous", null)

    private fun requestToken(grantType: String, pinCode: String?): Account {
        val form = FormBody.Builder()
            .add("grant_type", grantType)
            .add("pin_code", pinCode ?: "")
            .add("client_id", client.clientId)
            .add("client_secret", client.clientSecret)
            .add("device_id", deviceId)
            .build()
        val request = Request.Builder().url(location + "token").post(form).build()

        HttpClient.Builder().build().callFactory().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw HttpException(response.code(), response.message())
            }
            val reply = Gson().fromJson(response.body()!!.charStream(), TokenReply::class.java)
            val token = Token(reply.access_token, System.currentTimeMillis() + reply.expires_in * 1000)
            prefs.edit().putString(key, token.accessToken).putLong("$key.expires", token.expiresAt)
                .putString("$key.user", reply.username).putLong("$key.account", reply.account_id).apply()
            return publish(token, reply.username, reply.account_id)
        }
    }

    private fun publish(token: Token, username: String?, accountId: Long): Account =
        (if (username != null) Account.Personal(username, accountId, token) else Account.Anonymous(token))
            .also { accounts.onNext(it) }

    private class TokenReply(val access_token: String, val expires_in: Long, val username: String?, val account_id: Long)
}
