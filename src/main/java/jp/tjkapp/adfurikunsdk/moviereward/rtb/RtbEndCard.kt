package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File

import org.json.JSONObject

/**
 * The end card shown after the RTB video: HTML, an iframe URL or a static image
 * (resource is then the image URL, downloaded to dlImagePath).
 */
data class RtbEndCard(var width: Int = 0, var height: Int = 0, var resourceType: String? = null,
    var resource: String? = null, var click: String? = null) {
    var dlImagePath: File? = null

    companion object {
        /**
         * value is {"width":..,"height":..,"resource_type":..,"resource":..,"click":..}; blank or
         * bad JSON gives an empty card, which the view shows as an error.
         */
        fun getRtbEndCard(value: String?): RtbEndCard {
            val rtbEndCard = RtbEndCard()
            if (value.isNullOrBlank()) return rtbEndCard
            try {
                val jo = JSONObject(value)
                rtbEndCard.width = jo.optInt("width")
                rtbEndCard.height = jo.optInt("height")
                rtbEndCard.resourceType = jo.optString("resource_type", null)
                rtbEndCard.resource = jo.optString("resource", null)
                rtbEndCard.click = jo.optString("click", null)
            } catch (ignored: Exception) {
            }
            return rtbEndCard
        }
    }
}
