/*
 * AdInfo holds one app's parsed ad-delivery setup: the ordered list of AdInfoDetail entries,
 * scalar settings, an event map and an AdInfoConfig, whose values most read-only properties here
 * pass straight through. convertAdInfo builds it from a JSON string, setting scalar fields itself
 * and handing the "settings", "config" and "events" sections to their own parsers along with the
 * object being filled. calcWeightTotal fills the private weight map per region, and sortOnHybrid
 * and sortOnWeighting reorder adInfoDetailArray in place. Both sorts use the device region only if
 * weight has a key for it, and otherwise use "en". The constructor and toCopy copy a fixed subset
 * of another instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.HashMap
import java.util.Random

/**
 * Passing an existing AdInfo runs toCopy, so only the fields toCopy handles are taken from it and
 * every other field keeps the default written below.
 */
class AdInfo(info: AdInfo? = null) {
    var appId: String? = null
    /**
     * Order is meaningful: the sort methods rewrite this list in place, and toCopy fills it with
     * the same AdInfoDetail objects as the source.
     */
    var adInfoDetailArray: MutableList<AdInfoDetail> = ArrayList()
    var alternate = ""
    var infoId = ""
    var serverTime = 0L
    var adInfoConfig = AdInfoConfig()
    var transAnimOff = false
    /**
     * Relative weights for getDeliveryWeightModeForHybrid, read from hybrid_weight_waterfall and
     * hybrid_weight_ratio, with 100 and 0 when those keys are missing or unreadable.
     */
    var hybridWaterFall = 100L
    var hybridRatio = 0L
    /**
     * Only ever 0 or 1, and set only when convertAdInfo runs with isUseJsonForTag false.
     */
    var eventBodyCompression = 0

    var bgColor = "ffffff"
    var deliveryWeightMode = DeliveryWeightMode.WATERFALL

    // Settings
    var rotationInterval = 60
    var bannerKind = -1
    var useInfoApi = 0

    // Event
    var adInfoEventMap = HashMap<String, AdInfoEvent>()
    /**
     * Parsed values below 60 are ignored, but in load mode 2 convertAdInfo replaces this with
     * passiveNextLoadInterval, which bypasses that minimum.
     */
    var nextLoadInterval = 3600
    var initializeCachedData = 0

    var debugForceStop = 0
    var testModeForceStop = 0

    /**
     * These getters read adInfoConfig at call time, so they reflect whatever config object the
     * field currently holds.
     */
    val adnwTimeout: Int
        get() = adInfoConfig.adnwTimeout

    val availabilityCheck: Int
        get() = adInfoConfig.availabilityCheck

    val checkAdView: Int
        get() = adInfoConfig.checkAdView

    val checkExpiredInterval: Long
        get() = adInfoConfig.checkExpiredInterval

    val checkPixelCount: Int
        get() = adInfoConfig.checkPixelCount

    val customMaxKeyLength: Int
        get() = adInfoConfig.customMaxKeyLength

    val customMaxKeyNum: Int
        get() = adInfoConfig.customMaxKeyNum

    val customMaxValueLength: Int
        get() = adInfoConfig.customMaxValueLength

    val eventLevel: Int
        get() = adInfoConfig.eventLevel

    val generateMissingCallback: Int
        get() = adInfoConfig.generateMissingCallback

    val initInterval: Long
        get() = adInfoConfig.initInterval

    /**
     * With expirationMs still at its default 0 this is true for any real clock, until
     * setExpirationMs stores a later time.
     */
    val isOverExpiration: Boolean
        get() = Date().time >= expirationMs

    val loadFailedRetryInterval: Long
        get() = adInfoConfig.loadFailedRetryInterval

    val loadFailedRetryMode: Int
        get() = adInfoConfig.loadFailedRetryMode

    val loadInterval: Long
        get() = adInfoConfig.loadInterval

    val loadMode: Int
        get() = adInfoConfig.loadMode

    /**
     * Reads the config's nextLoadInterval, which is separate from this class's own
     * nextLoadInterval field.
     */
    val passiveNextLoadInterval: Int
        get() = adInfoConfig.nextLoadInterval

    val playErrorCheckCount: Int
        get() = adInfoConfig.playErrorCheckCount

    val playErrorCheckInterval: Long
        get() = adInfoConfig.playErrorCheckInterval

