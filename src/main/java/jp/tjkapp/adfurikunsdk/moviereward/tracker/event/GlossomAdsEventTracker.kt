/*
 * Sets up the POST tracker for the event type and a second file-backed queue that holds discarded
 * events. The discarded queue is trimmed after it is restored from disk and is cleared whenever
 * the event data is cleared. Adding and sending discarded events are posted as tasks to the
 * tracker's handler. When the handler is null, nothing is posted. The sendEvent overloads turn
 * JSON parameters into strings before handing them to the base class.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import org.json.JSONObject

/**
 * イベントをリトライするクラス
 */
class GlossomAdsEventTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.EVENT,
    "GlossomAdsLibrary_Event",
    "event",
    "glossomAdsLibraryEvent",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
) {
    companion object {
        const val DEFAULT_VALUE = 0
        private const val DISCARDED_EVENT_FILE_PREFIX = "discarded_event"
    }

    /**
     * 破棄されたイベントのキュー
     */
    val discardedQueue: GlossomAdsFileBasedQueue?

    init {
        // Once the file queue finishes restoring, the onComplete callback trims it right away, so
        // a queue that was too large before restart is cut down before it is used.
        this.discardedQueue = GlossomAdsFileBasedQueue.getInstance(
            DISCARDED_EVENT_FILE_PREFIX,
            AdfurikunSdk.appContext,
            handler,
            object:GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                    trimDiscardedEvents()
                }
            }
        )
    }

    /**
     * JSONObjectを文字列にしてGlossomAdsEventTrackerBaseのsendEvent()に渡す
     * @param url URL
     * @param params イベントのパラメータ
     * @param uniqueId イベントのユニークID（イベントのkey）
     */
    fun sendEvent(url: String?, params: JSONObject?, uniqueId: String? = null, bodyCompression: Int = DEFAULT_VALUE) {
        // A null params stays null instead of becoming a string.
        sendEvent(url, params?.toString(), uniqueId, bodyCompression)
    }

    fun sendEvent(url: String?, params: JSONObject?) {
        sendEvent(url, params?.toString())
    }

    override fun clearEventData() {
        super.clearEventData()
        try {
            // Failures while clearing the discarded queue are ignored, so the base data stays
            // cleared.
            discardedQueue?.clear()
        } catch (e: Exception) {
        }
    }

    // 破棄されたイベントのキューが上限を超えた場合に減らす
    fun trimDiscardedEvents() {
        val queue = discardedQueue ?: return
        // maxQueueingSizeまで減らす
        try {
            // Nothing is done while both the count and the file size are within their limits. An
            // error while checking also leaves the queue untouched.
            if (queue.size() <= maxQueueingSize && isFileOversized(queue).not()) {
                return
            }
        } catch (e: Exception) {
            return
        }
        val percentage = remainQueuePercentage
        try {
            // A percentage of 0 or less empties the whole queue.
            percentage.takeIf { it > DEFAULT_VALUE } ?: run {
                queue.clear()
                return
            }
            val currentSize = queue.size()
            // For example, 120 events at 50 percent give remainSize 60 and sendSize 60.
            val remainSize = (percentage * currentSize / 100.0f).toInt()
            val sendSize = currentSize - remainSize
            // キューに残すイベントをtempQueueに格納する
            if (sendSize > DEFAULT_VALUE && remainSize > DEFAULT_VALUE) {
                val tempQueue = mutableListOf<JSONObject>()
                // The first remainSize entries are polled off the head and written back after the
                // clear; the rest are dropped.
                for (i in 0..<remainSize) {
                    queue.poll()?.also {
                        tempQueue.add(it)
                    }
                }
                queue.clear()
                tempQueue.forEach {
                    queue.add(it)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 破棄されたイベントの送信をハンドラに投げる
     */
    @Synchronized
    fun sendDiscardedEvent() {
        // The discarded events are sent on the handler thread by DiscardedEventSender.
        handler?.post(DiscardedEventSender(this))
    }

    /**
     * 破棄するイベントを格納する
     * @param event イベントの文字列
     */
    fun addDiscardedEvent(event: String) {
        // Storing the event also runs on the handler thread, in DiscardedEventTask.
        handler?.post(DiscardedEventTask(
            eventTracker = this@GlossomAdsEventTracker,
            params = event
        ))
    }
}
