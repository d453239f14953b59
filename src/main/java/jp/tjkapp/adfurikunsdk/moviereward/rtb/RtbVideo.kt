package jp.tjkapp.adfurikunsdk.moviereward.rtb

import org.json.JSONObject

/**
 * The RTB video: its rendition and the click-through URL of the video.
 */
internal data class RtbVideo(var media: RtbMedia? = null, var click: String? = null) {

    companion object {
        const val QUALITY = "high"

        /**
         * value is {"media": {"high": {...}}, "click": ..}.
         */
        fun getRtbVideo(value: String?): RtbVideo {
            val rtbVideo = RtbVideo()
            if (value.isNullOrBlank()) return rtbVideo
            try {
                val jo = JSONObject(value)
                rtbVideo.media = RtbMedia.getRtbMedia(jo.optString("media"), QUALITY)
                rtbVideo.click = jo.optString("click", null)
            } catch (ignored: Exception) {
            }
            return rtbVideo
        }
    }
}
