/*
 * Records one event in a failed tracker's eventQueue as a JSON entry of string values, trims that
 * queue, and starts sending when the tracker is idle.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import org.json.JSONObject

/**
 * Queues an event on a failed tracker with its retry count. It is not sent before
 * next_retry_time, resendMinInterval seconds from now.
 */
internal class EnqueueEventTask(
    private val tracker: GlossomAdsFailedEventTrackerBase,
    private val url: String?,
    private val uniqueId: String?,
    private val params: String?,
    private val retryCount: Int,
    private val bodyCompression: Int
) : Runnable {
    override fun run() {
        // The retry time is absolute: with resendMinInterval 30 and a current time of 1000000 ms,
        // next_retry_time is "1030000".
        val json = JSONObject()
            .put(GlossomAdsEventTrackerBase.KEY_URL, url)
            .put(GlossomAdsEventTrackerBase.KEY_UNIQUE_ID, uniqueId)
            .put(GlossomAdsEventTrackerBase.KEY_PRAM_STRING, params)
            .put(GlossomAdsEventTrackerBase.KEY_RETRY_COUNT, retryCount.toString())
            .put("next_retry_time", (System.currentTimeMillis() + tracker.resendMinInterval * 1000L).toString())
        // An uncompressed body (0) leaves the key out.
        if (bodyCompression > 0) {
            json.put(GlossomAdsEventTrackerBase.KEY_BODY_COMPRESSION, bodyCompression.toString())
        }
        tracker.eventQueue?.add(json)
        tracker.trimQueue(tracker.eventQueue)
        // A tracker that is not idle is left alone.
        if (tracker.state == GlossomAdsEventTrackerBase.TrackerStat.IDLE) {
            tracker.tryStartSend()
        }
    }
}
