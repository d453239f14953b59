/*
 * Keeps outgoing tracking requests in file-backed queues and sends them one at a time from a
 * dedicated HandlerThread, retrying failures with a growing delay. sendEvent posts a SendEventTask
 * that wraps the url and body in JSON, queues it and calls tryStartSend when the tracker is IDLE.
 * tryStartSend picks currentEvent through peekNextEvent, which refills the live queue from backup
 * files, and sendCurrentEvent hands that event to a GlossomAdsDataLoader. LoaderFinishListener
 * then calls retrySend or finishCurrentEvent, and finishCurrentEvent removes the event and posts
 * sendRunnable to move on to the next one. The state field gates every start: only IDLE lets a
 * send begin, and PAUSE also stops finishCurrentEvent from scheduling the next one.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import android.os.Handler
import android.os.HandlerThread
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDataLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch

/**
 * 全事象のトラッキングを管理するベースクラス
 */
abstract class GlossomAdsEventTrackerBase(
        internal val trackerType: TrackerType, internal val prefsName: String, queueName: String,
        private val threadName: String, val waitSeconds: Int, val backoffSeconds: Int,
        val maxRetryCount: Int, val httpMethod: GlossomAdsLoader.HttpMethod) {

    /**
     * Keys of the JSON object that holds each queued event; retryCount and bodyCompression are
     * stored as strings.
     */
    companion object {
        const val KEY_URL = "url"
        const val KEY_RETRY_COUNT = "retryCount"
        const val KEY_PRAM_STRING = "pramString"
        const val KEY_UNIQUE_ID = "uniqueId"
        const val KEY_BODY_COMPRESSION = "bodyCompression"

        /**
         * Only for APP_INIT events that already have an "ext" object, this appends six key/value
         * entries to ext.information (creating the array if needed), each holding a file count as
         * a string. It changes eventJson in place; sendCurrentEvent calls it on a freshly parsed
         * copy of the body, so the stored body never gains these entries and a retry does not add
         * them twice.
         */
        fun addFileCountInfo(eventJson: JSONObject) {
            val type = eventJson.optString("type", "")
            if (type ==  AdInfoEvent.EventType.APP_INIT.key) {
                val extJson = eventJson.optJSONObject("ext")
                extJson?.let {
                    val infoArray = extJson.optJSONArray("information") ?: JSONArray()
                    infoArray.put(JSONObject().put("key", "event_file_count").put("value", GlossomAdsUtils.getEventFileCount("event").toString()))
                    infoArray.put(JSONObject().put("key", "event_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("event_failed").toString()))
                    infoArray.put(JSONObject().put("key", "rtb_beacon_file_count").put("value", GlossomAdsUtils.getEventFileCount("beacon").toString()))
                    infoArray.put(JSONObject().put("key", "rtb_beacon_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("beacon_failed").toString()))
                    infoArray.put(JSONObject().put("key", "rtb_tracking_data_file_count").put("value", GlossomAdsUtils.getEventFileCount("tracking").toString()))
                    infoArray.put(JSONObject().put("key", "rtb_tracking_data_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("tracking_failed").toString()))
                    extJson.put("information", infoArray)
                }
            }
        }
    }

    /**
     * The event being sent or waiting for a retry, or null when there is none; retrySend, the
     * getters and LoaderFinishListener all read this one object.
     */
    protected var currentEvent: JSONObject? = null
        private set(value) {
            field = value
        }

    /**
     * Creation time, used for the "runtime" statistic in seconds.
     */
    private val startTime = System.currentTimeMillis()

    // 成功したイベントの数
    internal var successCount = 0
    // 失敗したイベントの数
    internal var failedCount = 0

    /**
     * Seconds from loadStartTime to the response, set by LoaderFinishListener for each response
     * that has a request URL.
     */
    internal var lastLatency = 0F

    /**
     * Id and request URL of the last successful event; the next EVENT body reports them and
     * sendCurrentEvent then resets them to "".
     */
    internal var lastEventId: String = ""
    internal var lastEventType: String = ""

    /**
     * The same for the last failed event; they are also reset once they have been reported.
     */
    internal var lastFailedEventId: String = ""
    internal var lastFailedEventType: String = ""

    /**
     * Loader error message of the last failure; it is reported as status.last_error_reason in the
     * next EVENT body.
     */
    internal var lastErrorReason: String = ""

    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onFinishEvent(decodedUrl: String?, success: Boolean,
                          uniqueId: String?)
        fun onRetryEvent(
                url: String?, retryCount: Int, maxRetryCount: Int, isLastExecution: Boolean, uniqueId: String?
        )
        fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, pramString: String?,
                            bodyCompression: Int)
    }

    /**
     * Only EVENT gets the status and statistics blocks injected into its POST body, and only EVENT
     * bodies are parsed for an id in LoaderFinishListener.
     */
    enum class TrackerType {
        EVENT,
        BEACON,
        TRACKING,
    }

    /**
     * RUNNING covers both a pending load and a scheduled retry; tryStartSend starts nothing unless
     * the state is IDLE.
     */
    enum class TrackerStat {
        IDLE,
        RUNNING,
        PAUSE,
    }

    /**
     * Compared as megabytes in isFileOversized: with 5, a queue file over 5120 KB counts as
     * oversized.
     */
    private val maxFileSize = FileUtil.eventMaxFileSize

    /**
     * trimQueue acts only once the queue holds more events than this, or its file is oversized.
     */
    internal val maxQueueingSize = FileUtil.eventMaxQueueingSize

    /**
     * Percentage of an overflowing queue that trimQueue moves into a new backup file; at 0 or
     * below, overflowing queues and all backups are cleared instead.
     */
    internal val remainQueuePercentage = FileUtil.remainQueuePercentage

    /**
     * Backup files are named with this prefix plus a millisecond timestamp, and init reopens
     * existing files that match this prefix and ".q".
     */
    private val backupPrefix = "${queueName}_backup_"

    // バックアップキュー
    internal val backupQueues = ConcurrentLinkedQueue<GlossomAdsFileBasedQueue?>()

    internal var eventListener: GlossomAdsEventListener? = null

    /**
     * Created lazily by getHandler; all posted tasks, restores and retries run on its single
     * thread.
     */
    internal var handler: Handler? = null

    // 送信待ちのイベントを保持するキュー
    internal val eventQueue: GlossomAdsFileBasedQueue?

    private var loaderListener: LoaderFinishListener? = null

    // リストアが完了したキューの数
    private var restoredQueueCount = 0

    // 前回のイベント送信時間(同一イベントの再送信までの待機時間の管理に使用する、ミリ秒)
    private var lastSendTime = 0L

    /**
     * Set just before a load starts, so the listener can compute lastLatency.
     */
    internal var loadStartTime = 0L

    internal var state = TrackerStat.IDLE

    /**
     * Type 0 runs tryStartSend, which re-picks the event and applies the waitSeconds hold.
     */
    private val sendRunnable = SendTask(this, 0)

    /**
     * Type 1 runs sendCurrentEvent directly, resending the same currentEvent without the
     * duplicate-wait check.
     */
    internal val retryRunnable: Runnable = SendTask(this, 1)


    init {
        // The restores report on the handler thread, and their listeners read eventQueue and
        // backupQueues: the thread waits until this block has set them.
        val queuesSet = CountDownLatch(1)
        getHandler()?.post { queuesSet.await() }
        // The live queue's restore counts toward the same total as the backups, so
        // onAllQueuesRestored runs only after all of them finish; with two backup files it runs on
        // the third onComplete.
        eventQueue = GlossomAdsFileBasedQueue.getInstance(queueName, AdfurikunSdk.appContext, getHandler(), object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
            override fun onComplete() {
                restoredQueueCount++
                if (restoredQueueCount == backupQueues.size + 1) {
                    onAllQueuesRestored()
                }
            }
        })


        // Backup files left from an earlier run are reopened here; queues that trimQueue creates
        // later use a listener that does not count toward restoredQueueCount.
        val fileNames = FileUtil.findMatchingFileNames(AdfurikunSdk.appContext, backupPrefix, ".q")
        for (fileName in fileNames) {
            val queue = GlossomAdsFileBasedQueue.getInstance(fileName, AdfurikunSdk.appContext, getHandler(), object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                    restoredQueueCount++
                    if (restoredQueueCount == backupQueues.size + 1) {
                        onAllQueuesRestored()
                    }
                }
            })
            backupQueues.add(queue)
        }
        // Releases the handler thread that has been waiting since the post above.
        queuesSet.countDown()
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener) {
        eventListener = listener
    }

    /**
     * イベントを送信する
     * @param url 送信するイベントのURL
     * @param uniqueId イベントのユニークID（イベントのkey）
     */
    fun sendEvent(url: String?, pramString: String?, uniqueId: String? = null, bodyCompression: Int = 0) {
        // The event is queued on the handler thread rather than on the caller's, so queue changes
        // and state checks all happen on the same thread.
        getHandler()?.let {
            val task = SendEventTask(this, url, pramString, uniqueId, bodyCompression)
            it.post(task)
        }
    }

    /**
     * Empties the live queue and every backup file and drops the backups from the list;
     * currentEvent is not touched.
     */
    open fun clearEventData() {
        try {
            eventQueue?.clear()
            for (backupQueue in backupQueues) {
                backupQueue?.clear()
            }
            backupQueues.clear()
        } catch (e: Exception) {
        }
    }

    // すべてのキューのデータの読込が完了したとき
    protected open fun onAllQueuesRestored() {
        if (remainQueuePercentage <= 0) {
            // 残量が0%の場合はバックアップキューを全てクリア
            for (backupQueue in backupQueues) {
                backupQueue?.clear()
            }
            backupQueues.clear()
        }
        // A queue restored from disk may already be over its limits, so it is trimmed before the
        // first event is picked.
        trimQueue(eventQueue)
        // peekNextEvent keeps an event that is already current; this only selects one and does not
        // start a send.
        currentEvent = peekNextEvent()
    }

    // 現在のイベントをキューから削除して送信状態を解除
    internal open fun finishCurrentEvent() {
        // The current event was peeked, not removed, so it stays stored on disk until this point.
        currentEvent?.let {
            eventQueue?.remove(it)
        }
        currentEvent = null
        // An event sent next is no resend of this one, so it is not held for waitSeconds even when
        // it comes before sendRunnable has found the queue empty
        lastSendTime = 0L
        // Clears the failure details that LoaderFinishListener saved for this event.
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, prefsName, "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, prefsName, "is_timeout", false)

        // Under PAUSE nothing is scheduled; otherwise any pending sendRunnable (such as a delayed
        // one from a failed load) is cancelled first, so only one stays queued.
        if (state != TrackerStat.PAUSE) {
            state = TrackerStat.IDLE

            getHandler()?.let {
                it.removeCallbacks(sendRunnable)
            }
            getHandler()?.let {
                it.post(sendRunnable)
            }
        }
    }

    /**
     * Returns null when there is no current event and "" when the event has no body.
     */
    internal fun getPramString(): String? {
        return currentEvent?.optString(KEY_PRAM_STRING, "")
    }

    // キューからイベントを取得
    @Synchronized
    protected open fun peekNextEvent(): JSONObject? {
        // 現在のイベントがなければキューから次のイベントを取得
        return currentEvent ?: run {
            // peek leaves the event in the queue until finishCurrentEvent. When the live queue is
            // empty, the oldest backup is polled, its events are copied in order into the live
            // queue and its file is cleared; only one backup is drained per call.
            var event = if (eventQueue != null && eventQueue.size() > 0) eventQueue.peek() else null
            if (event == null && backupQueues.isNotEmpty()) {
                val backupQueue = backupQueues.poll()
                backupQueue?.let {
                    for (obj in it) {
                        eventQueue?.add(obj)
                    }
                }
                backupQueue?.clear()
                if (eventQueue != null && eventQueue.size() > 0) {
                    event = eventQueue.peek()
                }
            }
            event
        }
    }

    // リトライが失敗した場合の処理（リトライ数更新/次のリトライ実行）
    internal open fun retrySend() {
        // 端末がネットワークに接続できない状態はリトライ処理を実行しない
        if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext).not()) {
            // Offline, the retry count is not raised and the event stays current, so the next
            // tryStartSend resends it.
            state = TrackerStat.IDLE
            return
        }

        state = TrackerStat.RUNNING

        // The count is read before it is incremented. With maxRetryCount 3 and backoffSeconds 5,
        // failures read 0, 1, 2 and wait 0, 5 and 10 s; the fourth failure reads 3 and gives up,
        // so there are four sends in all.
        val retryCount = getRetryCount()

        // 全retryが失敗したタイミングで失敗回数をカウントアップする
        incrementRetryCount()
        // Checked with == so failedCount rises once per event, and only for an event that has a
        // URL.
        if (retryCount == maxRetryCount) {
            if (!getUrl().isNullOrBlank()) {
                failedCount++
            }
        }

        // 上限回数に達した
        if (retryCount >= maxRetryCount) {
            // The failure is reported both as a finished event and through onMaxRetryCount, which
            // receives the body and compression so the event can be kept elsewhere.
            eventListener?.let {
                val url = GlossomAdsUtils.decode(getUrl())
                if (!url.isNullOrBlank()) {
                    it.onFinishEvent(url, false, getUniqueId())
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
                it.onMaxRetryCount(
                    getUrl(), getUniqueId(), retryCount, getPramString(), getBodyCompression()
                )
            }

            // 現在のイベントの送信を終了
            finishCurrentEvent()
            return
        }

        if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            // retryCount 2 with backoffSeconds 5 gives 10000 ms.
            val waitTime = retryCount * backoffSeconds * 1000
            LogUtil.v("adfurikun", "wait before retry event(${waitTime / 1000} sec)")
            getHandler()?.let {
                // Cancels any retry already waiting so only one stays scheduled.
                it.removeCallbacks(retryRunnable)
            }
            GlossomAdsHandlerUtils.postDelayed(getHandler(), retryRunnable, (waitTime).toLong())
        } else {
            state = TrackerStat.IDLE
        }
    }

    /**
     * 0 when there is no current event or no stored count.
     */
    internal fun getRetryCount(): Int {
        var retryCount = 0
        var retryCountStr = currentEvent?.optString(KEY_RETRY_COUNT, "0")
        retryCountStr?.let {
            retryCount = it.toInt()
        }
        return retryCount
    }

    /**
     * Writes the new count into the current event's JSON as a string, matching the parse in
     * getRetryCount.
     */
    protected open fun incrementRetryCount() {
        val count = getRetryCount() + 1
        currentEvent?.let {
            it.put(KEY_RETRY_COUNT, count.toString())
        }
    }

    // 現在のイベントを送信
    private fun sendCurrentEvent() {
        // lastSendTime marks this send so tryStartSend can hold a resend of the same event for
        // waitSeconds.
        val url: String? = getUrl()
        if (!url.isNullOrBlank()) {
            lastSendTime = System.currentTimeMillis()
        }

        eventListener?.let {
            it.onStartEvent(url, getUniqueId())
        }

        // An event without a URL is reported as failed with "" and dropped at once, with no retry.
        if (url.isNullOrBlank()) {
            eventListener?.let {
                it.onFinishEvent("", false, getUniqueId())
            }
            finishCurrentEvent()
            return
        }

        val context = AdfurikunSdk.appContext

        context?.let {
            if (!getUrl().isNullOrBlank()) {
                loadStartTime = System.currentTimeMillis()
            }

            val loader: GlossomAdsLoader
            if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                var pramString = getPramString()
                // If the body is not valid JSON, it is sent as stored, unchanged.
                try {
                    if (trackerType == TrackerType.EVENT && !pramString.isNullOrBlank()) {
                        val json = JSONObject(pramString)
                        // Seconds since the epoch, taken at each attempt, so every retry carries
                        // its own send time.
                        json.put("event_send_time", System.currentTimeMillis() / 1000)

                        val eventJson = json.optJSONObject("event")
                        if (eventJson != null) {
                            addFileCountInfo(eventJson)

                            val statusJson = JSONObject()
                            statusJson.put("last_error_reason", lastErrorReason)
                            statusJson.put("retry_count", getRetryCount())
                            eventJson.put("status", statusJson)

                            val statisticsJson = JSONObject()
                            // Whole seconds since the tracker was created: 90500 ms becomes 90.
                            statisticsJson.put("runtime", ((System.currentTimeMillis() - startTime) / 1000f).toInt())
                            statisticsJson.put("increment_count", successCount)
                            statisticsJson.put("failed_event_count", failedCount)

                            statisticsJson.put("last_failed_event_id", lastFailedEventId)
                            statisticsJson.put("last_failed_event_type", lastFailedEventType)

                            statisticsJson.put("last_latency", lastLatency)

                            statisticsJson.put("last_event_id", lastEventId)
                            statisticsJson.put("last_event_type", lastEventType)

                            statisticsJson.put("queuing_event_count", eventQueue?.size() ?: 0)
                            eventJson.put("statistics", statisticsJson)

                            // Each value is reported in one body only, and the next failure or
                            // success sets it again.
                            lastFailedEventId = ""
                            lastFailedEventType = ""
                            lastEventId = ""
                            lastEventType = ""
                            lastErrorReason = ""

                            // Only the outgoing copy changes; the stored body stays as queued, so
                            // every retry rebuilds from the original.
                            pramString = json.toString()
                        }
                    }
                } catch (e: JSONException) {
                }

                // A single listener is created and reused for every load of this tracker.
                val listener = loaderListener ?: run {
                    val tmp = LoaderFinishListener(this)
                    loaderListener = tmp
                    tmp
                }
                loader = GlossomAdsDataLoader(
                    getHandler(), listener, url, httpMethod, pramString, 15000, 15000, getBodyCompression()
                )
            } else {
                val listener = loaderListener ?: run {
                    val tmp = LoaderFinishListener(this)
                    loaderListener = tmp
                    tmp
                }
                loader = GlossomAdsDataLoader(
                    getHandler(), listener, url, httpMethod, 15000, 15000, getBodyCompression()
                )
            }

            // When load() returns false, the event is not finished and its retry count stays the
            // same. sendRunnable runs after 1 s and finds the same current event; since
            // lastSendTime is recent, with waitSeconds 10 it is held for another 10 s before it is
            // resent.
            if (!loader.load()) {
                eventListener?.let {
                    val decodedUrl = GlossomAdsUtils.decode(url)
                    if (!decodedUrl.isNullOrBlank()) {
                        it.onFinishEvent(decodedUrl, false, getUniqueId())
                    } else {
                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                    }
                }

                loader.cancel()

                state = TrackerStat.IDLE

                getHandler()?.let {
                    it.removeCallbacks(sendRunnable)
                }
                GlossomAdsHandlerUtils.postDelayed(getHandler(), sendRunnable, 1000L)
            }
        }
    }


    /**
     * Runs on the handler thread; it builds the event JSON, makes it current when nothing is,
     * queues it unless it matches the current one, and starts sending when idle.
     */
    open class SendEventTask(private val tracker: GlossomAdsEventTrackerBase, private val url: String?, private val pramString: String?, private val uniqueId: String?, private val bodyCompression: Int) : java.lang.Runnable {
        override fun run() {
            // A body is kept only for POST trackers; for other methods it is dropped even if one
            // was given.
            val body = if (tracker.httpMethod == GlossomAdsLoader.HttpMethod.POST) pramString else null
            val eventJson = createEventJson(url, uniqueId, body, bodyCompression)
            if (tracker.currentEvent == null) {
                tracker.currentEvent = eventJson
            }

            // The event is queued unless it matches the current event. The match is by "id" when
            // the current event has one, otherwise by url and body, as in tryStartSend. An event
            // made current just above matches itself and is therefore not queued.
            var isRepeat = true
            var duplicateKey = "id"
            tracker.currentEvent?.let {
                if (it.has(duplicateKey)) {
                    if (it.optString(duplicateKey, "") == eventJson.optString(duplicateKey, "")) {
                        isRepeat = false
                    }
                } else {
                    duplicateKey = "url"
                    if (it.optString(duplicateKey, "") == eventJson.optString(duplicateKey, "")
                        && it.optString(KEY_PRAM_STRING, "") == eventJson.optString(KEY_PRAM_STRING, "")) {
                        isRepeat = false
                    }
                }
            }

            if (isRepeat) {
                tracker.eventQueue?.add(eventJson)
                tracker.trimQueue(tracker.eventQueue)
            }

            // When RUNNING, the event waits in the queue until finishCurrentEvent posts
            // sendRunnable.
            if (tracker.state == TrackerStat.IDLE) {
                tracker.tryStartSend()
            }

        }

        private fun createEventJson(url: String?, uniqueId: String?, pramString: String?, bodyCompression: Int): JSONObject {
            val json = JSONObject()
            // JSONObject.put with a null value leaves no "url" key, so getUrl yields "" and
            // sendCurrentEvent drops the event.
            json.put(KEY_URL, url)

            uniqueId?.let {
                json.put(KEY_UNIQUE_ID, it)
            }

            pramString?.let {
                json.put(KEY_PRAM_STRING, it)
            }

            // Stored only when positive; getBodyCompression falls back to 0 when it is absent.
            if (bodyCompression > 0) {
                json.put(KEY_BODY_COMPRESSION, bodyCompression.toString())
            }
            return json
        }
    }

    private class SendTask internal constructor(tracker: GlossomAdsEventTrackerBase, type: Int) : java.lang.Runnable {
        private val tracker: GlossomAdsEventTrackerBase
        private val type: Int

        init {
            this.tracker = tracker
            this.type = type
        }

        override fun run() {
            if (type == 0) {
                tracker.tryStartSend()
            } else {
                tracker.sendCurrentEvent()
            }
        }
    }

    /**
     * Null with no current event, "" when the event has no URL.
     */
    internal fun getUrl(): String? {
        return currentEvent?.optString(KEY_URL, "")
    }

    internal fun getUniqueId(): String? {
        return currentEvent?.optString(KEY_UNIQUE_ID, "")
    }

    /**
     * The first call comes from init, so the thread starts when the tracker is built.
     */
    private fun getHandler(): Handler? {
        if (handler == null) {
            // 名前付きのHandlerThreadを作成
            val handlerThread = HandlerThread(threadName)
            handlerThread.start()
            // 作成したHandlerThreadのLooperを使ってHandlerを作成
            handler = Handler(handlerThread.getLooper())
        }
        return handler
    }

    /**
     * A blank or non-numeric value gives 0.
     */
    internal fun getBodyCompression(): Int {
        return try {
            val bodyCompressionStr: String = currentEvent?.optString(KEY_BODY_COMPRESSION, "0") ?: "0"
            if (bodyCompressionStr.isBlank()) 0 else bodyCompressionStr.toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * A missing file never counts as oversized.
     */
    internal fun isFileOversized(queue: GlossomAdsFileBasedQueue): Boolean {
        val file = File(queue.getFilePath())
        if (file.exists()) {
            val fileSizeInKB = file.length() / 1024.0
            if (fileSizeInKB > maxFileSize * 1024.0) {
                return true
            }
        }
        return false
    }

    /**
     * Example with 120 events and remainQueuePercentage 25: keepCount is 30 and takeOutNum 90. The
     * 90 oldest are polled aside, the next 30 go into a new backup file, and then the 90 are
     * re-added in order, leaving the live queue at 90. With 1 event at 25%, keepCount is 0, and at
     * 100% or more takeOutNum is 0, so nothing moves.
     */
    internal fun trimQueue(queue: GlossomAdsFileBasedQueue?) {
        if (queue == null) {
            return
        }

        try {
            if (queue.size() <= maxQueueingSize && !isFileOversized(queue)) {
                return
            }
        } catch (e: Exception) {
            return
        }

        try {
            if (remainQueuePercentage <= 0) {
                queue.clear()
                return
            }

            val totalCount = queue.size()
            val keepCount = ((remainQueuePercentage * totalCount) / 100f).toInt()
            val takeOutNum = totalCount - keepCount

            if (takeOutNum > 0 && keepCount > 0) {
                val tempList = mutableListOf<JSONObject>()
                for(i in 0 until takeOutNum) {
                    val event = queue.poll() ?: continue
                    tempList.add(event)
                }

                val newQueueName = "${backupPrefix}${System.currentTimeMillis()}"
                // This listener does nothing, so new backups do not affect restoredQueueCount.
                val newQueue = GlossomAdsFileBasedQueue.getInstance(newQueueName, AdfurikunSdk.appContext, getHandler(), BackupQueueCompleteListener())
                for(i in 0 until keepCount) {
                    val event = queue.poll()
                    event?.let {
                        newQueue?.add(it)
                    }
                }
                // Added at the tail, so peekNextEvent reads this backup only after the earlier
                // ones.
                backupQueues.add(newQueue)

                // The queue is empty at this point, so the oldest events end up back in their
                // original order.
                for(tempEvent in tempList) {
                    queue.add(tempEvent)
                }
            }
        } catch (e: Exception) {
        }
    }

    private class BackupQueueCompleteListener: GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
        override fun onComplete() {
        }
    }

    /**
     * Starts nothing unless the state is IDLE.
     */
    internal fun tryStartSend() {
        if (TrackerStat.RUNNING != state && TrackerStat.PAUSE != state) {
            // Offline, the state stays IDLE and nothing is scheduled; the next sendEvent or posted
            // sendRunnable tries again.
            if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
                // イベントを送信する前に前回と同じイベントではないかチェック
                val lastEvent = currentEvent
                currentEvent = peekNextEvent()
                currentEvent?.let {
                    // 前回と同じイベント
                    var isSameEvent = if (lastEvent != null) {
                        var result = lastEvent.optString(KEY_URL, "") == it.optString(KEY_URL, "")
                        if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                            result = result && lastEvent.optString(KEY_PRAM_STRING, "") == it.optString(KEY_PRAM_STRING, "")
                        }
                        result
                    } else false

                    var isSend = true

                    if (isSameEvent) {
                        val currentTime = System.currentTimeMillis()
                        val waitedTime = waitSeconds * 1000
                        // 前回のイベント送信時間がまだ経過していない場合
                        if (currentTime < lastSendTime + waitedTime) {
                            getHandler()?.let {
                                it.removeCallbacks(sendRunnable)
                            }
                            GlossomAdsHandlerUtils.postDelayed(
                                getHandler(),
                                sendRunnable,
                                (waitSeconds * 1000).toLong()
                            )
                            isSend = false
                        }
                    }

                    if (isSend) {
                        // イベントの送信を開始
                        state = TrackerStat.RUNNING
                        sendCurrentEvent()
                    } else {
                        state = TrackerStat.IDLE
                    }

                } ?: run {
                    // Queue empty: the resend hold is reset and the tracker waits for the next
                    // sendEvent.
                    lastSendTime = 0L
                    state = TrackerStat.IDLE
                }
            }
        }
    }
}
