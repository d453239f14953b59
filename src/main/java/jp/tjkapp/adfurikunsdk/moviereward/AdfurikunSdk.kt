package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * The SDK's start: the host calls init with its Activity. It keeps the application context, a
 * main-thread handler, the current activity and the SDK's file preferences, and installs the
 * crash capture.
 */
object AdfurikunSdk {
    enum class Sound { ENABLE, DISABLE, OTHER }

    enum class Region { JAPAN, FOREIGN, DEVICE }

    class AppInfo(val filesPath: String?, val cachePath: String?)

    // The host's listeners of movie ads, told by the notifier tasks
    @JvmField
    var primaryListener: AdfurikunListener? = null
    @JvmField
    var secondaryListener: AdfurikunListener? = null

    internal var appContext: Context? = null
        private set
    internal var mainThreadHandler: Handler? = null
        private set
    internal var connectivityManager: ConnectivityManager? = null
        private set
    private var appInfo: AppInfo? = null
    private var filePreferences: SharedPreferences? = null
    private var activityRef: WeakReference<Activity>? = null
    internal val currentActivity: Activity?
        get() = activityRef?.get()

    // Workers told of each activity created and destroyed (weakly held)
    internal val activityWatchers: MutableSet<AdNetworkWorker> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    internal var isAdPlaying = false
    private var testDevice = false
    private var testModeForceStop = 0
    private val orderAdNetworkLists = HashMap<String, List<String>>()

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setActivity(activity)
            activityWatchers.toList().forEach { it.notifyActivityCreated(activity) }
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            setActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity === activity) {
                activityRef = null
            }
            activityWatchers.toList().forEach { it.notifyActivityDestroyed(activity) }
            AppOpenAdWorker_Pangle.checkMissingCloseCallback(activity.javaClass.name)
        }
    }

    /**
     * Starts the SDK from the host's Activity. A second call with the same application only
     * updates the current activity.
     */
    @JvmStatic
    fun init(activity: Activity) {
        val context = activity.applicationContext
        if (appContext !== context) {
            (appContext as? Application)?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            appContext = context
            mainThreadHandler = Handler(Looper.getMainLooper())
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            appInfo = AppInfo(context.filesDir?.path, context.cacheDir?.path)
            filePreferences = GlossomAdsPreferencesUtil.getSharedPreferences(context, "adfurikun_file_preferences")
            (context as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            AdfurikunCrashReportHandler.install()
            LogUtil.i("adfurikun", "AdfurikunSdk init: ${context.packageName}")
        }
        setActivity(activity)
    }

    fun getAppContext(): Context? = appContext

    fun getMainThreadHandler(): Handler? = mainThreadHandler

    fun getCurrentActivity(): Activity? = currentActivity

    fun getCurrentActivityName(): String? = currentActivity?.javaClass?.name

    fun setActivity(activity: Activity?) {
        if (activity != null) {
            activityRef = WeakReference(activity)
        }
    }

    internal fun getFilePreferences(): SharedPreferences? = filePreferences

    fun getAppInfo(): AppInfo? = appInfo

    fun isConnected(): Boolean = Util.isConnected(connectivityManager)

    fun runOnMainThread(runnable: Runnable, delayMillis: Long = 0L) {
        mainThreadHandler?.postDelayed(runnable, delayMillis)
    }

    fun releaseAdPlaying() {
        isAdPlaying = false
    }

    /**
     * On a test device the networks run in test mode, and an app id with a test order loads its
     * networks in that order. The server can stop test mode (test_mode_force_stop).
     */
    @JvmStatic
    fun setTestDevice(isTestDevice: Boolean) {
        testDevice = isTestDevice
    }

    @JvmStatic
    fun setTestOrder(appId: String, adNetworkKeys: List<String>) {
        orderAdNetworkLists[appId] = ArrayList(adNetworkKeys)
    }

    fun isTestDevice(): Boolean = testDevice && testModeForceStop != 1

    fun getOrderAdNetworkList(appId: String): List<String>? = orderAdNetworkLists[appId]

    fun setTestModeForceStop(flag: Int) {
        testModeForceStop = flag
    }

    /**
     * The advertising id's limit-tracking flag, read in the background into the preferences the
     * RTB trackers read ("idfa_limit"). Without the advertising id library nothing is stored.
     */
    fun fetchAdvertisingInfoAsync() {
        val context = appContext ?: return
        Thread {
            try {
                val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingInfo", Context::class.java).invoke(null, context)
                val limit = info?.javaClass?.getMethod("isLimitAdTrackingEnabled")?.invoke(info) == true
                GlossomAdsPreferencesUtil.setBoolean(context, "GlossomAdsLibrary", "idfa_limit", limit)
            } catch (ignored: Throwable) {
            }
        }.start()
    }

    // Ad types of a frame (banner_kind of its configuration)
    const val AD_TYPE_REWARD = 1
    const val AD_TYPE_INTERSTITIAL = 2
    const val AD_TYPE_NATIVE = 3
    const val AD_TYPE_BANNER = 4
    const val AD_TYPE_RECTANGLE = 5
    const val AD_TYPE_APP_OPEN = 6

    fun getAdTypeName(adType: Int): String? = when (adType) {
        AD_TYPE_REWARD -> "Reward"
        AD_TYPE_INTERSTITIAL -> "Interstitial"
        AD_TYPE_NATIVE -> "Native"
        AD_TYPE_BANNER -> "Banner"
        AD_TYPE_RECTANGLE -> "Rectangle"
        AD_TYPE_APP_OPEN -> "AppOpen"
        else -> null
    }

    fun validateAppIdError(appId: String, adType: Int, bannerKind: Int) {
        LogUtil.e("adfurikun", "appId $appId is a ${getAdTypeName(bannerKind)} frame, not ${getAdTypeName(adType)}")
    }
}
