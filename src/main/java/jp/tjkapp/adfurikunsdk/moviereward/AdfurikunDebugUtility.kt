/*
 * Exposes static debug switches that keep force-send and ad network information state in shared
 * flags and report changes as severe error events through AdfurikunEventTracker. forceSendEvent
 * and setAdNetworkInformation send that report at once only when the needed data is present;
 * otherwise they set a Severe flag. forceStop resets every flag and empties the per-group network
 * map.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AdfurikunDebugUtility {

    internal var isForceSendEvent = false // イベント、レポートを強制的に送るフラグ
    internal var isForceSendEventSevere = false // 重大イベント
    internal var isAdNetworkInformationSevere = false // 重大イベント
    internal val adNetworkInfoMap: HashMap<String, HashMap<String, Int>> = HashMap() // 広告枠ごとのネットワーク情報

    @JvmStatic
    fun forceSendEvent() {
        isForceSendEvent = true
        // The notice is sent only when the latest mediator already has ad info; otherwise
        // isForceSendEventSevere records that it was not sent.
        val mediator = AdfurikunEventTracker.mLatestMediator
        val getInfo = mediator?.mGetInfo
        if (getInfo?.adInfo != null) {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventTracker.mLatestMediator, "force send event is on.")
        } else {
            isForceSendEventSevere = true
        }
    }

    // 強制送信無効化
    @JvmStatic
    fun forceStop() {
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        adNetworkInfoMap.clear()
    }

    // キャッシュの削除
    @JvmStatic
    fun removeAllCaches() {
        FileUtil.clearCacheData()
        AdfurikunEventTracker.sendSevereError(null, "removeAllCaches called")
    }

    // 頻度情報の削除
    // インハウス広告の表示可否情報の削除
    @JvmStatic
    @Throws(JSONException::class)
    fun resetFrequency() {
        FileUtil.removePlaybackFrequencyInfo()
        FileUtil.removeInHouseAdLastImpDate()
        val note = JSONArray()
        val noteInnerObject = JSONObject()
        noteInnerObject.put("key", "message")
        noteInnerObject.put("value", "frequency is reset")
        note.put(noteInnerObject)
        // The note is a one-element array: [{"key":"message","value":"frequency is reset"}].
        AdfurikunEventTracker.sendSevereError(null, null, null, null, null, note)
    }

    // イベント送信通知の設定
    @JvmStatic
    fun setAdNetworkInformation(facilityGroupId: String, info: HashMap<String, Int>) {
        // Blank IDs and empty maps are ignored, and a second call for the same group replaces its
        // map. The report goes out only when a severe event URL is stored for the group; otherwise
        // isAdNetworkInformationSevere is set.
        if (!facilityGroupId.isBlank() && info.isNotEmpty()) {
            adNetworkInfoMap[facilityGroupId] = info
            val severeEventUrl = FileUtil.getSevereEventUrl(facilityGroupId)
            if (!severeEventUrl.isBlank()) {
                isAdNetworkInformationSevere = false
                AdfurikunEventTracker.sendSevereError(null, "adnetwork information is set.")
            } else {
                isAdNetworkInformationSevere = true
            }
        }
    }

    // プラグイン用の関数
    @JvmStatic
    fun setAdNetworkInformationToPlugin(facilityGroupId: String, info: HashMap<String, String>) {
        try {
            if (!facilityGroupId.isBlank() && info.isNotEmpty()) {
                val adNetworkInfoForPlugin = HashMap<String, Int>()
                for ((key, value) in info) {
                    // Any value that is not an integer throws here, so the whole map is dropped;
                    // for example, {"a":"1","b":"x"} stores nothing.
                    adNetworkInfoForPlugin[key] = value.toInt()
                }
                setAdNetworkInformation(facilityGroupId, adNetworkInfoForPlugin)
            }
        } catch (e: Exception) {
            // 数値に変換できない場合は何もしない
        }
    }

    // イベント送信通知の削除
    @JvmStatic
    fun clearAdNetworkInformation(facilityGroupId: String) {
        if (!facilityGroupId.isBlank()) {
            // The Severe flag is cleared even if other groups still have entries in the map.
            adNetworkInfoMap.remove(facilityGroupId)
            isAdNetworkInformationSevere = false
        }
    }
}
