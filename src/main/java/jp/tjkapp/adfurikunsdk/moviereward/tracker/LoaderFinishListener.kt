/*
 * Handles a loader's response for the tracker's current event and tells the tracker what to do
 * next. It records latency and success or failure details on the tracker, which the next EVENT
 * body reports. A failure that has a request URL saves the response code and timeout flag and
 * hands the event to retrySend. Any other failure, and any success, is reported to the event
 * listener, and finishCurrentEvent is called to move to the next event.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsResponse
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONException
import org.json.JSONObject

internal class LoaderFinishListener(private val tracker: GlossomAdsEventTrackerBase) : GlossomAdsLoader.OnLoaderFinishListener {

    /**
     * A null response counts as a failure with a blank URL, so it is finished without retry.
     */
    override fun finishLoad(response: GlossomAdsResponse?) {
        val prefsName = tracker.prefsName

        val requestUrl = response?.requestUrl ?: ""
        val responseCode = response?.responseCode ?: 0
        val isTimeout = response?.isTimeout ?: false

        val isSucceed = response?.isSuccess ?: false

        // Latency is measured only when the response carries a request URL.
        if (!requestUrl.isBlank()) {
            tracker.lastLatency = ((System.currentTimeMillis() - tracker.loadStartTime) / 1000f)
        }

        if (isTimeout || !isSucceed) {
            var errorReason = ""
            response?.errorMessage?.let {
                errorReason = it
            }
            LogUtil.v("adfurikun", "failed to send event url = ${GlossomAdsUtils.decode(requestUrl)}, reason = $errorReason")

            if (!requestUrl.isBlank()) {
                tracker.lastErrorReason = errorReason
                // The top-level "id" of an EVENT body; "" for other trackers, for an empty body or
                // for invalid JSON.
                tracker.lastFailedEventId = try {
                    val pramString = if (tracker.trackerType == GlossomAdsEventTrackerBase.TrackerType.EVENT) {
                        tracker.getPramString() ?: ""
                    } else {
                        ""
                    }
                    if (pramString.isBlank()) "" else JSONObject(pramString).optString("id", "")
                } catch (e: JSONException) {
                    ""
                }
                // The request URL is stored as the event type.
                tracker.lastFailedEventType = requestUrl
                // These stay saved until finishCurrentEvent resets them to -1 and false.
                GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, prefsName, "response_code", responseCode)
                GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, prefsName, "is_timeout", isTimeout)

                // リトライ num回目の送信を行う
                tracker.retrySend()
            } else {
                // A failure without a URL is reported and finished directly, so it uses up none of
                // the retry budget.
                tracker.eventListener?.let {
                    val url = GlossomAdsUtils.decode(requestUrl)
                    if (!url.isNullOrBlank()) {
                        it.onFinishEvent(url, false, tracker.getUniqueId())
                    } else {
                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                    }
                }

                // 送信終了
                tracker.finishCurrentEvent()
            }
        } else {
            if (!requestUrl.isBlank()) {
                // Counted only when there is a request URL; the counter feeds the next body's
                // increment_count.
                tracker.successCount++
                tracker.lastEventId = try {
                    val pramString = if (tracker.trackerType == GlossomAdsEventTrackerBase.TrackerType.EVENT) {
                        tracker.getPramString() ?: ""
                    } else {
                        ""
                    }
                    if (pramString.isBlank()) "" else JSONObject(pramString).optString("id", "")
                } catch (e: JSONException) {
                    ""
                }
                tracker.lastEventType = requestUrl
            }
            tracker.eventListener?.let {
                val url = GlossomAdsUtils.decode(requestUrl)
                if (!url.isNullOrBlank()) {
                    it.onFinishEvent(url, true, tracker.getUniqueId())
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
            }

            LogUtil.v("adfurikun", "send event url = ${GlossomAdsUtils.decode(requestUrl)}")
            // Removes the sent event and posts sendRunnable to send the next one.
            tracker.finishCurrentEvent()
        }
    }
}
