/*
 * Records a timeline of "played point" entries for one ad playback and sends it later as a single
 * INFO event. setupPlayedPointInfo builds the request and common body, adds a start_time entry and
 * starts a timer. The timer then appends a numbered entry every interval. setBackground and
 * setForeground stop or restart that timer for the tracked activity and add their own entries.
 * Each new entry rewrites event_body and saves the whole request to preferences. sendPlayedPoint
 * reads it back from there, appends elapsed time, sends it, then clears the cache and resets all
 * the singleton's state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Timer
import java.util.TimerTask
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

object AdfurikunPlayedPoint {

    /**
     * Created lazily and set to null after cancel, because a cancelled java.util.Timer cannot take
     * new tasks.
     */
    private var playedPointTimer: Timer? = null

    private var adnetworkKey: String = ""
    private var mediator: BaseMediatorCommon? = null
    private var playedPointActive = false
    /**
     * Starts at -1 so the first tick increments it to 0 and records played_point_0; it is not
     * reset by stop/start, so numbering continues across background periods.
     */
    private var playedPointCount: Int = -1
    private var requestJson: JSONObject? = null
    private var commonInfo: JSONObject? = null
    /**
     * The same array is put into ext on every save, so each saved body holds all entries so far,
     * with start_time at index 0.
     */
    private var informationArray: JSONArray? = null
    /**
     * Captured at setup; only lifecycle calls with this same activity name are recorded.
     */
    private var currentActivityName: String? = null

    // 送信時に最初の情報からの経過時間をforegroundとして追加
    private fun addForegroundTime(eventBody: String, foregroundTime: Boolean): String {
        // The start is the value of the first information entry, which is start_time. With start
        // 1000 and now 1090, a foreground entry with value "90" is appended. optInt parses the
        // stored string. The `?: now` fallback applies only when element 0 is not an object.
        if (foregroundTime) {
            kotlin.runCatching {
                val eventBodyObj = JSONObject(eventBody)
                eventBodyObj.optJSONObject("event")?.optJSONObject("ext")?.optJSONArray("information")?.let {
                    if (it.length() > 0) {
                        val now = Util.getUNIXTime()
                        val start = it.optJSONObject(0)?.optInt("value") ?: now
                        it.put(JSONObject().put("key", "foreground").put("value", (now - start).toString()))
                        // runCatching is inline, so this return leaves addForegroundTime. Any JSON
                        // failure falls through to return the body unchanged.
                        return eventBodyObj.toString()
                    }
                }
            }
        }
        return eventBody
    }

    fun resetPlayedPoint() {
        adnetworkKey = ""
        mediator = null
        playedPointActive = false
        playedPointCount = -1
        requestJson = null
        commonInfo = null
        informationArray = null
        currentActivityName = null

        // Also cancels the timer, so no tick can record into the cleared state.
        stopPlayedPointTask()
    }

    fun savePlayedPointCache(request: String) {
        // Overwrites the single cached request. Passing "" clears it, and storage failures are
        // ignored.
        runCatching {
            GlossomAdsPreferencesUtil.setString(
                AdfurikunSdk.getFilePreferences(),
                "adf_played_point_cache",
                request
            )
        }
    }

    // event_bodyのeventのext.informationに追加して保存
    fun savePlayedPointInfo(information: JSONObject) {
        // Does nothing until setup has activated tracking and while this event level is disabled.
        if (playedPointActive && Util.isSendEventLevel("played_point")) {
            requestJson?.also { request ->
                commonInfo?.also {
                    val eventObj = JSONObject()
                    eventObj.put("type", AdInfoEvent.EventType.INFO.key)
                    val extObj = JSONObject()
                    extObj.put("information_type", "played_point")
                    extObj.put("adnetwork_key", adnetworkKey)
                    informationArray?.also {
                        it.put(information)
                        extObj.put("information", it)
                    }
                    eventObj.put("ext", extObj)
                    // commonInfo is changed in place; its "event" key is replaced each time with
                    // the full current array.
                    it.put("event", eventObj)

                    request.put("event_body", it.toString())

                    // The persisted copy, not these fields, is what sendPlayedPoint reads and
                    // sends.
                    savePlayedPointCache(request.toString())
                }
            }
        }
    }

    // event_bodyをcacheから取得して送信後リセット
    fun sendPlayedPoint(foregroundTime: Boolean = true) {
        if (Util.isSendEventLevel("played_point")) {
            // A missing value or a read failure both give "", which skips sending.
            val cachedRequest = kotlin.runCatching {
                GlossomAdsPreferencesUtil.getString(
                    AdfurikunSdk.getFilePreferences(),
                    "adf_played_point_cache",
                    ""
                ) ?: ""
            }.getOrDefault("")

            kotlin.runCatching {
                if (!cachedRequest.isBlank()) {
                    val requestObj = JSONObject(cachedRequest)
                    val appId = requestObj.optString("app_id", "")
                    val eventUrl = requestObj.optString("event_url", "")
                    val eventBodyStr = addForegroundTime(
                        requestObj.optString("event_body", ""),
                        foregroundTime
                    )
                    val compression = requestObj.optInt("body_compression", 0)
                    // All three values are required. If any is blank nothing is sent, but the
                    // cache is still cleared below.
                    if (!appId.isBlank() && !eventUrl.isBlank() && !eventBodyStr.isBlank()) {
                        AdfurikunEventTracker.sendPlayedPointInfo(
                            appId,
                            eventUrl,
                            eventBodyStr,
                            compression
                        )
                    }
                }
            }
        }
        // Runs even when the event level is off or sending failed, so one timeline is never sent
        // twice.
        savePlayedPointCache("")
        resetPlayedPoint()
    }

    fun setBackground(actName: String?) {
        currentActivityName?.also { currentActivityName ->
            if (currentActivityName == actName && playedPointActive) {
                // The timer is stopped before the background entry, so no tick is counted while
                // backgrounded.
                stopPlayedPointTask()

                val info = JSONObject()
                info.put("key", "background").put("value", Util.getUNIXTime().toString())
                savePlayedPointInfo(info)
            }
        }
    }

    fun setForeground(actName: String?) {
        currentActivityName?.also { currentActivityName ->
            if (currentActivityName == actName && playedPointActive) {
                // The restarted task waits a full interval before its first tick.
                startPlayedPointTask()

                val info = JSONObject()
                info.put("key", "foreground").put("value", Util.getUNIXTime().toString())
                savePlayedPointInfo(info)
            }
        }
    }

    fun setupPlayedPointInfo(
        appId: String,
        networkKey: String,
        mediator: BaseMediatorCommon?
    ) {
        // A missing interval becomes 0, which keeps tracking inactive.
        val playedPointInterval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
        mediator?.mGetInfo?.adInfo?.adInfoEventMap?.get(AdInfoEvent.EventType.INFO.key)?.also {
            // Tracking runs only with a positive interval, a non-blank INFO url and isValid
            // equal to 1.
            if (playedPointInterval > 0L && !it.url.isBlank() && it.isValid == 1) {
                playedPointActive = true

                val request = JSONObject()
                request.put("app_id", appId)
                request.put("event_url", it.url)
                request.put("body_compression", mediator.mGetInfo?.adInfo?.eventBodyCompression ?: 0)
                requestJson = request

                mediator.also { mediator ->
                    mediator.mGetInfo?.also { getInfo ->
                        getInfo.adInfo?.also { adInfo ->
                            this.mediator = mediator

                            this.adnetworkKey = networkKey

                            currentActivityName = AdfurikunSdk.getCurrentActivityName()

                            commonInfo = AdfurikunEventTracker.createCommonInfo(
                                getInfo.appId,
                                adInfo.alternate,
                                getInfo.sessionId,
                                null,
                                null,
                                adInfo.serverTime,
                                getInfo.adInfo?.bannerKind ?: getInfo.adType,
                                AdInfoEvent.EventType.INFO.key,
                                getInfo.mUserAgent,
                                getInfo.trackingIdInfo
                            )

                            // A fresh array is made before start_time is saved, so start_time is
                            // element 0, the reference point for addForegroundTime.
                            informationArray = JSONArray()

                            savePlayedPointInfo(
                                JSONObject().put("key", "start_time").put(
                                    "value",
                                    Util.getUNIXTime().toString()
                                )
                            )

                            startPlayedPointTask()
                        }
                    }
                }
            }
        }
    }

    fun startPlayedPointTask() {
        kotlin.runCatching {
            val playedPointInterval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
            // The interval is used as both the first delay and the period.
            if (playedPointInterval > 0 && playedPointActive) {
                if (playedPointTimer == null) {
                    playedPointTimer = Timer()
                }

                playedPointTimer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's background thread, not on the caller's thread.
                        playedPointCount++

                        val info = JSONObject()
                        info.put("key", "played_point_${playedPointCount}")
                            .put("value", Util.getUNIXTime().toString())
                        savePlayedPointInfo(info)
                    }
                }, playedPointInterval, playedPointInterval)
            }
        }
    }

    fun stopPlayedPointTask() {
        kotlin.runCatching {
            // Cancel drops all scheduled tasks; null lets startPlayedPointTask create a new Timer.
            playedPointTimer?.cancel()
            playedPointTimer = null
        }
    }
}
