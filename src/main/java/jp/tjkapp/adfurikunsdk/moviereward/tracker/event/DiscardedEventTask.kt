package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import org.json.JSONObject

/**
 * Stores an event made before any configuration in the discarded queue.
 */
internal class DiscardedEventTask(private val eventTracker: GlossomAdsEventTracker, private val params: String) : Runnable {
    override fun run() {
        try {
            eventTracker.discardedQueue?.add(JSONObject(params))
            eventTracker.trimDiscardedEvents()
        } catch (e: Exception) {
        }
    }
}
