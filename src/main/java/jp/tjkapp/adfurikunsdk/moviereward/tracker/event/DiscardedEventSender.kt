package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

/**
 * Sends every discarded event to the url of its type in the configuration that has arrived.
 * An event whose type that configuration does not send is dropped.
 */
internal class DiscardedEventSender(private val eventTracker: GlossomAdsEventTracker) : Runnable {
    override fun run() {
        val queue = eventTracker.discardedQueue ?: return
        val getInfo = AdfurikunEventTracker.discardedEventGetInfo ?: return
        while (queue.size() > 0) {
            val body = queue.poll() ?: break
            val url = AdfurikunEventTracker.getEventUrl(getInfo, body.optJSONObject("event")?.optString("type") ?: "")
            if (url.isNotBlank()) {
                eventTracker.sendEvent(url, body, getInfo.appId, getInfo.adInfo?.eventBodyCompression ?: 0)
            }
        }
    }
}
