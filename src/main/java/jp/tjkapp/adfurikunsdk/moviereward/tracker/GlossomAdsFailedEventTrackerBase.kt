/*
 * Adds a persisted failed-retry counter to the base event tracker, stored as an int under
 * KEY_FAILED_RETRY_COUNT in the prefsName preferences. retrySend reads that counter and either
 * drops the current event, reports it to eventListener as having hit the retry limit, or schedules
 * retryRunnable on the handler with a wait that grows with the square of the count.
 * incrementRetryCount raises the counter and finishCurrentEvent sets it back to zero, so it tracks
 * only the event being retried. peekNextEvent hides events whose next_retry_time is still in the
 * future.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONObject

open class GlossomAdsFailedEventTrackerBase(
    type: GlossomAdsEventTrackerBase.TrackerType,
    prefsName: String,
    queueName: String,
    threadName: String,
    waitSeconds: Int,
    backoffSeconds: Int,
    maxRetryCount: Int,
    httpMethod: GlossomAdsLoader.HttpMethod
) : GlossomAdsEventTrackerBase(
    type,
    prefsName,
    queueName,
    threadName,
    waitSeconds,
    backoffSeconds,
    maxRetryCount,
    httpMethod
) {

    /**
     * Read once from FileUtil at construction; a value of 0 or less turns off the
     * drop-by-retry-count branch in retrySend.
     */
    val retryCountForRemove: Int
    /**
     * Also read once at construction; when it is 0 or less, enqueue drops every event.
     */
    val resendMinInterval: Int

    init {
        retryCountForRemove = FileUtil.retryCountForRemove
        resendMinInterval = FileUtil.resendMinInterval
    }

    final override fun finishCurrentEvent() {
        // The counter is cleared before the base finish runs, so the next event's backoff starts
        // from zero.
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, prefsName, KEY_FAILED_RETRY_COUNT, 0)
        super.finishCurrentEvent()
    }

    final override fun onAllQueuesRestored() {
        // This check reads the current FileUtil value, not the field captured at construction;
        // when it is 0 or less, all restored queues are emptied and nothing saved earlier is
        // resent.
        if (FileUtil.resendMinInterval <= 0) {
            try {
                eventQueue?.clear()
                backupQueues.forEach { it?.clear() }
                backupQueues.clear()
            } catch (e: Exception) {
            }
        }
        trimQueue(eventQueue)
        tryStartSend()
    }

    final override fun retrySend() {
        val ctx = AdfurikunSdk.appContext
        if (GlossomAdsUtils.isConnected(ctx).not()) {
            state = TrackerStat.IDLE
            return
        }
        state = TrackerStat.RUNNING

        // This is read before incrementRetryCount raises it, so the limit check and the wait below
        // use the count from before this attempt.
        val failedCount = GlossomAdsPreferencesUtil.getInt(ctx, prefsName, KEY_FAILED_RETRY_COUNT, 0)
        // This raises the inherited failedCount field, not the local value, and only when the
        // persisted count equals maxRetryCount exactly and the URL is not blank.
        if (failedCount == maxRetryCount && getUrl()?.isBlank() == false) {
            this.failedCount++
        }

        val currentRetryCount = getRetryCount()
        incrementRetryCount()
        // The event is dropped and reported as failed with no onMaxRetryCount call; the base retry
        // count is the one compared here.
        if (retryCountForRemove > 0 && currentRetryCount >= retryCountForRemove) {
            eventListener?.also {
                val decodedUrl = GlossomAdsUtils.decode(getUrl())
                if (decodedUrl.isBlank().not()) {
                    it.onFinishEvent(decodedUrl, false, getUniqueId())
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null, trash event")
                }
            }
            finishCurrentEvent()
            return
        }

        // onMaxRetryCount receives the raw URL, while onFinishEvent gets the decoded one and is
        // skipped when decoding gives a blank string.
        if (failedCount >= maxRetryCount) {
            eventListener?.also {
                val decodedUrl = GlossomAdsUtils.decode(getUrl())
                if (decodedUrl.isBlank().not()) {
                    it.onFinishEvent(decodedUrl, false, getUniqueId())
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
                it.onMaxRetryCount(getUrl(), getUniqueId(), currentRetryCount,  getPramString(), getBodyCompression())
            }
            finishCurrentEvent()
            return
        }

        // Connectivity is checked again before the delayed retry is scheduled.
        if (GlossomAdsUtils.isConnected(ctx).not()) {
            state = TrackerStat.IDLE
            return
        }

        // 失敗回数の2乗に比例して待機してから再送する
        val waitMillis = failedCount * failedCount * backoffSeconds * 1000
        LogUtil.v("adfurikun", "wait before retry event(${waitMillis / 1000} sec)")
        // Removing any pending retryRunnable first leaves only one retry scheduled.
        handler?.removeCallbacks(retryRunnable)
        GlossomAdsHandlerUtils.postDelayed(handler, retryRunnable, waitMillis.toLong())
    }

    fun enqueue(url: String?, uniqueId: String?, retryCount: Int, params: String?, bodyCompression: Int) {
        if (resendMinInterval > 0) {
            // The event is added on the handler thread, through EnqueueEventTask.
            handler?.post(EnqueueEventTask(this, url, uniqueId, params, retryCount, bodyCompression))
        }
    }

    final override fun incrementRetryCount() {
        super.incrementRetryCount()

        val ctx = AdfurikunSdk.appContext
        // The persisted count rises together with the base retry count on every call.
        val failedCount = GlossomAdsPreferencesUtil.getInt(ctx, prefsName, KEY_FAILED_RETRY_COUNT, 0) + 1
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, prefsName, KEY_FAILED_RETRY_COUNT, failedCount)
    }

    final override fun peekNextEvent(): JSONObject? {
        synchronized(this) {
            val event = super.peekNextEvent() ?: return null
            // A missing key falls back to "-1", which is always in the past, so the event is
            // returned. A blank value makes the event invisible to this method.
            val nextRetryTime = (event.optString("next_retry_time", "-1") ?: "-1").run {
                if (this.isBlank()) {
                    return null
                } else {
                    this.toLong()
                }
            }
            // 次回リトライ時刻に達していないイベントは返さない
            if (nextRetryTime > System.currentTimeMillis()) {
                return null
            }
            return event
        }
    }


    companion object {
        const val KEY_FAILED_RETRY_COUNT = "failed_retry_count"
    }
}
