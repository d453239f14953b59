package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * Where and how one event type of a frame is sent: its url, its interval in seconds (the no-fill
 * check) and whether it is enabled (validity 1).
 */
class AdInfoEvent(val url: String, val interval: Int, val isValid: Int) {

    enum class EventType(val key: String) {
        APP_INIT("app_init"),
        AD_LOOKUP("ad_lookup"),
        AD_READY("ad_ready"),
        AD_FILL("ad_fill"),
        AD_NOFILL("ad_nofill"),
        AD_CLICK("ad_click"),
        VIDEO_IMPRESSION("video_impression"),
        VIDEO_CLOSE("video_close"),
        VIDEO_ERROR("video_error"),
        INFO("info"),
        DEBUG("debug"),
        SEVERE("severe")
    }

    companion object {
        /**
         * Reads the "events" object, {type key: {"url", "interval", "validity"}}, into
         * adInfo.adInfoEventMap, and keeps the app id's severe event url. A malformed entry throws
         * JSONException.
         */
        fun getAdInfoEvent(appId: String, adInfo: AdInfo, json: String) {
            val root = JSONObject(json)
            for (key in root.keys()) {
                val event = root.getJSONObject(key)
                adInfo.adInfoEventMap[key] = AdInfoEvent(event.optString("url"), event.optInt("interval"), event.optInt("validity", 1))
            }
            adInfo.adInfoEventMap[EventType.SEVERE.key]?.let { FileUtil.saveSevereEventUrl(appId, it.url) }
        }
    }
}
