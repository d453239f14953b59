/*
 * Holds the opt-out image URL and link parsed from a JSON string, plus the local image file once
 * it has been downloaded.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File

import org.json.JSONObject

internal data class RtbExtOptOut(var imgUrl: String? = null, var url: String? = null) {
    var dlImagePath: File? = null

    /**
     * Valid only once a path has been accepted and it names an existing regular file.
     */
    fun isValid(): Boolean {
        return dlImagePath?.isFile ?: false
    }

    /**
     * The path is kept only when imgUrl contains id; with no imgUrl it is never set.
     */
    fun setDlImagePath(path: File?, id: String) {
        val imgUrl = this.imgUrl
        if (imgUrl != null && imgUrl.contains(id)) {
            dlImagePath = path
        }
    }

    companion object {
        /**
         * Reads only the img_url and url keys; null, blank or malformed JSON returns an object
         * with both left null.
         */
        fun getRtbExtOptOut(value: String?): RtbExtOptOut {
            val rtbExtOptOut = RtbExtOptOut()
            if (value.isNullOrBlank()) return rtbExtOptOut
            try {
                val jo = JSONObject(value)
                jo.keys().forEach { key ->
                    when (key) {
                        "img_url" -> {
                            rtbExtOptOut.imgUrl = jo.optString(key)
                        }
                        "url" -> {
                            rtbExtOptOut.url = jo.optString(key)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return rtbExtOptOut
        }
    }
}
