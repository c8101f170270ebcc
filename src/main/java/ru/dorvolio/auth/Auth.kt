package ru.dorvolio.auth

import android.annotation.SuppressLint
import android.content.Context

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.UUID

import ru.dorvolio.auth.data.AuthClient
import ru.dorvolio.monad.Option

/**
 * Sign-in of the app's accounts. [init] runs first, when the application is attached. Each
 * contractor's auth service gets a [ContractorAuth]; the first one set up after [clearAuth] is
 * the app's own (main) account.
 */
@SuppressLint("StaticFieldLeak")
object Auth {

    private lateinit var context: Context
    lateinit var client: AuthClient
        private set

    private val contractorAuths = HashMap<Long, ContractorAuth>()
    private val dorvolioAuth = BehaviorSubject.createDefault<Option<ContractorAuth>>(Option.None)
    private val authChanges = BehaviorSubject.createDefault(Unit)

    fun init(context: Context, client: AuthClient) {
        this.context = context
        this.client = client
    }

    /** Forgets every contractor's auth; the tokens stay stored for the next setup. */
    fun clearAuth() {
        synchronized(contractorAuths) { contractorAuths.clear() }
        dorvolioAuth.onNext(Option.None)
        authChanges.onNext(Unit)
    }

    fun setupContractorAuth(contractorId: Long, location: String): ContractorAuth {
        val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }

        val auth = ContractorAuth(contractorId, location, client, deviceId, prefs)
        synchronized(contractorAuths) { contractorAuths[contractorId] = auth }
        if (!dorvolioAuth.value!!.isNotEmpty()) {
            dorvolioAuth.onNext(Option.Some(auth))
        }
        authChanges.onNext(Unit)
        return auth
    }

    fun getContractorAuth(contractorId: Long): ContractorAuth? =
        synchronized(contractorAuths) { contractorAuths[contractorId] }

    /** The contractor's auth now, then again each time the auths are set up anew. */
    fun observeContractorAuth(contractorId: Long): Observable<Option<ContractorAuth>> =
        authChanges.map { getContractorAuth(contractorId)?.let { Option.Some(it) } ?: Option.None }

    fun getDorvolioAuth(): ContractorAuth? = dorvolioAuth.value!!.valueOrNull()

    fun observeDorvolioAuth(): Observable<Option<ContractorAuth>> = dorvolioAuth
}
