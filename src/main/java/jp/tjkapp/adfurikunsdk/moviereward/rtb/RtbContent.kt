package jp.tjkapp.adfurikunsdk.moviereward.rtb

import org.json.JSONObject

/**
 * One RTB ad: video, end card, opt-out link, the tracking URLs of each event and the beacon URL
 * every event is posted to.
 */
internal class RtbContent(val video: RtbVideo?, val endCard: RtbEndCard?, val optOut: RtbExtOptOut?,
    val beaconUrl: String?, private val tracking: JSONObject?) {

    /**
     * The URLs under the event's lower-case name, e.g. "start" or "click_video".
     */
    fun getTrackingUrls(type: RtbTrackingEventType): List<String> {
        val urls = tracking?.optJSONArray(type.name.lowercase()) ?: return emptyList()
        return (0 until urls.length()).map { urls.optString(it) }
    }
}
