/*
 * Runs the shared lifecycle for app-open ad workers. init stores the config and builds the ad
 * data, then hands off to the subclass's initWorker. preload records a lookup id and a start time.
 * Subclasses report results through the notify methods, which send tracking events and forward to
 * workerListener; play and close callbacks are posted to the main thread handler, while load
 * callbacks are called directly. The companion maps a network key to a worker class and creates it
 * by reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException

internal abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {

    var workerListener: WorkerListener? = null
    /**
     * Set in preload and read by notifyLoadSuccess: a preload at 10000 ms and a success at 12500
     * ms gives 2500 / 1000 = 2 seconds, because the integer division truncates.
     */
    private var loadStartTime = 0L
    var mAppLogoIcon: Int? = null
    /**
     * Lets notifyAdClose report only the first close after each play(); play() clears it again.
     */
    private var closeNotified = false

    private var adData: AppOpenAdData? = null

    var adnwTimeout = 3

    override fun destroy() {
        super.destroy()

        workerListener = null

        mGetInfo = null

        adData = null
    }

    @Throws(JSONException::class)
    fun init(
        info: AdInfoDetail,
        cache: GetInfo?,
        appId: String?,
        adMediaId: String?,
        preloadKey: Int,
        appLogoIcon: Int?
    ) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId,"appopenad worker init called. adNetworkKey: $adNetworkKey")

        initCommon(info)

        mAdInfoDetail = info
        mGetInfo = cache
        // Falls back to 3 when the cache, its config or the timeout is missing.
        adnwTimeout = cache?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        mAppId = appId ?: ""
        mAdMediaId = adMediaId ?: ""
        mPreloadKey = preloadKey
        // Gets the raw appId, which may be null, while mAppId above uses "" in place of null.
        adData = AppOpenAdData(appId, adNetworkKey, adNetworkName)
        mAppLogoIcon = appLogoIcon

        // Runs last, so the subclass already sees mAppId, mGetInfo, mPreloadKey and adData.
        initWorker()
    }

    /**
     * Always true here; network subclasses override it with a real check.
     */
    override fun isPrepared(): Boolean {
        return true
    }

    fun getAdData(): AppOpenAdData {
        // Used when init has not run or destroy cleared adData; the fallback is built anew on each
        // call and is not stored.
        return adData ?: AppOpenAdData(mAppId, adNetworkKey, adNetworkName)
    }

    open fun notifyLoadSuccess() {
        mIsLoading = false
        val time: Long = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(null, adNetworkKey, 0, time, mGetInfo, null)
        AdfurikunEventTracker.sendAdFill(null, mGetInfo)
        // Called on the current thread, unlike the play and close callbacks, which are posted to
        // the main thread.
        workerListener?.onLoadSuccess(adNetworkKey)
    }

    open fun notifyLoadError(errCode: Int?, errMsg: String?) {
        mIsLoading = false
        workerListener?.onLoadFail(AdNetworkError(adNetworkKey, errCode, errMsg))
    }

    open fun notifyPlaySuccess() {
        LogUtil.i("adfurikun", "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)")

        // Saves the current lookup id, so the close event below keeps this impression's id even if
        // a later preload creates a new one.
        mImpressionLookupId = mLookupId
        markPlayStarted()
        AdfurikunEventTracker.sendVideoImpression(null, adNetworkKey, customParams, mGetInfo, null, null)

        // If mainThreadHandler is null, the listener is not called, but tracking and the saved
        // time still happen.
        AdfurikunSdk.mainThreadHandler?.post { workerListener?.onStartPlaying(getAdData()) }

        FileUtil.setPlayStartTimeInfo(mAppId, adNetworkKey)
    }

    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "") {
        // The AdMob worker checks this flag on dismiss and skips notifyFinishPlaying when it is
        // set.
        mIsFailedPlaying = true

        val eventErrorInfo = EventErrorInfo("play_error", errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(null, adNetworkKey, eventErrorInfo, mGetInfo, mLookupId, null)

        AdfurikunSdk.mainThreadHandler?.post { workerListener?.onFailedPlaying(getAdData(), AdfurikunMovieError(errorCode, errorMessage)) }

        FileUtil.setPlayFailTimeInfo(mAppId, adNetworkKey)
    }

    open fun notifyAdClose() {
    if (!closeNotified) {
            closeNotified = true

            LogUtil.i("adfurikun", "onAdClose: [コールバック]広告を閉じた(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)")

            AdfurikunEventTracker.sendVideoClose(null, adNetworkKey, customParams, mGetInfo, mImpressionLookupId, null, null)
            AdfurikunSdk.mainThreadHandler?.post { workerListener?.onAdClose(getAdData()) }
            FileUtil.setCloseTimeInfo(mAppId, adNetworkKey)
        }
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(mAppId,"appopenad play init called. adNetworkKey: $adNetworkKey")

        FileUtil.clearFullscreenAdStatusTime(mAppId)
        // Resets after super.play() so the close of this showing can be reported once.
        closeNotified = false
    }

    override fun preload() {
        super.preload()
        AdfurikunDebugLogEventManager.addDebugLogEvent(mAppId,"appopenad preload init called. adNetworkKey: $adNetworkKey")

        // The lookup id and the start time are set before the lookup event, so the ready event
        // measures from this point.
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(null, adNetworkKey, mGetInfo, null)
    }

    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String)

        fun onLoadFail(adNetworkError: AdNetworkError)

        fun onStartPlaying(adData: AppOpenAdData)

        fun onFailedPlaying(adData: AppOpenAdData, movieError: AdfurikunMovieError)

        fun onAdClose(adData: AppOpenAdData)
    }

    companion object {
        /**
         * Returns null for a key with no mapping, for a network whose SDK class is absent, when
         * any reflection step throws, or when the created object is not an AppOpenAdWorker. It
         * needs a public constructor that takes a single String.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            return try {
                val className = resolveWorkerClassName(adNetworkKey)
                if (className.isBlank()) {
                    LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    null
                } else {
                    LogUtil.d("adfurikun", "AppOpenAdWorker_ workerName[$className]")
                    val constructor = Class.forName(className)
                        .getConstructor(*arrayOf<Class<*>>(String::class.java))
                    constructor.newInstance(adNetworkKey) as? AppOpenAdWorker
                }
            } catch (e: java.lang.Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                null
            }
        }

        // Worker class name for the key, or empty when the network SDK is not available
        fun resolveWorkerClassName(adNetworkKey: String): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)
            // classPath names a class from the network's SDK; it is used only to check whether
            // that SDK is available.
            val (className, classPath) = when (adNetworkName) {
                "Pangle" -> Pair("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                "Mintegral" -> Pair("Mintegral", "com.mbridge.msdk.MBridgeSDK")
                "AdMob" -> Pair("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                else -> Pair("", "")
            }
            // For example, "6090" maps to Pangle; if isEnable passes, the result is this package
            // plus ".AppOpenAdWorker_Pangle". An unknown key gives a blank className and so "".
            return if (AdNetworkWorkerCommon.Companion.isEnable(adNetworkKey, classPath) && !className.isBlank()) {
                AppOpenAdWorker::class.java.getPackage()?.name + ".AppOpenAdWorker_" + className
            } else { "" }
        }

        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            // Several keys map to the same network: 6019 and 6160 to 6164 all give AdMob. Any
            // other key gives "".
            return when (adNetworkKey) {
                "6019" -> { "AdMob" }

                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094",
                "6095",
                "6096",
                "6097",
                "6098" -> { "Pangle" }

                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125",
                "6126",
                "6127",
                "6128",
                "6129" -> { "Mintegral" }

                "6160",
                "6161",
                "6162",
                "6163",
                "6164" -> { "AdMob" }

                else -> ""
            }
        }
    }
}