    val playErrorSuspendTime: Long
        get() = adInfoConfig.playErrorSuspendTime

    val playedPointInterval: Long
        get() = adInfoConfig.playedPointInterval

    val preInitNum: Int
        get() = adInfoConfig.preInitNum

    val prepareMaxNum: Int
        get() = adInfoConfig.lowSpeedInitNum

    val sendRetryInfo: Int
        get() = adInfoConfig.sendRetryInfo

    val threshold: Int
        get() = adInfoConfig.threshold

    /**
     * A null key in the config comes back as an empty string.
     */
    val topPriorityLoadingAdNetworkKey: String
        get() = adInfoConfig.topPriorityLoadingAdNetworkKey ?: ""

    val uiHierarchyCloseTiming: Long
        get() = adInfoConfig.uiHierarchyCloseTiming

    val vimpDisplayTime: Long
        get() = adInfoConfig.vimpDisplayTime

    val vimpPixelRate: Int
        get() = adInfoConfig.vimpPixelRate

    val vimpTimerInterval: Long
        get() = adInfoConfig.vimpTimerInterval
    /**
     * Region code to summed detail weight; the sorts only test it for a key, never read the sums.
     */
    private val weight = HashMap<String, Int>()
    var cycleTime = 30L
    private var expirationMs = 0L
    /**
     * convertAdInfo replaces zero or negative parsed values with 3600; toCopy does not copy this
     * field.
     */
    var infoFallbackDuration = 3600

    init {
        if (info != null) {
            toCopy(info)
        }
    }

