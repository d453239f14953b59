/*
 * Fetches an app's ad configuration (AdInfo) from one of two endpoints, "info" or "getInfo",
 * caches it on disk and in memory, and trims its ad network list. getAdInfo returns the cached
 * copy while it is unexpired; otherwise it calls startUpdateTask, which runs a GetInfoUpdateTask
 * thread and returns null for now. That thread makes the request and retries once on most failure
 * codes. handleResponse then parses and saves the response and applies the companion-object
 * filters, and the result goes to GetInfoListener. A failed info request records a fallback time
 * and starts a new task instead of reporting failure. The outer object and the thread share
 * updateTask, adInfo and isInfoApi; startUpdateTask and the expiry refresh lock on the GetInfo
 * instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.util.Date
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

/**
 * A null userAgent becomes an empty string in init. An adType of -1 turns off the check of the
 * server's bannerKind against this type. sessionId is sent only with info requests.
 */
class GetInfo(
    val appId: String,
    userAgent: String?,
    val adType: Int,
    val sessionId: String
) {
    /**
     * Called on the worker thread, not the caller's. destroy sets it to null, so a task that is
     * still running then reports to no one.
     */
    internal var listener: GetInfoListener? = null
    /**
     * Written by handleResponse on the worker thread and by getAdInfo from the disk cache, with no
     * lock shared between the two.
     */
    var adInfo: AdInfo? = null
    /**
     * Set to true when the type name of the server's bannerKind differs from that of adType. This
     * class never sets it back to false.
     */
    var isGetInfoCanceled = false
        private set
    var mUserAgent: String = ""
    /**
     * Cleared by run's finally block, resetTask and destroy, so a missing or dead task lets
     * startUpdateTask(false) create a new one.
     */
    private var updateTask: GetInfoUpdateTask? = null
    var enableNetworkMonitoring: Int = 0
    var isForceSendEvent: Boolean = false
    /**
     * Keeps insertion order; setTrackingIdInfo caps it at 10 entries.
     */
    val trackingIdInfo: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Stays "0" until createLoadId assigns a new UUID.
     */
    var loadId: String = "0"
    /**
     * Set to true after a successful info response, and to false after a getInfo success or an
     * info failure. getAdInfoCache reads it to decide whether to drop keys starting with "7".
     */
    var isInfoApi: Boolean = false
    var methodGetInfo: String = "network_getinfo"
    var useInfoApiReason: String = ""
    /**
     * Gets a new UUID for each info request. The retry in fetchInfo reuses it, so both attempts
     * and the saved JSON carry the same id.
     */
    private var infoId: String = ""

    init {
        mUserAgent = userAgent ?: ""
        AdfurikunApplicationLogSender.sendApplicationLog("initialize_appid", appId)
    }

    /**
     * Synchronized on GetInfo so two callers cannot both start a thread. With force=false, a new
     * thread starts only when no task exists or the last one has finished. With force=true,
     * another thread starts even while one is running, and the old thread finishes on its own.
     */
    @Synchronized
    internal fun startUpdateTask(force: Boolean) {

        val task = updateTask
        if (force || task == null || !task.isAlive) {
            // Requested again before every new fetch thread.
            AdfurikunSdk.fetchAdvertisingInfoAsync()
            updateTask = GetInfoUpdateTask()
            updateTask!!.start()
        }
    }

    /**
     * One fetch attempt sequence per instance; startUpdateTask creates a new instance each time
     * rather than restarting one.
     */
    internal inner class GetInfoUpdateTask : Thread() {

        /**
         * Holds the HTTP status of the last attempt, or -2, which fetchInfo reports as an
         * exception error. It stays 0 if an exception is thrown before any response.
         */
        internal var returnCode: Int = 0
        internal var message: String? = null
        var exception: Exception? = null

        /**
         * Read from FileUtil at the start of fetchInfo. The info endpoint is used only when this
         * and fallback are both true.
         */
        private var useInfoApi = false

        /**
         * True when the current time is past the stored info fallback time. For example, a stored
         * time of 1000 and a current time of 2000 give true.
         */
        private var fallback = false

        /**
         * Checked only after the request and the save have finished. Cancelling therefore
         * suppresses the callbacks and the fallback restart, but not the cache write or the
         * severe-error report.
         */
        var cancelled = false;

        private val threadName = "getinfo_timeout_thread_name"
        /**
         * 15 seconds. Calling scheduleTimeout again removes the pending runnable before posting,
         * so the window restarts instead of a second runnable being queued.
         */
        private val timeoutMs = 15 * 1000L
        private var handler: Handler? = null
        private var timeoutRunnable: MovieRewardTaskRunnable? = null

        @Synchronized
        private fun scheduleTimeout() {
            // The HandlerThread and runnable are created lazily and reused. resetTask quits the
            // looper and clears both fields.
            if (handler == null) {
                val thread = HandlerThread(threadName)
                thread.start()
                handler = Handler(thread.looper)
            }
            if (timeoutRunnable == null) {
                timeoutRunnable = MovieRewardTaskRunnable(18, this, this@GetInfo)
            }
            timeoutRunnable?.let { runnable ->
                handler?.let { handler ->
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, timeoutMs)
                }
            }
        }

        /**
         * Only sets the flag. A network call already in progress runs to completion.
         */
        internal fun cancelTask() {
            cancelled = true
        }

        /**
         * This marks the task cancelled, drops the pending timeout and ends the handler's thread, so
         * a later scheduleTimeout would build a new HandlerThread.
         */
        internal fun resetTask() {
            cancelTask()
            timeoutRunnable?.let { timeoutRunnable ->
                handler?.let { handler -> handler.removeCallbacks(timeoutRunnable) }
            }
            handler?.looper?.quitSafely()
            handler = null
            timeoutRunnable = null
            // Clearing the outer reference lets startUpdateTask(false) start a new thread while
            // this one is still alive. The fallback path depends on this.
            updateTask = null
        }

        override fun run() {
            try {
                fetchInfo()
            } finally {
                // Clearing updateTask when the thread ends lets a later startUpdateTask(false)
                // start a fresh thread. A fallback task this one started stays in it.
                if (updateTask === this) {
                    updateTask = null
                }
            }
        }

        /**
         * Fills the message only when the API gave none. Only the second attempt calls it, because
         * a first-attempt timeout falls into the retry branch.
         */
        private fun fillTimeoutMessage() {
            if (message.isNullOrBlank()) {
                val method = if (usesInfoApi()) "info" else "getInfo"
                message = "$method failed because HttpStatus.SC_REQUEST_TIMEOUT"
            }
        }

        /**
         * On success, success callbacks fire only when the server's ad kind matches adType. A
         * failed info request triggers a fallback restart, and a failed getInfo request reports to
         * the listener. A set cancelled flag skips all of this.
         */
        private fun fetchInfo() {
            var isSuccess = false
            var webApiResult: ApiAccessUtil.WebAPIResult? = null
            try {
                // Scheduled before the blocking request so the timeout is already pending while
                // the request runs.
                scheduleTimeout()

                AdfurikunApplicationLogSender.sendApplicationLog("request_getinfo", appId)
                useInfoApi = FileUtil.isUseInfoApi(appId)
                fallback = System.currentTimeMillis() > FileUtil.getInfoApiFallbackTime(appId)
                if (usesInfoApi()) {
                    infoId = UUID.randomUUID().toString()
                    webApiResult = ApiAccessUtil.newInfo(appId, mUserAgent, infoId, sessionId)
                } else {
                    webApiResult = ApiAccessUtil.getInfo(appId, mUserAgent)
                }
                // A non-blank errorMessage from the API replaces any earlier message and takes
                // priority over the generated texts below.
                returnCode = webApiResult.returnCode
                if (!webApiResult.errorMessage.isBlank()) {
                    message = webApiResult.errorMessage
                }
                // On the first attempt, 200 is parsed and 400 ends without a retry. Any other
                // code, including 408 and -2, retries once with the same endpoint and infoId. For
                // example, 500 followed by 408 leaves returnCode 408 and the timeout message.
                when (returnCode) {
                    HttpStatusCode.OK.value -> isSuccess = this.handleResponse(webApiResult)
                    HttpStatusCode.BAD_REQUEST.value -> if (message.isNullOrBlank()) {
                        val _method = if (usesInfoApi()) "info" else "getInfo"
                        message = "$_method failed because HttpStatus.SC_BAD_REQUEST(sc400)"
                    }
                    else -> {
                        if (usesInfoApi()) {
                            webApiResult = ApiAccessUtil.newInfo(appId, mUserAgent, infoId, sessionId)
                        } else {
                            webApiResult = ApiAccessUtil.getInfo(appId, mUserAgent)
                        }
                        returnCode = webApiResult.returnCode
                        if (!webApiResult.errorMessage.isBlank()) {
                            message = webApiResult.errorMessage
                        }
                        when (returnCode) {
                            HttpStatusCode.OK.value -> isSuccess = this.handleResponse(webApiResult)
                            HttpStatusCode.BAD_REQUEST.value -> if (message.isNullOrBlank()) {
                                val _method = if (usesInfoApi()) "info" else "getInfo"
                                message = "$_method failed because HttpStatus.SC_BAD_REQUEST(sc400)"
                            }
                            HttpStatusCode.SC_REQUEST_TIMEOUT.value -> fillTimeoutMessage()
                            -2 -> if (message.isNullOrBlank()) {
                                val _method = if (usesInfoApi()) "info" else "getInfo"
                                message = "$_method failed because Exception Error"
                            }
                        }
                    }
                }
                // The label comes from the URL actually requested, not from usesInfoApi.
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId,
                    "${if (webApiResult!!.url.contains(ApiAccessUtil.infoUrl)) "info" else "getInfo"} response code: $returnCode, message: $message")
                LogUtil.v("adfurikun", "StatusCode:$returnCode, Message:$message")
            } catch (e: Exception) {
                exception = e
            }

            // A null result, such as after an exception before the first request, is labelled
            // "getInfo".
            val topic = if (webApiResult != null && webApiResult.url != null
                && webApiResult.url.contains(ApiAccessUtil.infoUrl)
            ) "info" else "getInfo"

            val errMessage =
                "$topic statusCode: " + returnCode + ", message: " + message
            // Sent for every unsuccessful fetch, including cancelled ones and info failures that
            // go on to a getInfo fallback.
            if (!isSuccess) {
                AdfurikunEventTracker.sendSevereError(null, errMessage, null, appId, null, null)
            }

            if (!cancelled) {
                if (isSuccess && adInfo != null) {
                    // For example, an adType and a bannerKind that map to different type names
                    // lead to validateAppIdError and isGetInfoCanceled = true. No listener method
                    // is called.
                    if (adType != -1 && adInfo!!.bannerKind != -1
                        && AdfurikunSdk.getAdTypeName(adInfo!!.bannerKind) != AdfurikunSdk.getAdTypeName(adType)
                    ) {
                        AdfurikunSdk.validateAppIdError(appId, adType, adInfo!!.bannerKind)
                        isGetInfoCanceled = true
                    } else {
                        // Removes the pending timeout before the listener is notified.
                        resetTask()
                        listener?.updateSuccess(adInfo!!)
                        AdfurikunEventTracker.sendGetInfoFailInfo(this@GetInfo)
                    }
                } else {
                    resetTask()
                    // For an info failure, the listener is not told. The fallback time is saved
                    // and a new task is started; since resetTask has already cleared updateTask,
                    // startUpdateTask(false) creates it even while this thread is alive.
                    if (webApiResult != null && webApiResult.url != null
                        && webApiResult.url.contains(ApiAccessUtil.infoUrl)
                    ) {
                        isInfoApi = false
                        FileUtil.saveInfoApiFallbackTime(appId)
                        this@GetInfo.startUpdateTask(false)
                    } else {
                        // Only getInfo failures reach the listener. They are also recorded with
                        // AdfurikunEventTracker.
                        listener?.updateFail(returnCode, message, exception)
                        AdfurikunEventTracker.setGetInfoFailInfo(returnCode, message, exception)
                    }
                }
            }
        }

        private fun usesInfoApi(): Boolean {
            return useInfoApi && fallback
        }

        /**
         * Returns true only when isValidFormat passes, convertAdInfo returns non-null and the file
         * save succeeds. On false, it leaves an explanatory message.
         */
        private fun handleResponse(webApiResult: ApiAccessUtil.WebAPIResult): Boolean {
            val _method =
                if (webApiResult.url.contains(ApiAccessUtil.infoUrl)) "info" else "getInfo"

            if (this.isValidFormat(webApiResult.message)) {
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    this@GetInfo.appId,
                    if (webApiResult.url.contains(ApiAccessUtil.infoUrl)) "info response. ${webApiResult.message}" else "getInfo response. ${webApiResult.message}"
                )
                // A body with result "ok" that cannot be converted gives "invalid format1". A body
                // without result "ok" gives "invalid format2".
                val _adInfo = AdInfo.convertAdInfo(appId, webApiResult.message, false)
                if (_adInfo == null) {
                    message = "$_method failed because invalid format1"
                } else {
                    // A server value of 1 clears the cached data before the new response is
                    // stored.
                    if (_adInfo.initializeCachedData == 1) {
                        FileUtil.clearCacheData()
                    }

                    var _jsonStr = webApiResult.message
                    // info_id is written into the stored JSON so that a later cache load carries
                    // the same id. A blank body is stored unchanged.
                    if (webApiResult.url.contains(ApiAccessUtil.infoUrl)) {
                        _adInfo.infoId = infoId
                        if (!_jsonStr.isBlank()) {
                            _jsonStr = JSONObject(_jsonStr).put("info_id", infoId).toString()
                        }
                    }
                    val _now = Date()
                    var isSaved = true
                    // Writes the update time, deletes the file, then writes the new body. If any
                    // step throws, the old time and old body are written back. An exception from
                    // that restore reaches fetchInfo's catch.
                    run {
                        val fileName = FileUtil.getGetInfoFilePath(appId)
                        val _oldUpdateTime = FileUtil.getGetInfoUpdateTime(appId)
                        val _oldStr = FileUtil.loadStringFile(fileName)
                        try {
                            FileUtil.saveGetInfoUpdateTime(appId, _now.time)
                            FileUtil.deleteFile(fileName)
                            FileUtil.saveStringFile(fileName, _jsonStr)
                        } catch (e: Exception) {
                            // Restore the previous cache when saving fails
                            FileUtil.saveGetInfoUpdateTime(appId, _oldUpdateTime)
                            FileUtil.saveStringFile(fileName, _oldStr)
                            isSaved = false
                        }
                    }
                    if (isSaved) {
                        message = "$_method is saved"
                        // getLoadIntervalMs reads the outer adInfo, which is still the previous
                        // config here because it is replaced at the assignment below. With no
                        // previous config, the expiry is now + 3,600,000 ms.
                        _adInfo.setExpirationMs(_now.time + this@GetInfo.getLoadIntervalMs())
                        if (_adInfo.loadMode == 1) {
                            FileUtil.saveAdfAutoLoadModeCache(appId)
                        } else {
                            FileUtil.removeAdfAutoLoadModeCache(appId)
                        }

                        // A null minimum version is passed as an empty string.
                        AdfurikunNetworkMonitoringUtil.start(
                            AdfurikunSdk.appContext,
                            _adInfo.appId,
                            FileUtil.adfTrackingId,
                            "4.0.2",
                            _adInfo.adInfoConfig.networkMonitoringEnable,
                            _adInfo.adInfoConfig.networkMonitoringMinimumVersion ?: "",
                            _adInfo.adInfoConfig.networkMonitoringSamplingRate
                        )

                        // Each event limit is saved only when positive, so a server value of 0 or
                        // less keeps the previously stored setting.
                        val _maxFileSize = _adInfo.adInfoConfig.maxFileSize
                        if (_maxFileSize > 0) {
                            FileUtil.saveEventMaxFileSize(_maxFileSize)
                        }
                        val _eventQueueMaxSize = _adInfo.adInfoConfig.maxQueuingEventCount
                        if (_eventQueueMaxSize > 0) {
                            FileUtil.saveEventMaxQueueingSize(_eventQueueMaxSize)
                        }
                        val _resendMinInterval = _adInfo.adInfoConfig.resendMinInterval
                        if (_resendMinInterval > 0) {
                            FileUtil.saveResendMinInterval(_resendMinInterval)
                        }
                        val _retryCountForRemove = _adInfo.adInfoConfig.retryCountForRemove
                        if (_retryCountForRemove > 0) {
                            FileUtil.saveRetryCountForRemove(_retryCountForRemove)
                        }
                        val _remainQueuePercentage = _adInfo.adInfoConfig.remainQueuePercentage
                        if (_remainQueuePercentage > 0) {
                            FileUtil.saveRemainQueuePercentage(_remainQueuePercentage)
                        }
                        // Filter order: the families allowlist (in place), the debug weights, then
                        // the child exclusion. Unlike getAdInfoCache, no "7" key filter runs here.
                        filterGoogleFamiliesPolicy(_adInfo)
                        adInfo = _adInfo
                        adInfo = filterDebugAdNetwork(adInfo)
                        adInfo = filterApplicationForChild(adInfo)
                        // This local shadows the field. It reads back the filtered config so the
                        // checks below use the final object.
                        val adInfo: AdInfo?
                        adInfo = this@GetInfo.adInfo
                        isForceSendEvent = AdfurikunDebugUtility.isForceSendEvent
                        if (adInfo != null && adInfo.debugForceStop == 1) {
                            // Debug force stop disables forced event sending
                            isForceSendEvent = false
                        }
                        // A missing config is treated as 0.
                        AdfurikunSdk.setTestModeForceStop(adInfo?.testModeForceStop ?: 0)
                        AdfurikunEventTracker.sendDiscardedEvent(this@GetInfo)
                        val adfDebug = AdfurikunDebugUtility
                        // Each debug flag is cleared before its report, so one setting produces
                        // one severe error.
                        if (adfDebug.isForceSendEventSevere) {
                            adfDebug.isForceSendEventSevere = false
                            AdfurikunEventTracker.sendSevereError(
                                null,
                                "force send event is on.",
                                this@GetInfo,
                                null,
                                null,
                                null
                            )
                        }
                        if (adfDebug.isAdNetworkInformationSevere) {
                            adfDebug.isAdNetworkInformationSevere = false
                            AdfurikunEventTracker.sendSevereError(
                                null,
                                "adnetwork information is set.",
                                this@GetInfo,
                                null,
                                null,
                                null
                            )
                        }
                        AdfurikunDebugLogEventManager.setDebugLogEventInfo(this@GetInfo)
                        // Defaults to level 1 when there is no config.
                        AdfurikunEventTracker.setCurrentEventLevel(adInfo?.eventLevel ?: 1)
                        // Reason precedence: a previous-version flag gives "sdk_update" and the
                        // flag is removed. Otherwise, stored useInfoApi not yet past the fallback
                        // time gives "fallback". Otherwise, a server useInfoApi of 1 gives
                        // "first_access". Any other case gives "".
                        if (webApiResult.url.contains(ApiAccessUtil.getInfoUrl)) {
                            methodGetInfo = "network_getinfo"
                            isInfoApi = false
                            var useInfoApiReason = ""
                            if (FileUtil.isPreviousVersionUseInfoApi(appId)) {
                                FileUtil.removePreviousVersionUseInfoApi(appId)
                                useInfoApiReason = "sdk_update"
                            } else if (useInfoApi) {
                                if (!fallback) {
                                    useInfoApiReason = "fallback"
                                }
                            } else if (adInfo?.useInfoApi == 1) {
                                useInfoApiReason = "first_access"
                            }
                            this@GetInfo.useInfoApiReason = useInfoApiReason
                            // Persists the server's fallback duration and its useInfoApi choice.
                            // FileUtil.isUseInfoApi and getInfoApiFallbackTime are read back at
                            // the start of each fetch.
                            FileUtil.saveInfoApiFallbackDuration(appId, adInfo?.infoFallbackDuration)
                            FileUtil.saveUseInfoApi(appId, adInfo?.useInfoApi == 1)
                        } else {
                            methodGetInfo = "network_info"
                            isInfoApi = true
                        }
                        return true
                    }
                }
            } else {
                message = "$_method failed because invalid format2"
            }
            return false
        }

        /**
         * Returns true only for a non-empty JSON object whose "result" is "ok". An "error" result
         * logs values.message. A JSONException, including one from a non-object "values", is
         * logged and sent as a severe error, and the method returns false.
         */
        fun isValidFormat(json: String): Boolean {
            if (json.isNotEmpty()) {
                try {
                    val jsonInfo = JSONObject(json)
                    if (jsonInfo.has("result")) {
                        val result = jsonInfo.getString("result")
                        if ("ok" == result) {
                            return true
                        } else if ("error" == result && jsonInfo.has("values")) {
                            val valuesInfo = JSONObject(jsonInfo.getString("values"))
                            if (valuesInfo.has("message")) {
                                LogUtil.severe(valuesInfo.optString("message"))
                            }
                        }
                    }
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    AdfurikunEventTracker.sendSevereError(
                        null,
                        "${if (usesInfoApi()) "info" else "getInfo"} " + e.localizedMessage,
                        null,
                        appId,
                        null,
                        null
                    )
                }

            }
            return false
        }
    }

    /**
     * Both methods are invoked on the GetInfoUpdateTask thread.
     */
    interface GetInfoListener {
        fun updateSuccess(adInfo: AdInfo)
        fun updateFail(returnCode: Int, message: String?, e: Exception?)
    }

    fun setGetInfoListener(listener: GetInfoListener?) {
        this.listener = listener
    }

    /**
     * A new id per load; also records the load time for this appId.
     */
    fun createLoadId() {
        loadId = UUID.randomUUID().toString()
        AdfurikunEventTracker.setLoadTime(appId)
    }

    /**
     * nextLoadInterval is in seconds. For example, 600 gives 600,000 ms, and no config gives 3600
     * s, which is 3,600,000 ms.
     */
    fun getLoadIntervalMs(): Long {
        return (adInfo?.nextLoadInterval ?: 3600) * 1000L
    }

    /**
     * Only sets the cancel flag on a running thread. That thread still finishes its request and
     * cache write, but it calls no listener and starts no fallback.
     */
    fun destroy() {
        val task = updateTask
        if (task != null && task.isAlive) {
            task.cancelTask()
            updateTask = null
        }
        setGetInfoListener(null)
    }

    fun forceUpdate() {
        startUpdateTask(true)
    }

    data class FailInfo(var failTime: Int, var code: Int, var message: String)

    /**
     * SDK_SETTINGS makes getAdInfo honour isEnableStartupCache; SERVER_SETTINGS ignores that
     * option.
     */
    enum class CacheExpirationSettings {
        SDK_SETTINGS,
        SERVER_SETTINGS
    }

    /**
     * 取得したAdInfoを返す。
     * 基本はキャッシュで返すが、初回および期限切れの場合には新しいAdInfoを取得を開始し、nullを返す。
     */
    fun getAdInfo(cacheExpirationSettings: CacheExpirationSettings): AdInfo? {
        // When the cache is bypassed, getAdInfo returns null and starts a fetch. The fetch is a
        // no-op if a live task already exists.
        if (AdfurikunMovieOptions.disableAdNetworkInfoCache
            || (CacheExpirationSettings.SDK_SETTINGS == cacheExpirationSettings
                    && !AdfurikunMovieOptions.isEnableStartupCache)
        ) {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            startUpdateTask(false)
            return null
        }

        // Memory
        if (adInfo == null) {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            // The disk copy is read only while memory is empty, so a parsed file is kept in memory
            // for later calls.
            adInfo = getAdInfoCache()
        }
        adInfo?.let {
            val _getInfoResponseTime = FileUtil.getGetInfoUpdateTime(appId)
            // The expiry is recomputed on each call from the stored update time. For example,
            // update time T with the default interval gives T + 3,600,000.
            it.setExpirationMs(_getInfoResponseTime + this.getLoadIntervalMs())

            // An expired config returns null, yet the field keeps the old object so later calls
            // can still check it.
            if (it.isOverExpiration) {
                AdfurikunEventTracker.setRequestGetinfoTime(appId)
                startUpdateTask(false)
                return null
            } else {
                // The same kind check as fetchInfo, applied to a cached config.
                if (adType != -1 && it.bannerKind != -1
                    && AdfurikunSdk.getAdTypeName(it.bannerKind) != AdfurikunSdk.getAdTypeName(adType)
                ) {
                    AdfurikunSdk.validateAppIdError(appId, adType, it.bannerKind)
                    isGetInfoCanceled = true
                    return null
                }
                adInfo = it
                AdfurikunEventTracker.setResponseGetinfoTime(appId)

                // 起動時の動画キャッシュ作成時に期限切れの場合はgetinfoを取得しなおす
                synchronized(this@GetInfo) {
                    if (AdfurikunMovieOptions.isStartupCacheRegardlessOfExpiring(appId)) {
                        AdfurikunGetInfoUpdate.update(appId, mUserAgent, getLoadIntervalMs())
                    }
                }
            }
        }

        // Memoryが空の場合
        if (adInfo == null) {
            // Reached when the file is missing or does not convert, so a fetch is started and null
            // is returned.
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            startUpdateTask(false)
        }
        return adInfo
    }

    fun getAdInfoCache(): AdInfo? {
        // Converted with the flag set to true, unlike the false used for fresh responses.
        val infoJson = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(appId))
        var response: AdInfo? = AdInfo.convertAdInfo(appId, infoJson, true)
        filterGoogleFamiliesPolicy(response)
        // isInfoApi is false until a fetch in this instance sets it. A cold start therefore drops
        // keys starting with "7", even from a stored info response.
        if (response != null && !isInfoApi) {
            // Exclude ad network keys starting with "7" unless the info API is in use
            try {
                val newArray: MutableList<AdInfoDetail> = ArrayList()
                for (detail in response.adInfoDetailArray) {
                    if (!detail.adNetworkKey.startsWith("7", ignoreCase = false)) {
                        newArray.add(detail)
                    }
                }
                response.adInfoDetailArray!!.clear()
                response.adInfoDetailArray!!.addAll(newArray)
            } catch (_: Exception) {
            }
        }


        filterDebugAdNetwork(response)
        response = filterApplicationForChild(response)
        // Mirrors handleResponse, so a cache load sets the same force-send and event-level state.
        isForceSendEvent = AdfurikunDebugUtility.isForceSendEvent
        if (response != null && response.debugForceStop == 1) {
            // Debug force stop disables forced event sending
            isForceSendEvent = false
        }
        AdfurikunEventTracker.setCurrentEventLevel(response?.eventLevel ?: 1)
        return response
    }

    /**
     * 有効期限をチェック
     */
    fun isOverExpiration(adInfo: AdInfo): Boolean {
        // Overwrites the given object's expiry as a side effect, using the stored update time plus
        // the current load interval.
        val _getInfoResponseTime = FileUtil.getGetInfoUpdateTime(appId)
        adInfo.setExpirationMs(_getInfoResponseTime + this.getLoadIntervalMs())
        return adInfo.isOverExpiration
    }

    /**
     * タグ設定
     * パラメータの設定個数は最大10(優先順)。
     * keyの文字数は最大50文字(超える場合には切り捨て)。
     * valueの文字数は最大100文字(超える場合には切り捨て)。
     */
    fun setTrackingIdInfo(trackingIdInfo: Map<String, String?>?) {
        // Clearing first means null or empty input leaves the map empty. Empty keys are skipped
        // and do not count toward the limit. A null value is stored as "". Two keys that share
        // their first 50 characters collapse into one entry, and the later value wins.
        this.trackingIdInfo.clear()
        if (trackingIdInfo != null) {
            for (data in trackingIdInfo) {
                if (this.trackingIdInfo.size >= 10) {
                    break
                }
                var key = data.key
                var value = data.value

                if (key.isNotEmpty()) {
                    if (key.length > 50) {
                        key = key.substring(0, 50)
                    }
                    if (value != null) {
                        if (value.length > 100) {
                            value = value.substring(0, 100)
                        }
                    } else {
                        value = ""
                    }
                    this.trackingIdInfo[key] = value
                }
            }
        }
    }

    /**
     * The filters change adInfoDetailArray in place and return the same object, or null when given
     * null.
     */
    companion object {
        internal fun filterGoogleFamiliesPolicy(adInfo: AdInfo?) {
            // Applies only when the option is exactly true; a null option leaves the list
            // untouched.
            if (adInfo != null && AdfurikunMovieOptions.isGoogleFamiliesPolicy == true) {
                try {
                    val newArray: MutableList<AdInfoDetail> = ArrayList()
                    for (detail in adInfo.adInfoDetailArray) {
                        if (isGoogleFamiliesAllowedKey(detail.adNetworkKey)) {
                            newArray.add(detail)
                        }
                    }

                    adInfo.adInfoDetailArray!!.clear()
                    adInfo.adInfoDetailArray!!.addAll(newArray)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * An allowlist of exact key strings; a null key is never allowed.
         */
        private fun isGoogleFamiliesAllowedKey(adNetworkKey: String?): Boolean {
            if (adNetworkKey != null) {
                return when (adNetworkKey) {
                    "6001", "6006", "6019", "6060", "9998", "9999" -> true

                    "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038" -> true
                    "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119" -> true
                    "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149" -> true
                    "6160", "6161", "6162", "6163", "6164" -> true
                    "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199" -> true
                    "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208" -> true

                    else -> false
                }
            }

            return false
        }

        private fun filterApplicationForChild(adInfo: AdInfo?): AdInfo? {
            // Removes only the listed keys and keeps every other one, in order. An exception
            // leaves the list as it was.
            if (adInfo != null && AdfurikunMovieOptions.isApplicationForChild == true) {
                try {
                    val newArray: MutableList<AdInfoDetail> = ArrayList()
                    for (detail in adInfo.adInfoDetailArray) {
                        when (detail.adNetworkKey) {
                            "6000", "6011", "6012", "6013", "6014", "6015" -> {
                                continue
                            }
                            "6210", "6211", "6212", "6213" -> {
                                continue
                            }
                            else -> {
                                newArray.add(detail)
                            }
                        }
                    }

                    adInfo.adInfoDetailArray!!.clear()
                    adInfo.adInfoDetailArray!!.addAll(newArray)

                    return adInfo
                } catch (_: Exception) {
                    return adInfo
                }

            }

            return adInfo
        }

        /**
         * デバッグ設定のアドネットワークとウェイトを反映する
         */
        private fun filterDebugAdNetwork(adInfo: AdInfo?): AdInfo? {
            // Applies only when the debug map has an entry for this appId, the list is not empty
            // and debugForceStop is 0. It keeps only the keys present in that entry and replaces
            // each weight with a single "ja" value. For example, {"6001": 50} keeps only the 6001
            // detail, with weight {"ja": 50}.
            if (adInfo != null) {
                try {
                    val adfDebugUtil = AdfurikunDebugUtility
                    if (adfDebugUtil.adNetworkInfoMap.isNotEmpty() && adfDebugUtil.adNetworkInfoMap.containsKey(
                            adInfo.appId
                        ) && adInfo.adInfoDetailArray.isNotEmpty() && adInfo.debugForceStop == 0
                    ) {
                        val weightMap: HashMap<String, Int>? = adfDebugUtil.adNetworkInfoMap[adInfo.appId]
                        if (weightMap != null) {

                            val newArray: MutableList<AdInfoDetail> = ArrayList()
                            for (detail in adInfo.adInfoDetailArray) {
                                if (weightMap.containsKey(detail.adNetworkKey)) {

                                    // 指定のアドネットワークだけを抜き出す
                                    val currentWeight = HashMap<String, Int>()
                                    currentWeight["ja"] = weightMap[detail.adNetworkKey] ?: 0
                                    detail.weight = currentWeight

                                    newArray.add(detail)
                                }
                            }

                            adInfo.adInfoDetailArray.clear()
                            adInfo.adInfoDetailArray.addAll(newArray)
                        }
                    }
                } catch (_: Exception) {
                }
            }
            return adInfo
        }
    }
}
