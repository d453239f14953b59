/*
 * Each public send method gathers its details as an array of key/value objects and passes them to
 * the private send. That method checks the event level, builds the body through createCommonInfo,
 * puts the details under event.ext and asks getEventUrl for the url. The body then goes to
 * eventTracker, or to its discarded queue while no configuration is known, until
 * sendDiscardedEvent supplies one. The per-app times from the set...Time methods feed only
 * sendAdLookup, and a stored getInfo failure waits for the next sendGetInfoFailInfo.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.content.Context
import android.os.Build
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.Util
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Builds the SDK's events and posts each one to the url the configuration's events give for its
 * type. An event made before any configuration is at hand is kept as discarded and sent once a
 * configuration arrives.
 */
object AdfurikunEventTracker {

    /**
     * Replaced by send with each non-null mediator passed in, so it holds the mediator of the
     * latest event that passed the level check.
     */
    var mLatestMediator: BaseMediatorCommon? = null

    /**
     * Starts at 1 and changes only through setCurrentEventLevel.
     */
    private var eventLevel = 1
    /**
     * Holds at most one failure: a later setGetInfoFailInfo replaces one that has not been
     * reported yet.
     */
    private var getInfoFailInfo: GetInfo.FailInfo? = null
    /**
     * Keyed by app id with millisecond times; each setter call overwrites that app's entry, and
     * nothing here removes one.
     */
    private val requestGetinfoTimes = HashMap<String, Long>()
    private val responseGetinfoTimes = HashMap<String, Long>()
    private val loadTimes = HashMap<String, Long>()

    /**
     * The configuration the discarded events are sent with (read by DiscardedEventSender).
     */
    @Volatile
    internal var discardedEventGetInfo: GetInfo? = null

    /**
     * Compared by identity with appContext to tell whether tracker still fits.
     */
    private var trackerContext: Context? = null
    private var tracker: GlossomAdsEventTracker? = null

    /**
     * The event tracker and its failed tracker keep their queues in the files folder, so they are
     * made for the app context at hand.
     */
    internal val eventTracker: GlossomAdsEventTracker
        @Synchronized get() {
            val context = AdfurikunSdk.appContext
            // A cached tracker is reused only for the same context object; the first call or a new
            // context builds a fresh pair.
            tracker?.takeIf { trackerContext === context }?.let { return it }
            val failed = GlossomAdsFailedEventTracker().also { it.setGlossomAdsEventListener(EventListener(it)) }
            trackerContext = context
            return GlossomAdsEventTracker().also {
                it.setGlossomAdsEventListener(EventListener(failed))
                tracker = it
            }
        }

