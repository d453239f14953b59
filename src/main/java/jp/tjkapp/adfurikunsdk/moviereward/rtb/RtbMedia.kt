/*
 * Parses one quality variant of a video asset from JSON into RtbMedia, keeping the defaults for
 * anything absent.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import org.json.JSONObject

internal data class RtbMedia(var url: String? = null, var delivery: String = PROGRESSIVE,
    var mimeType: String? = null, var width: Int = 0,
    var height: Int = 0, var quality: String? = null) {

    companion object {
        const val PROGRESSIVE = "progressive"

        /**
         * quality names the inner object to read; a missing key gives an empty object and so a
         * default RtbMedia, as do null, blank or malformed input.
         */
        fun getRtbMedia(value: String?, quality: String): RtbMedia {
            val rtbMedia = RtbMedia()
            if (value.isNullOrBlank()) return rtbMedia

            try {
                val jsonObject = JSONObject(value)
                val jo = jsonObject.optJSONObject(quality) ?: JSONObject()
                jo.keys().forEach { key ->
                    when (key) {
                        "url" -> {
                            rtbMedia.url = jo.optString(key)
                        }
                        "delivery" -> {
                            // Falls back to progressive when the value is JSON null.
                            rtbMedia.delivery = jo.optString(key, PROGRESSIVE)
                        }
                        "mimetype" -> {
                            rtbMedia.mimeType = jo.optString(key)
                        }
                        "width" -> {
                            // optInt gives 0 when the value is not a number, which matches the
                            // default.
                            rtbMedia.width = jo.optInt(key)
                        }
                        "height" -> {
                            rtbMedia.height = jo.optInt(key)
                        }
                        "quality" -> {
                            // Set from the inner object's own quality key, not from the quality
                            // argument.
                            rtbMedia.quality = jo.optString(key)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return rtbMedia
        }
    }
}
