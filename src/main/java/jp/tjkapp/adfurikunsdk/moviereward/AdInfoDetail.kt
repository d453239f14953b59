package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * One ad network of a frame's configuration: its key, the frame's user ad id for it, its weight
 * and delivery mode per region code ("ja", "en") and its params.
 */
class AdInfoDetail(
    val adNetworkKey: String,
    val userAdId: String?,
    var weight: HashMap<String, Int>?,
    val deliveryWeightMode: Map<String, DeliveryWeightMode>,
    private val param: JSONObject
) {
    // The params as the network's worker reads them: every value as text, a list (the in-house
    // content URLs per region) as a list of texts
    fun convertParamToBundle(): Bundle {
        val bundle = Bundle()
        param.keys().forEach { key ->
            param.optJSONArray(key)?.let { list -> bundle.putStringArrayList(key, ArrayList((0 until list.length()).map { list.optString(it) })) }
                ?: bundle.putString(key, param.optString(key))
        }
        return bundle
    }

    companion object {
        /**
         * Reads the "settings" array, one object per network:
         * {"adnetwork_key", "user_ad_id", "weight": {region: n}, "delivery_weight_mode": {region: n},
         * "param": {...}}, into adInfo.adInfoDetailArray. A malformed entry throws JSONException.
         */
        fun getAdInfoDetail(appId: String, adInfo: AdInfo, json: String, isUseJsonForTag: Boolean) {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                val weight = HashMap<String, Int>()
                entry.optJSONObject("weight")?.let { w -> w.keys().forEach { weight[it] = w.getInt(it) } }
                val modes = HashMap<String, DeliveryWeightMode>()
                entry.optJSONObject("delivery_weight_mode")?.let { m -> m.keys().forEach { modes[it] = DeliveryWeightMode.fromInt(m.getInt(it)) } }
                adInfo.adInfoDetailArray.add(
                    AdInfoDetail(entry.getString("adnetwork_key"), entry.optString("user_ad_id"), weight, modes, entry.optJSONObject("param") ?: JSONObject())
                )
            }
            LogUtil.i("adfurikun", "settings[$appId: ${adInfo.adInfoDetailArray.joinToString { it.adNetworkKey }}]")
        }
    }
}