    /**
     * For each detail, adds every non-null regional weight into weight, starting a new entry for
     * an unseen region. Example: details weighted {ja:3, en:1} and {ja:2} give ja=5, en=1. Sums
     * are added to any entries already in the map.
     */
    fun calcWeightTotal() {
        for (detail in adInfoDetailArray) {
            detail.weight?.let {
                for (regionCode in it.keys) {
                    try {
                        // A key can map to null, and such entries are skipped rather than stored.
                        if (detail.weight?.get(regionCode) != null) {
                            if (weight.containsKey(regionCode)) {
                                weight[regionCode]?.let {
                                    val num = it
                                    detail.weight?.get(regionCode)?.let {
                                        weight.put(regionCode, it + num)
                                    }
                                }
                            } else {
                                detail.weight?.get(regionCode)?.let {
                                    weight.put(regionCode, it)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failure on one region is printed and the loop moves on to the next
                        // region.
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Picks RANDOM with probability hybridRatio / (hybridWaterFall + hybridRatio). Example: 70 and
     * 30 give RANDOM 30% of the time. With the defaults 100 and 0 it always returns WATERFALL, and
     * so does a sum of zero or less.
     */
    fun getDeliveryWeightModeForHybrid(): DeliveryWeightMode {
        val sum = hybridWaterFall + hybridRatio
        return if (sum > 0 && Random().nextInt(sum.toInt()) < hybridRatio) {
            DeliveryWeightMode.RANDOM
        } else {
            DeliveryWeightMode.WATERFALL
        }
    }

    fun setExpirationMs(expirationMs: Long) {
        this.expirationMs = expirationMs
    }

    /**
     * Splits details by their delivery mode for the chosen language, orders each group, then joins
     * them with the group picked by the hybrid draw first. Details whose mode for that language is
     * neither WATERFALL nor RANDOM, including those with no entry, are left out of the rebuilt
     * list.
     */
    fun sortOnHybrid() {
        try {
            val regionCode = Util.countryCodeFromRegion
            val lang = if (!weight.containsKey(regionCode)) {
                "en"
            } else {
                regionCode
            }
            // Drawn once per call, so the whole list follows a single outcome.
            val currentDeliveryWeightModeForHybrid = getDeliveryWeightModeForHybrid()

            val sortedArrayListByWaterFall = ArrayList<AdInfoDetail>()
            // The waterfall group keeps the details' existing relative order.
            for (adInfoDetail in adInfoDetailArray) {
                if (adInfoDetail.deliveryWeightMode[lang] == DeliveryWeightMode.WATERFALL) {
                    sortedArrayListByWaterFall.add(adInfoDetail)
                }
            }

            val sortedArrayListByRandom = ArrayList<AdInfoDetail>()
            for (adInfoDetail in adInfoDetailArray) {
                if (adInfoDetail.deliveryWeightMode[lang] == DeliveryWeightMode.RANDOM) {
                    sortedArrayListByRandom.add(adInfoDetail)
                }
            }

            // The helper's result replaces the waterfall group only when it is non-empty; an empty
            // result keeps the group as it was.
            val sameList = Util.convertSameAdNetworkWeight(sortedArrayListByWaterFall)
            if (sameList.size > 0) {
                sortedArrayListByWaterFall.clear()
                sortedArrayListByWaterFall.addAll(sameList)
            }

            // 重み付け
            val selector = RandomWeightSelector()
            // Only random-group details that have a weight for lang go into the selector; the rest
            // are dropped from that group.
            for (adInfoDetail in sortedArrayListByRandom) {
                adInfoDetail.weight?.get(lang)?.let {
                    selector.add(adInfoDetail.adNetworkKey, it, adInfoDetail)
                }
            }
            sortedArrayListByRandom.clear()
            if (selector.entityCount > 0) {
                // Order comes from the selector; only userdata that are AdInfoDetail objects are
                // added back.
                selector.sortedList()?.let { sortedList ->
                    for (entity in sortedList) {
                        val detail = entity.userdata
                        if (detail is AdInfoDetail) {
                            sortedArrayListByRandom.add(detail)
                        }
                    }
                }
            }

            // Rebuilt from the two groups. Example: a draw of RANDOM with groups [A,B] and [C]
            // gives [C,A,B].
            adInfoDetailArray.clear()
            if (currentDeliveryWeightModeForHybrid == DeliveryWeightMode.WATERFALL) {
                adInfoDetailArray.addAll(sortedArrayListByWaterFall)
                adInfoDetailArray.addAll(sortedArrayListByRandom)
            } else {
                adInfoDetailArray.addAll(sortedArrayListByRandom)
                adInfoDetailArray.addAll(sortedArrayListByWaterFall)
            }
        } catch (e: JSONException) {
            // nop
        }
    }

    /**
     * On a test device with a non-empty order list for appId, sorts by that list (comparator mode
     * 0) and logs the result. Otherwise it sorts by region (mode 1).
     */
    fun sortOnWeighting(appId: String) {
        try {
            var isApply = false
            var orderList: Collection<String>? = null
            if (AdfurikunSdk.isTestDevice()) {
                orderList = AdfurikunSdk.getOrderAdNetworkList(appId)
                if (orderList != null && orderList.isNotEmpty()) {
                    isApply = true
                }
            }

            if (isApply) {
                // sortedWith builds a new stable-sorted list before the clear, so a comparator
                // exception leaves adInfoDetailArray unchanged.
                val sortedAdInfoDetailList = adInfoDetailArray.sortedWith(AdInfoDetailComparator(orderList, 0))
                adInfoDetailArray.clear()
                adInfoDetailArray.addAll(sortedAdInfoDetailList)

                LogUtil.i("adfurikun", "---------------------------------------------------------")
                LogUtil.i("adfurikun", "Test Mode Order " + AdfurikunSdk.getAdTypeName(bannerKind) + " adfurikun_appkey : " + appId)
                for (data in adInfoDetailArray) {
                    LogUtil.i("adfurikun", "adnetwork_key : " + data.adNetworkKey)
                }
                LogUtil.i("adfurikun", "---------------------------------------------------------")
            } else {
                var regionCode = Util.countryCodeFromRegion
                // Same fallback as sortOnHybrid: a region with no entry in weight is replaced by
                // "en".
                if (!weight.containsKey(regionCode)) {
                    regionCode = "en"
                }

                val sortedAdInfoDetailList = adInfoDetailArray.sortedWith(AdInfoDetailComparator(regionCode, 1))
                adInfoDetailArray.clear()
                adInfoDetailArray.addAll(sortedAdInfoDetailList)
            }
        } catch (e: Exception) {
            // nop
        }
    }

    /**
     * Copies expiration, cycle time, banner kind, colour, animation flag, details, events and
     * weights. Fields such as appId, adInfoConfig, the hybrid values and the load intervals are
     * not copied.
     */
    fun toCopy(info: AdInfo) {
        expirationMs = info.expirationMs
        cycleTime = info.cycleTime
        bannerKind = info.bannerKind
        bgColor = info.bgColor
        transAnimOff = info.transAnimOff
        // Clearing first makes this list match the source rather than appending to old entries;
        // the list itself stays separate from the source's.
        adInfoDetailArray.clear()
        adInfoDetailArray.addAll(info.adInfoDetailArray)
        // A fresh map means later puts on either instance do not show in the other, though the
        // AdInfoEvent values are shared.
        adInfoEventMap = HashMap()
        adInfoEventMap.putAll(info.adInfoEventMap)
        // An empty source map leaves this object's weight as it was instead of clearing it.
        info.weight.let {
            if (!it.isEmpty()) {
                weight.clear()
                weight.putAll(it)
            }
        }
    }

    companion object {
        /**
         * Returns null for a null or empty string, or when a JSONException reaches the outer
         * catch. In that case the error is logged and reported as severe. Unknown keys are
         * ignored, and keys are handled in the JSONObject's iteration order.
         */
        fun convertAdInfo(appId: String, adinfo: String?, isUseJsonForTag: Boolean): AdInfo? {
            if (adinfo != null && adinfo.isNotEmpty()) {
                val adInfo = AdInfo()
                adInfo.appId = appId
                try {
                    val root = JSONObject(adinfo)
                    root.let {
                        val keys: Iterator<String> = it.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Reset for every key; a logString still null at the end means no log
                            // line, as for settings, events, event_body_compression and info_id.
                            var num = -1
                            var logString: String? = null

                            when(key) {
                                "banner_kind" -> {
                                    // No local catch here, so a value getInt cannot read aborts
                                    // the whole parse and the method returns null.
                                    adInfo.bannerKind = root.getInt(key)
                                    logString = "banner_kind[" + adInfo.bannerKind + "]"
                                }
                                "alternate" -> {
                                    adInfo.alternate = try {
                                        root.getString(key)
                                    } catch (e: JSONException) {
                                        ""
                                    }

                                    logString = "alternate[" + adInfo.alternate + "]"
                                }
                                "cycle_time" -> {
                                    adInfo.cycleTime = try {
                                        root.getLong(key)
                                    } catch (e: JSONException) {
                                        30L
                                    }

                                    logString = "cycle_time[" + adInfo.cycleTime + "]"
                                }
                                "bg_color" -> {
                                    adInfo.bgColor = try {
                                        root.getString(key)
                                    } catch (e: JSONException) {
                                        "ffffff"
                                    }

                                    logString = "bg_color[" + adInfo.bgColor + "]"
                                }
                                "ta_off" -> {
                                    val ret = try {
                                        root.getInt(key)
                                    } catch (e: JSONException) {
                                        0
                                    }

                                    // Only the value 1 turns animation off; any other number or an
                                    // unreadable value leaves it on.
                                    adInfo.transAnimOff = ret == 1
                                    logString = "ta_off[" + adInfo.transAnimOff + "]"
                                }
                                "rotation_interval" -> {
                                    adInfo.rotationInterval = try {
                                        root.getInt(key)
                                    } catch (e: JSONException) {
                                        60
                                    }

                                    logString = "rotation_interval[" + adInfo.rotationInterval + "]"
                                }
                                "use_info_api" -> {
                                    // optInt yields 0 for a value it cannot read as an int.
                                    adInfo.useInfoApi = root.optInt(key)
                                    logString = "useInfoApi[" + adInfo.useInfoApi + "]"
                                }
                                "info_fallback_duration" -> {
                                    adInfo.infoFallbackDuration = root.optInt(key)
                                    // Example: 0 or -5 become 3600, while 900 is kept.
                                    if (adInfo.infoFallbackDuration <= 0) {
                                        adInfo.infoFallbackDuration = 3600
                                    }
                                    logString = "infoFallbackDuration[" + adInfo.infoFallbackDuration + "]"
                                }
                                "settings" -> {
                                    // The parser receives adInfo to fill in; its return value is
                                    // not used and nothing is logged for this key.
                                    AdInfoDetail.getAdInfoDetail(appId, adInfo, root.getString(key), isUseJsonForTag)
                                }
                                "config" -> {
                                    AdInfoConfig.getAdInfoConfig(adInfo, root.getString(key))
                                    // Logged after parsing, so the line shows the config object as
                                    // it now stands.
                                    logString = "config[" + adInfo.adInfoConfig + "]"
                                }
                                "next_load_interval" -> {
                                    // An unreadable value becomes 3600, which passes the check
                                    // below.
                                    num = try {
                                        root.getInt(key)
                                    } catch (e: JSONException) {
                                        3600
                                    }
                                    // NOTE: これ以上小さい値は有効にしない
                                    if (num >= 60) {
                                        adInfo.nextLoadInterval = num
                                    }
                                    logString = "next_load_interval[" + adInfo.nextLoadInterval + "]"
                                }
                                "initialize_cached_data" -> {
                                    try {
                                        // Any exception from the conversion, not only JSON errors,
                                        // leaves the field at 0.
                                        adInfo.initializeCachedData = Util.convertJSONBooleanToInt(root.get(key), 0, 1, 0)
                                    } catch (e: Exception) {
                                        adInfo.initializeCachedData = 0
                                    }

                                    logString = "initialize_cached_data[" + adInfo.initializeCachedData + "]"
                                }
                                "events" -> {
                                    AdInfoEvent.getAdInfoEvent(appId, adInfo, root.getString(key))
                                }
                                "hybrid_weight_ratio" -> {
                                    adInfo.hybridRatio = try {
                                        root.getLong(key)
                                    } catch (e: JSONException) {
                                        0
                                    }

                                    logString = "hybrid_ratio[" + adInfo.hybridRatio + "]"
                                }
                                "hybrid_weight_waterfall" -> {
                                    adInfo.hybridWaterFall = try {
                                        root.getLong(key)
                                    } catch (e: JSONException) {
                                        100
                                    }

                                    logString = "hybrid_water_fall[" + adInfo.hybridWaterFall + "]"
                                }
                                "delivery_weight_mode" -> {
                                    num = try {
                                        root.getInt(key)
                                    } catch (e: JSONException) {
                                        DeliveryWeightMode.WATERFALL.value
                                    }

                                    // The integer is mapped through DeliveryWeightMode.fromInt; an
                                    // unreadable value falls back to WATERFALL's value first.
                                    adInfo.deliveryWeightMode = DeliveryWeightMode.fromInt(num)
                                    logString = "delivery_weight_mode[" + adInfo.deliveryWeightMode.name + "]"
                                }
                                "server_time" -> {
                                    adInfo.serverTime = try {
                                        root.getLong(key)
                                    } catch (e: JSONException) {
                                        // An unreadable server_time falls back to the device's
                                        // current time.
                                        System.currentTimeMillis()
                                    }

                                    logString = "server_time[" + adInfo.serverTime + "]"
                                }
                                "event_body_compression" -> {
                                    // When isUseJsonForTag is true the key is skipped and
                                    // eventBodyCompression stays 0.
                                    if (!isUseJsonForTag) {
                                        adInfo.eventBodyCompression = try {
                                            // Any integer other than 1, such as 2, is stored as 0.
                                            if (root.getInt(key) == 1) {
                                                1
                                            } else {
                                                0
                                            }
                                        } catch (e: JSONException) {
                                            0
                                        }

                                    }
                                }
                                "test_mode_force_stop" -> {
                                    adInfo.testModeForceStop = root.optInt(key)
                                    logString = "testModeForceStop[" + adInfo.testModeForceStop + "]"
                                }
                                "debug_force_stop" -> {
                                    adInfo.debugForceStop = root.optInt(key)
                                    logString = "debug_force_stop[" + adInfo.debugForceStop + "]"
                                }
                                "info_id" -> {
                                    // Missing or null values become an empty string; this key is
                                    // not logged.
                                    adInfo.infoId = root.optString(key, "")
                                }
                            }

                            logString?.let {
                                LogUtil.i("adfurikun", it)
                            }
                        }
                    }

                    // passive load mode takes the next load interval from the config
                    if (2 == adInfo.loadMode) {
                        // Done after all keys are read, so the result does not depend on whether
                        // config came before or after next_load_interval in the JSON.
                        adInfo.nextLoadInterval = adInfo.passiveNextLoadInterval
                    }

                    return adInfo
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    // The severe-error report has no ad network context and carries only the
                    // message and appId.
                    AdfurikunEventTracker.sendSevereError(null, e.localizedMessage, null, appId)
                }

            }
            return null
        }
    }
}