    /**
     * An event that used up its retries moves to the failed tracker, also from the failed tracker
     * itself, which drops it after retryCountForRemove. The RTB tracking tracker uses it too.
     */
    internal class EventListener(private val failed: GlossomAdsFailedEventTrackerBase) : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(url: String?, uniqueId: String?) {}
        override fun onFinishEvent(decodedUrl: String?, success: Boolean, uniqueId: String?) {
            LogUtil.v("adfurikun", "AdfurikunEventTracker: onFinishEvent url= $decodedUrl, isSuccess= $success")
        }
        override fun onRetryEvent(url: String?, retryCount: Int, maxRetryCount: Int, isLastExecution: Boolean, uniqueId: String?) {}
        /**
         * Passes on the retry count and compression so the queued entry keeps them.
         */
        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, pramString: String?, bodyCompression: Int) {
            failed.enqueue(url, uniqueId, retryCount, pramString, bodyCompression)
        }
    }

    fun setCurrentEventLevel(level: Int) {
        eventLevel = level
    }

    fun getCurrentEventLevel(): Int = eventLevel

    fun setGetInfoFailInfo(code: Int, message: String?, e: Exception?) {
        // The message falls back to the exception's text, then to ""; the time is Util.getUNIXTime
        // at the moment of failure.
        getInfoFailInfo = GetInfo.FailInfo(Util.getUNIXTime(), code, message ?: e?.toString() ?: "")
    }

    /**
     * Reports the getInfo failure stored before this success, once.
     */
    fun sendGetInfoFailInfo(getInfo: GetInfo) {
        val failInfo = getInfoFailInfo ?: return
        // Cleared before sending, so a second success reports nothing; when the level does not
        // allow "getinfo_fail", sendInfo drops the event and the failure is gone all the same.
        getInfoFailInfo = null
        val information = JSONArray()
            .put(info("fail_time", failInfo.failTime.toString()))
            .put(info("code", failInfo.code.toString()))
            .put(info("message", failInfo.message))
        sendInfo(null, "getinfo_fail", information, null, getInfo)
    }

    fun setLoadTime(appId: String) {
        loadTimes[appId] = System.currentTimeMillis()
    }

    fun setRequestGetinfoTime(appId: String) {
        requestGetinfoTimes[appId] = System.currentTimeMillis()
    }

    fun setResponseGetinfoTime(appId: String) {
        responseGetinfoTimes[appId] = System.currentTimeMillis()
    }

    /**
     * The common part of every event body: its id, the app and session, the device, and an
     * "event" object of the type.
     */
    fun createCommonInfo(
        appId: String?,
        alternate: String?,
        sessionId: String?,
        lookupId: String?,
        loadId: String?,
        serverTime: Long,
        adType: Int,
        eventType: String,
        userAgent: String?,
        trackingIdInfo: LinkedHashMap<String, String>?
    ): JSONObject {
        // Each call draws a new UUID, so every body has its own id; null strings become "" so
        // every key is present.
        val body = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("app_id", appId ?: "")
            .put("alternate", alternate ?: "")
            .put("session_id", sessionId ?: "")
            .put("lookup_id", lookupId ?: "")
            .put("load_id", loadId ?: "")
            .put("server_time", serverTime)
            .put("ad_type", adType)
            .put("user_agent", userAgent ?: "")
            .put("os", "android")
            .put("os_version", Build.VERSION.RELEASE ?: "")
            .put("model", Build.MODEL ?: "")
            .put("create_time", Util.getUNIXTime())
            .put("event", JSONObject().put("type", eventType))
        trackingIdInfo?.let { body.put("tracking_id", JSONObject(it)) }
        return body
    }

    fun sendAdLookup(mediator: BaseMediatorCommon? = null, adNetworkKey: String, getInfo: GetInfo? = null, lookupId: String? = null) {
        // An explicit getInfo wins over the mediator's.
        val info = getInfo ?: mediator?.mGetInfo
        val information = JSONArray()
        // Only times recorded for this app id are added, and without an app id the array stays
        // empty; e.g. with only setLoadTime and setRequestGetinfoTime called for the app, it holds
        // load_time and getinfo_request_time.
        info?.appId?.let { appId ->
            loadTimes[appId]?.let { information.put(info("load_time", it.toString())) }
            requestGetinfoTimes[appId]?.let { information.put(info("getinfo_request_time", it.toString())) }
            responseGetinfoTimes[appId]?.let { information.put(info("getinfo_response_time", it.toString())) }
        }
        send(mediator, info, AdInfoEvent.EventType.AD_LOOKUP.key, adNetworkKey = adNetworkKey, lookupId = lookupId, information = information)
    }

    fun sendAdReady(mediator: BaseMediatorCommon?, adNetworkKey: String, retryCount: Int, loadTime: Long, getInfo: GetInfo? = null, lookupId: String? = null) {
        val information = JSONArray()
            .put(info("retry_count", retryCount.toString()))
            .put(info("load_time", loadTime.toString()))
        // A null getInfo lets send fall back to the mediator's configuration.
        send(mediator, getInfo, AdInfoEvent.EventType.AD_READY.key, adNetworkKey = adNetworkKey, lookupId = lookupId, information = information)
    }

    fun sendAdFill(mediator: BaseMediatorCommon?, getInfo: GetInfo? = null) {
        send(mediator, getInfo, AdInfoEvent.EventType.AD_FILL.key)
    }

    fun sendAdNoFill(mediator: BaseMediatorCommon?, noFillTime: Long) {
        // Always uses the mediator's configuration; with no mediator the event is kept as
        // discarded, if its level allows it.
        send(mediator, null, AdInfoEvent.EventType.AD_NOFILL.key, information = JSONArray().put(info("nofill_time", noFillTime.toString())))
    }

    fun sendAdClick(mediator: BaseMediatorCommon?, adNetworkKey: String?, customParams: Map<String, String>?) {
        send(mediator, null, AdInfoEvent.EventType.AD_CLICK.key, adNetworkKey = adNetworkKey, customParams = customParams)
    }

    fun sendVideoImpression(mediator: BaseMediatorCommon?, adNetworkKey: String, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, appId: String? = null) {
        // A given appId replaces the configuration's app id both in the body and in the sendEvent
        // call.
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_IMPRESSION.key, appId, adNetworkKey, lookupId, customParams = customParams)
    }

    fun sendVideoError(mediator: BaseMediatorCommon?, adNetworkKey: String, errorInfo: EventErrorInfo, getInfo: GetInfo? = null, lookupId: String? = null, appId: String? = null) {
        val information = JSONArray()
            .put(info("error_type", errorInfo.type))
            .put(info("error_code", errorInfo.errorCode.toString()))
            .put(info("error_message", errorInfo.errorMessage ?: ""))
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_ERROR.key, appId, adNetworkKey, lookupId, information = information)
    }

    fun sendVideoClose(mediator: BaseMediatorCommon?, adNetworkKey: String, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, appId: String? = null, information: JSONArray? = null) {
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_CLOSE.key, appId, adNetworkKey, lookupId, information = information, customParams = customParams)
    }

    /**
     * An INFO event of the given information type, sent only when the event level allows [name].
     */
    fun sendInfo(mediator: BaseMediatorCommon?, name: String, information: JSONArray?, adNetworkKey: String?, getInfo: GetInfo? = null) {
        // Two level checks apply: this one on the information type, then send's on the INFO type;
        // both must pass.
        if (Util.isSendEventLevel(name)) {
            send(mediator, getInfo, AdInfoEvent.EventType.INFO.key, adNetworkKey = adNetworkKey, informationType = name, information = information)
        }
    }

    /**
     * Without a configuration the url is the severe url stored for the app id.
     */
    fun sendSevereError(mediator: BaseMediatorCommon? = null, message: String? = null, getInfo: GetInfo? = null, appId: String? = null, adNetworkKey: String? = null, note: JSONArray? = null) {
        // The message is appended to the caller's note array itself, not to a copy.
        val information = note ?: JSONArray()
        message?.let { information.put(info("message", it)) }
        // The app id is taken from the argument, then getInfo, then the mediator's configuration.
        val targetAppId = appId ?: getInfo?.appId ?: mediator?.mGetInfo?.appId
        // The stored severe url serves only while no configuration is known; in that case a blank
        // app id or a blank stored url sends the event to the discarded queue instead.
        val severeUrl = if (targetAppId.isNullOrBlank()) "" else FileUtil.getSevereEventUrl(targetAppId)
        send(mediator, getInfo, AdInfoEvent.EventType.SEVERE.key, targetAppId, adNetworkKey, information = information, fallbackUrl = severeUrl)
    }

    fun sendDebugLog(getInfo: GetInfo, body: String) {
        // The whole log text travels as one "log" entry.
        send(null, getInfo, AdInfoEvent.EventType.DEBUG.key, information = JSONArray().put(info("log", body)))
    }

    fun sendPlayedPointInfo(appId: String, eventUrl: String, eventBody: String, compression: Int) {
        // Goes straight to the tracker: no level check, no url lookup and no discarded path.
        eventTracker.sendEvent(eventUrl, eventBody, appId, compression)
    }

    /**
     * Sends the discarded events with [getInfo], the configuration that has just arrived.
     */
    fun sendDiscardedEvent(getInfo: GetInfo) {
        // Set before the send starts, because DiscardedEventSender reads this field and returns
        // without sending while it is null.
        discardedEventGetInfo = getInfo
        eventTracker.sendDiscardedEvent()
    }

    /**
     * The url of the event type in the configuration, when that event is valid or force sending is
     * on; "" otherwise.
     */
    internal fun getEventUrl(getInfo: GetInfo, eventType: String): String {
        // A missing adInfo, event map or type yields "".
        val event = getInfo.adInfo?.adInfoEventMap?.get(eventType) ?: return ""
        // E.g. isValid 0 with force sending off gives "", and send then drops the event because a
        // configuration exists.
        return if (event.isValid == 1 || getInfo.isForceSendEvent) event.url else ""
    }

    private fun info(key: String, value: String): JSONObject = JSONObject().put("key", key).put("value", value)

    private fun send(
        mediator: BaseMediatorCommon?,
        getInfo: GetInfo?,
        eventType: String,
        appId: String? = null,
        adNetworkKey: String? = null,
        lookupId: String? = null,
        informationType: String? = null,
        information: JSONArray? = null,
        customParams: Map<String, String>? = null,
        fallbackUrl: String = ""
    ) {
        // Checked first, so an event the level rejects neither updates mLatestMediator nor joins
        // the discarded queue.
        if (!Util.isSendEventLevel(eventType)) {
            return
        }
        mediator?.let { mLatestMediator = it }
        val info = getInfo ?: mediator?.mGetInfo
        val adInfo = info?.adInfo
        // ad_type is bannerKind, else the configuration's adType, else -1; server_time is 0
        // without adInfo.
        val body = createCommonInfo(
            appId ?: info?.appId, adInfo?.alternate, info?.sessionId, lookupId, info?.loadId,
            adInfo?.serverTime ?: 0L, adInfo?.bannerKind ?: info?.adType ?: -1, eventType,
            info?.mUserAgent, info?.trackingIdInfo
        )
        val ext = JSONObject()
        informationType?.let { ext.put("information_type", it) }
        adNetworkKey?.let { ext.put("adnetwork_key", it) }
        information?.let { ext.put("information", it) }
        customParams?.let { ext.put("custom_params", JSONObject(it)) }
        // getJSONObject finds "event" because createCommonInfo always puts it.
        body.getJSONObject("event").put("ext", ext)

        // fallbackUrl counts only when info or adInfo is missing; with a configuration, the url
        // comes from getEventUrl alone.
        val url = if (info != null && adInfo != null) getEventUrl(info, eventType) else fallbackUrl
        // There are three outcomes: a url sends the body, a blank url with adInfo drops it, and a
        // blank url without adInfo keeps it as discarded. E.g. a SEVERE event with no
        // configuration and a stored severe url is sent to that url directly.
        if (url.isNotBlank()) {
            eventTracker.sendEvent(url, body, appId ?: info?.appId, adInfo?.eventBodyCompression ?: 0)
        } else if (adInfo == null) {
            // No configuration yet: kept until sendDiscardedEvent
            eventTracker.addDiscardedEvent(body.toString())
        }
    }
}
