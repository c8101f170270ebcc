/*
 * Sets up the process-wide services in two stages. attachBaseContext runs first: it installs
 * MultiDex, opens the Toothpick scope keyed by this Application with the application and catalogue
 * modules, and initializes Auth with a hash of the signing certificate. onCreate then initializes
 * Utils before any other Utils call, followed by the HTTP client, tracker, restrictions, purchases
 * (main process only), analytics and MediaScope. TV builds get StbModule installed into the same
 * scope, and other devices get reminders. Timber trees are planted last, so the startup version
 * log in onCreate reaches none of the trees planted here.
 */
package ru.cn.tv

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.support.multidex.MultiDex
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import ru.cn.di.ApplicationModule
import ru.cn.di.CatalogueModule
import ru.cn.di.StbModule
import ru.cn.domain.PurchaseManager
import ru.cn.domain.statistics.AnalyticsManager
import ru.cn.domain.statistics.dorvolio.DorvolioTracker
import ru.cn.timbertree.CrashlyticsTree
import ru.cn.timbertree.PlayerTrackerTree
import ru.cn.tv.mobile.reminder.MobileReminderIntentFactory
import ru.cn.tv.mobile.reminder.MobileRemindersConfig
import ru.cn.utils.Utils
import ru.cn.utils.customization.Config
import ru.dorvolio.auth.Auth
import ru.dorvolio.auth.data.AuthClient
import ru.dorvolio.httpclient.HttpClient
import ru.dorvolio.mediascope.MediaScope
import ru.dorvolio.mediascope.MediaScopeDeviceType
import ru.dorvolio.networkchange.NetworkChangeReceiver
import ru.dorvolio.reminder.Reminders

import timber.log.Timber

import toothpick.Scope
import toothpick.Toothpick
import toothpick.configuration.Configuration

class App : Application() {

    private lateinit var scope: Scope

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed before any other code here, so later steps can load classes from
        // secondary dex files.
        MultiDex.install(this)

        Toothpick.setConfiguration(Configuration.forProduction())

        scope = Toothpick.openScope(this)
        scope.installModules(ApplicationModule(this))
        scope.installModules(CatalogueModule())

        // The signature passed to Auth is null when the package has no signatures or the lookup
        // throws.
        Auth.init(this, AuthClient(
            clientId = "YOUR_CLIENT_ID",
            clientSecret = "YOUR_CLIENT_SECRET",
            signature = getSignature(base)
        ))
    }

    override fun onCreate() {
        super.onCreate()

        try {
            // If the package lookup fails, only this version log is skipped and startup goes on.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            Timber.i("Application started, version %s", packageInfo.versionName)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        Utils.init(this)
        // Registers a listener that, on every network change, asks the content provider to clear
        // its cache.
        clearCacheOnNetworkChanges()

        HttpClient.initialize(
            this,
            Utils.getOSString(),
            Utils.getDeviceTypeString(this),
            Utils.getDeviceString()
        )
        DorvolioTracker.singletonize(this)

        Config.setupRestrictions(this)

        // Computed once and reused both to gate PurchaseManager and as a flag for analytics.
        val isMainProcess = isMainProcess()

        if (isMainProcess) {
            // Only the main process sets up purchases; any other process of the app skips it.
            PurchaseManager.Init(this)
        }

        AnalyticsManager.initialize(
            this,
            isMainProcess,
            false
        )

        mediaScopeInit()

        // StbModule joins the scope that attachBaseContext opened, on top of the application and
        // catalogue modules.
        if (Utils.isTV()) {
            scope.installModules(StbModule())
        } else {
            Reminders.init(this, MobileRemindersConfig.create(this), MobileReminderIntentFactory())
        }

        Timber.plant(CrashlyticsTree())
        Timber.plant(PlayerTrackerTree())
    }

    private fun clearCache(context: Context) {
        val clearCacheUri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("ru.cn.api.atw")
            .appendPath("clear_cache")
            .build()

        // A delete on this content URI, with authority ru.cn.api.atw and path clear_cache, is how
        // the cache is cleared; what gets removed is up to the provider.
        context.contentResolver.delete(clearCacheUri, null, null)
    }

    private fun clearCacheOnNetworkChanges() {
        // Если пользователь поменял сеть, удаляем кэш
        NetworkChangeReceiver.addListener { context ->
            Timber.i("Clear cache on network change!")
            clearCache(context)
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun getSignature(context: Context): String? {
        try {
            val packageInfo =
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            // Only the first certificate is hashed: its bytes go through a SHA digest and are
            // Base64-encoded without line breaks.
            if (packageInfo.signatures.size > 0) {
                val signature = packageInfo.signatures[0]
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
            }
        } catch (ignored: PackageManager.NameNotFoundException) { /* не произойдет */
        } catch (ignored: NoSuchAlgorithmException) { /* не произойдет */
        }

        return null
    }

    private fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        // The name defaults to packageName, so if this pid is not in the running list the method
        // returns true.
        var processName = packageName
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in manager.runningAppProcesses) {
            if (pid == process.pid) {
                processName = process.processName
                break
            }
        }

        // A secondary process named like packageName plus a suffix (for example "…:worker") does
        // not match, so it counts as not main.
        return processName == packageName
    }

    private fun mediaScopeInit() {
        // MediaScope is initialized with a fixed package string, the Android device type and the
        // advertising id from Utils.
        MediaScope.init(
            "ru.cn.tv",
            MediaScopeDeviceType.ANDROID,
            Utils.getGadId(this))
    }
}
