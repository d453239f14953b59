/*
 * Turns a JSON configuration text into an AdInfoConfig and stores it on the given AdInfo. The data
 * class holds every tunable value with a built-in default. getAdInfoConfig starts from a fresh
 * default instance, walks the top-level keys of the JSON, and for each recognised section copies,
 * converts and range-checks the nested values it finds. Each section has its own try block, so a
 * bad section keeps the defaults, or whatever was already copied from it, while later sections
 * still parse. Several interval values given in seconds are scaled to milliseconds, and most
 * values read are written to the debug log under the tag adfurikun.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

/**
 * Mutable holder for the tuning values that getAdInfoConfig fills in. Each constructor default is
 * the value used when the JSON omits a key, and most parsing fallbacks restore that same default.
 * Fields the parser scales by 1000 hold milliseconds, for example initInterval, loadInterval,
 * checkExpiredInterval, loadFailedRetryInterval, uiHierarchyCloseTiming, playedPointInterval,
 * playErrorCheckInterval and playErrorSuspendTime; checkExpiredInterval defaults to 15 * 60 * 1000
 * = 900000. Flag-like settings such as availabilityCheck are kept as Int rather than Boolean.
 */
data class AdInfoConfig(
    var nextLoadInterval: Int = 0,
    var loadMode: Int = 2,
    var lowSpeedInitNum: Int = 2,
    var initInterval: Long = 4000,
    var loadInterval: Long = 3000,
    var customMaxKeyLength: Int = 50,
    var customMaxValueLength: Int = 100,
    var customMaxKeyNum: Int = 50,
    var preInitNum: Int = 2,
    var adnwTimeout: Int = 3,
    var vimpPixelRate: Int = 50,
    var vimpDisplayTime: Long = 1000,
    var vimpTimerInterval: Long = 1000,
    var availabilityCheck: Int = 1,
    var checkPixelCount: Int = 10,
    var threshold: Int = 10,
    var generateMissingCallback: Int = 0,
    var checkAdView: Int = 0,
    var uiHierarchyCloseTiming: Long = 2000,
    var checkExpiredInterval: Long = 15 * 60 * 1000,
    var loadFailedRetryInterval: Long = 60 * 1000,
    var loadFailedRetryMode: Int = 1,
    var sendRetryInfo: Int = 1,
    var playErrorCheckInterval: Long = 0,
    var playErrorCheckCount: Int = 0,
    var playErrorSuspendTime: Long = 0,
    var resendInterval: Long = 0,
    var playedPointInterval: Long = 0,
    var eventLevel: Int = 1,
    var topPriorityLoadingAdNetworkKey: String? = "",
    var inhouseAdEnoughFreeSpace: Int = 50,
    var inhouseAdMaxCacheCount: Int = 20,
    var waitForAdnetworkResponse: Int = 0,
    var waitingAdnetworkResponseThreshold: Int = 10,
    var maxFileSize: Float = 1.0f,
    var maxQueuingEventCount: Int = 500,
    var resendMinInterval: Int = 60 * 60,
    var retryCountForRemove: Int = 100,
    var remainQueuePercentage: Int = 50,
    var getinfoFailCount: Int = 0, //getinfoを何回失敗したら特定ADNWでロードするかのカウント
    var loadingAdnetworkKey: String? = "", //getinfo失敗時にロードするADNW
    var networkMonitoringEnable: Int = 0,
    var networkMonitoringMinimumVersion: String? = "",
    var networkMonitoringSamplingRate: Int = 100,
    var debugLogMaxLength: Int = 4096,
    var debugLogSendOnlyWifi: Int = 1,
    var playbackFrequency: Int = 0,
    var playbackFrequencyInterval: Int = 1,
    var loadFunctionTimeout: Float = 0.0f
) {
    companion object {
        /**
         * Builds the config for adInfo from value and assigns it to adInfo.adInfoConfig. Nothing
         * is returned, so callers read the result from adInfo afterwards. The config is mutated in
         * place as keys are read, which is why a failure partway through a section keeps the
         * fields set before the failing key. Unknown top-level keys match no branch of the when
         * below and are ignored.
         */
        fun getAdInfoConfig(adInfo: AdInfo, value: String?) {
            // A new instance per call means any key absent from value ends at its constructor
            // default, not at a value left over from an earlier config on adInfo.
            val  adInfoConfig = AdInfoConfig()

            // Null, empty or whitespace-only input skips parsing entirely and installs the default
            // config.
            if (value.isNullOrBlank()) {
                adInfo.adInfoConfig = adInfoConfig
                return
            }
            try {
                // The JSONObject constructor throws JSONException when value is not a JSON object,
                // for example a bare array or truncated text. That lands in the outer catch, and
                // the config keeps its defaults.
                val jobj = JSONObject(value)
                // Each branch writes only its own fields, so the order in which keys are yielded
                // does not change the result. The parsed object holds each key once, so every
                // branch runs at most once and starts from the constructor defaults.
                for (key in jobj.keys()) {
                    when (key) {
                        "inventory" -> {
                            // Only getJSONObject can reach the catch of this block, when inventory
                            // is not an object; availabilityCheck is then reset to 1, its default,
                            // and the log line after the try still runs.
                            try {
                                val inv = jobj.getJSONObject(key)
                                if (inv.has("availability_check")) {
                                    // The last argument passed to Util.convertJSONBooleanToInt
                                    // equals the field's own constructor default, and every flag
                                    // field parsed in this method follows that same pattern.
                                    adInfoConfig.availabilityCheck = Util.convertJSONBooleanToInt(inv.get("availability_check"), 0, 1, 1)
                                }
                                if (inv.has("check_pixel_count")) {
                                    // A value getInt cannot convert makes it throw, and the inner
                                    // catch restores the default of 10 without abandoning the rest
                                    // of the section. A numeric string such as "12" is coerced by
                                    // org.json and stored as 12.
                                    adInfoConfig.checkPixelCount = try {
                                        inv.getInt("check_pixel_count")
                                    } catch (e: JSONException) {
                                        10
                                    }
                                    LogUtil.i("adfurikun", "check_pixel_count[${adInfoConfig.checkPixelCount}]")
                                }
                                if (inv.has("threshold")) {
                                    adInfoConfig.threshold = try {
                                        inv.getInt("threshold")
                                    } catch (e: JSONException) {
                                        10
                                    }
                                    LogUtil.i("adfurikun", "threshold[${adInfoConfig.threshold}]")
                                }
                            } catch (e: JSONException) {
                                adInfoConfig.availabilityCheck = 1
                            }
                            LogUtil.i("adfurikun", "availability_check[${adInfoConfig.availabilityCheck}]")
                        }
                        "ui_hierarchy" -> {
                            try {
                                val uiHierarchy = jobj.getJSONObject(key)
                                if (uiHierarchy.has("close_timing")) {
                                    // close_timing is read in seconds and scaled to milliseconds,
                                    // so 3 becomes 3000. optInt yields 0 for a non-numeric value,
                                    // so that case, like 0 or any negative number, falls to the
                                    // 2000 ms default just below.
                                    adInfoConfig.uiHierarchyCloseTiming = uiHierarchy.optInt("close_timing") * 1000L
                                    if (adInfoConfig.uiHierarchyCloseTiming <= 0) {
                                        adInfoConfig.uiHierarchyCloseTiming = 2000
                                    }
                                }
                            } catch (e: JSONException) {
                                // Reached only when ui_hierarchy is not a JSON object.
                                adInfoConfig.uiHierarchyCloseTiming = 2000
                            }
                            LogUtil.i("adfurikun", "close_timing[${adInfoConfig.uiHierarchyCloseTiming}]")
                        }
                        "viewability_definitions" -> {
                            try {
                                // Unlike close_timing, display_time and timer_interval are stored
                                // exactly as given, without scaling by 1000. A value that getInt
                                // or getLong cannot convert falls back to that field's constructor
                                // default, and the remaining keys are still read.
                                val viewability = jobj.getJSONObject(key)
                                if (viewability.has("pixel_rate")) {
                                    adInfoConfig.vimpPixelRate = try {
                                        viewability.getInt("pixel_rate")
                                    } catch (e: JSONException) {
                                        50
                                    }
                                    LogUtil.i("adfurikun", "pixel_rate[${adInfoConfig.vimpPixelRate}]")
                                }
                                if (viewability.has("display_time")) {
                                    adInfoConfig.vimpDisplayTime = try {
                                        viewability.getLong("display_time")
                                    } catch (e: JSONException) {
                                        1000
                                    }
                                    LogUtil.i("adfurikun", "display_time[${adInfoConfig.vimpDisplayTime}]")
                                }
                                if (viewability.has("timer_interval")) {
                                    adInfoConfig.vimpTimerInterval = try {
                                        viewability.getLong("timer_interval")
                                    } catch (e: JSONException) {
                                        1000
                                    }
                                    LogUtil.i("adfurikun", "timer_interval[${adInfoConfig.vimpTimerInterval}]")
                                }
                            } catch (e: JSONException) {
                                // a malformed section is skipped
                            }
                        }
                        "frequency" -> {
                            // This section catches any Exception, not only JSONException, so no
                            // failure inside it stops the loop over the other sections.
                            try {
                                val frequency = jobj.getJSONObject(key)
                                if (frequency.has("playback_frequency")) {
                                    adInfoConfig.playbackFrequency = frequency.optInt("playback_frequency")
                                    // playback_frequency must lie in 0..999. Anything outside, for
                                    // example 1000 or -1, becomes 0, and a non-numeric value also
                                    // reads as 0 through optInt.
                                    if (adInfoConfig.playbackFrequency < 0 || 999 < adInfoConfig.playbackFrequency) {
                                        adInfoConfig.playbackFrequency = 0
                                    }
                                    LogUtil.i("adfurikun", "playback_frequency[${adInfoConfig.playbackFrequency}]")
                                }
                                if (frequency.has("playback_interval")) {
                                    adInfoConfig.playbackFrequencyInterval = frequency.optInt("playback_interval")
                                    // playback_interval must lie in 1..99, so 0, 100 and
                                    // non-numeric values all become 1.
                                    if (adInfoConfig.playbackFrequencyInterval < 1 || 99 < adInfoConfig.playbackFrequencyInterval) {
                                        adInfoConfig.playbackFrequencyInterval = 1
                                    }
                                    LogUtil.i("adfurikun", "playback_interval[${adInfoConfig.playbackFrequencyInterval}]")
                                }
                            } catch (e: Exception) {
                                // a malformed section is skipped
                            }
                        }
                        "adnw" -> {
                            try {
                                val adnw = jobj.getJSONObject(key)
                                if (adnw.has("load_mode")) {
                                    try {
                                        val loadMode = adnw.getInt("load_mode")
                                        // Only 1 or 2 is accepted. An integer outside that pair
                                        // leaves the default 2 untouched, and a value getInt
                                        // cannot read sets 2 explicitly, so both cases end at 2.
                                        if (loadMode == 1 || loadMode == 2) {
                                            adInfoConfig.loadMode = loadMode
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.loadMode = 2
                                    }
                                    LogUtil.i("adfurikun", "load_mode[${adInfoConfig.loadMode}]")
                                }
                                if (adnw.has("low_speed_init_num")) {
                                    try {
                                        val lowSpeedInitNum = adnw.getInt("low_speed_init_num")
                                        // Zero or negative counts are ignored, keeping the default
                                        // 2. The same positive-only rule applies to pre_init_num
                                        // and adnw_timeout below.
                                        if (lowSpeedInitNum > 0) {
                                            adInfoConfig.lowSpeedInitNum = lowSpeedInitNum
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.lowSpeedInitNum = 2
                                    }
                                    LogUtil.i("adfurikun", "low_speed_init_num[${adInfoConfig.lowSpeedInitNum}]")
                                }
                                if (adnw.has("init_interval")) {
                                    try {
                                        val interval = adnw.getDouble("init_interval")
                                        if (interval >= 0) {
                                            // init_interval is fractional seconds truncated to
                                            // whole milliseconds: 1.5 gives 1500 and 0.0004 gives
                                            // 0. Unlike the counts, zero is accepted here; only
                                            // negative values are ignored.
                                            adInfoConfig.initInterval = (interval * 1000).toLong()
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.initInterval = 4000
                                    }
                                    LogUtil.i("adfurikun", "init_interval[${adInfoConfig.initInterval}]")
                                }
                                // load_interval follows the same seconds-to-milliseconds rule as
                                // init_interval, with 3000 ms as its fallback.
                                if (adnw.has("load_interval")) {
                                    try {
                                        val interval = adnw.getDouble("load_interval")
                                        if (interval >= 0) {
                                            adInfoConfig.loadInterval = (interval * 1000).toLong()
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.loadInterval = 3000
                                    }
                                    LogUtil.i("adfurikun", "load_interval[${adInfoConfig.loadInterval}]")
                                }
                                if (adnw.has("pre_init_num")) {
                                    try {
                                        val preInitNum = adnw.getInt("pre_init_num")
                                        if (preInitNum > 0) {
                                            adInfoConfig.preInitNum = preInitNum
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.preInitNum = 2
                                    }
                                    LogUtil.i("adfurikun", "pre_init_num[${adInfoConfig.preInitNum}]")
                                }
                                if (adnw.has("adnw_timeout")) {
                                    try {
                                        val timeout = adnw.getInt("adnw_timeout")
                                        if (timeout > 0) {
                                            adInfoConfig.adnwTimeout = timeout
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.adnwTimeout = 3
                                    }
                                    LogUtil.i("adfurikun", "adnw_timeout[${adInfoConfig.adnwTimeout}]")
                                }
                                if (adnw.has("check_expired_interval")) {
                                    try {
                                        val interval = adnw.getInt("check_expired_interval")
                                        if (interval > 0) {
                                            // Whole seconds are multiplied by 1000L so the product
                                            // is a Long: 900 becomes 900000. A value getInt cannot
                                            // read resets to the 15 minute default in
                                            // milliseconds.
                                            adInfoConfig.checkExpiredInterval = interval * 1000L
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.checkExpiredInterval = 15 * 60 * 1000L
                                    }
                                    LogUtil.i("adfurikun", "check_expired_interval[${adInfoConfig.checkExpiredInterval}]")
                                }
                                // Same positive-seconds rule as check_expired_interval, so 30
                                // gives 30000, with a 60000 ms fallback.
                                if (adnw.has("load_failed_retry_interval")) {
                                    try {
                                        val interval = adnw.getInt("load_failed_retry_interval")
                                        if (interval > 0) {
                                            adInfoConfig.loadFailedRetryInterval = interval * 1000L
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.loadFailedRetryInterval = 60 * 1000L
                                    }
                                    LogUtil.i("adfurikun", "load_failed_retry_interval[${adInfoConfig.loadFailedRetryInterval}]")
                                }
                                if (adnw.has("load_failed_retry_mode")) {
                                    try {
                                        val mode = adnw.getInt("load_failed_retry_mode")
                                        // Only modes 1 and 2 are accepted; any other integer keeps
                                        // the default 1.
                                        if (mode == 1 || mode == 2) {
                                            adInfoConfig.loadFailedRetryMode = mode
                                        }
                                    } catch (e: JSONException) {
                                        adInfoConfig.loadFailedRetryMode = 1
                                    }
                                    LogUtil.i("adfurikun", "load_failed_retry_mode[${adInfoConfig.loadFailedRetryMode}]")
                                }
                                if (adnw.has("top_priority_loading_adnetwork_key")) {
                                    // The key is stored without validation. optString also turns a
                                    // non-string value into text, so a number 5 would be kept as
                                    // "5".
                                    adInfoConfig.topPriorityLoadingAdNetworkKey = adnw.optString("top_priority_loading_adnetwork_key")
                                    LogUtil.i("adfurikun", "top_priority_loading_adnetwork_key[${adInfoConfig.topPriorityLoadingAdNetworkKey}]")
                                }
                                if (adnw.has("wait_for_adnetwork_response")) {
                                    adInfoConfig.waitForAdnetworkResponse = Util.convertJSONBooleanToInt(adnw.get("wait_for_adnetwork_response"), 0, 1, 0)
                                    LogUtil.i("adfurikun", "wait_for_adnetwork_response[${adInfoConfig.waitForAdnetworkResponse}]")
                                }
                                if (adnw.has("waiting_adnetwork_response_threshold")) {
                                    adInfoConfig.waitingAdnetworkResponseThreshold = adnw.optInt("waiting_adnetwork_response_threshold")
                                    // optInt returns 0 for a non-numeric value, so that case, like
                                    // any zero or negative threshold, falls back to 10.
                                    if (adInfoConfig.waitingAdnetworkResponseThreshold <= 0) {
                                        adInfoConfig.waitingAdnetworkResponseThreshold = 10
                                    }
                                    LogUtil.i("adfurikun", "waiting_adnetwork_response_threshold[${adInfoConfig.waitingAdnetworkResponseThreshold}]")
                                }
                                if (adnw.has("load_function_timeout")) {
                                    adInfoConfig.loadFunctionTimeout = adnw.optDouble("load_function_timeout").toFloat()
                                    // Kept in the units given, without scaling; a negative value
                                    // is clamped to 0.0, which is also the default.
                                    if (adInfoConfig.loadFunctionTimeout <= 0) {
                                        adInfoConfig.loadFunctionTimeout = 0.0f
                                    }
                                    LogUtil.i("adfurikun", "load_function_timeout[${adInfoConfig.loadFunctionTimeout}]")
                                }
                            } catch (e: JSONException) {
                                // a malformed section is skipped
                            }
                        }
                        "event" -> {
                            // Most keys here use getInt or getDouble with no per-key catch, so one
                            // unreadable value jumps straight to this section's catch. Fields
                            // assigned before it stay, and later event keys are not read: a bad
                            // max_file_size leaves sendRetryInfo set but max_queuing_event_count
                            // at 500.
                            try {
                                val event = jobj.getJSONObject(key)
                                if (event.has("send_retry_information")) {
                                    adInfoConfig.sendRetryInfo = Util.convertJSONBooleanToInt(event.get("send_retry_information"), 0, 1, 1)
                                    LogUtil.i("adfurikun", "send_retry_information[${adInfoConfig.sendRetryInfo}]")
                                }
                                if (event.has("played_point_interval")) {
                                    // played_point_interval is seconds scaled to milliseconds, 5
                                    // giving 5000, with no range check.
                                    adInfoConfig.playedPointInterval = event.getInt("played_point_interval") * 1000L
                                    LogUtil.i("adfurikun", "played_point_interval[${adInfoConfig.playedPointInterval}]")
                                }
                                if (event.has("event_level")) {
                                    // event_level is taken as given, with no range check.
                                    adInfoConfig.eventLevel = event.getInt("event_level")
                                    LogUtil.i("adfurikun", "event_level[${adInfoConfig.eventLevel}]")
                                }
                                if (event.has("max_file_size")) {
                                    // Read as a double and narrowed to Float; zero or negative
                                    // sizes fall back to 1.0.
                                    adInfoConfig.maxFileSize = event.getDouble("max_file_size").toFloat()
                                    if (adInfoConfig.maxFileSize <= 0) {
                                        adInfoConfig.maxFileSize = 1.0f
                                    }
                                    LogUtil.i("adfurikun", "max_file_size[${adInfoConfig.maxFileSize}]")
                                }
                                if (event.has("max_queuing_event_count")) {
                                    adInfoConfig.maxQueuingEventCount = event.getInt("max_queuing_event_count")
                                    if (adInfoConfig.maxQueuingEventCount <= 0) {
                                        adInfoConfig.maxQueuingEventCount = 500
                                    }
                                    LogUtil.i("adfurikun", "max_queuing_event_count[${adInfoConfig.maxQueuingEventCount}]")
                                }
                                if (event.has("resend_min_interval")) {
                                    // resend_min_interval is stored unscaled, unlike
                                    // played_point_interval; zero or negative values become the
                                    // default 60 * 60 = 3600.
                                    adInfoConfig.resendMinInterval = event.getInt("resend_min_interval")
                                    if (adInfoConfig.resendMinInterval <= 0) {
                                        adInfoConfig.resendMinInterval = 60 * 60
                                    }
                                    LogUtil.i("adfurikun", "resend_min_interval[${adInfoConfig.resendMinInterval}]")
                                }
                                if (event.has("retry_count_for_remove")) {
                                    adInfoConfig.retryCountForRemove = event.getInt("retry_count_for_remove")
                                    if (adInfoConfig.retryCountForRemove <= 0) {
                                        adInfoConfig.retryCountForRemove = 100
                                    }
                                    LogUtil.i("adfurikun", "retry_count_for_remove[${adInfoConfig.retryCountForRemove}]")
                                }
                                if (event.has("remain_queue_percentage")) {
                                    adInfoConfig.remainQueuePercentage = event.getInt("remain_queue_percentage")
                                    // Valid percentages are 0..100 inclusive, so 101 or -1 becomes
                                    // 50.
                                    if (adInfoConfig.remainQueuePercentage < 0 || adInfoConfig.remainQueuePercentage > 100) {
                                        adInfoConfig.remainQueuePercentage = 50
                                    }
                                    LogUtil.i("adfurikun", "remain_queue_percentage[${adInfoConfig.remainQueuePercentage}]")
                                }
                                if (event.has("debug_log_max_length")) {
                                    adInfoConfig.debugLogMaxLength = event.getInt("debug_log_max_length")
                                    if (adInfoConfig.debugLogMaxLength <= 0) {
                                        adInfoConfig.debugLogMaxLength = 4096
                                    }
                                    LogUtil.i("adfurikun", "debug_log_max_length[${adInfoConfig.debugLogMaxLength}]")
                                }
                                if (event.has("debug_log_send_only_wifi")) {
                                    adInfoConfig.debugLogSendOnlyWifi = Util.convertJSONBooleanToInt(event.get("debug_log_send_only_wifi"), 0, 1, 1)
                                    LogUtil.i("adfurikun", "debug_log_send_only_wifi[${adInfoConfig.debugLogSendOnlyWifi}]")
                                }
                            } catch (e: JSONException) {
                                // a malformed section is skipped
                            }
                        }
                        "failover" -> {
                            try {
                                // optInt and optString do not throw for a missing or mismatched
                                // value. The log lines run even when a key is absent, and then
                                // show the default.
                                val fail = jobj.getJSONObject(key)
                                if (fail.has("getinfo_fail_count")) {
                                    adInfoConfig.getinfoFailCount = fail.optInt("getinfo_fail_count")
                                }
                                LogUtil.i("adfurikun", "getinfo_fail_count[${adInfoConfig.getinfoFailCount}]")

                                if (fail.has("loading_adnetwork_key")) {
                                    adInfoConfig.loadingAdnetworkKey = fail.optString("loading_adnetwork_key")
                                }
                                LogUtil.i("adfurikun", "loading_adnetwork_key[${adInfoConfig.loadingAdnetworkKey}]")
                            } catch (e: Exception) {
                                // a malformed section is skipped
                            }
                        }
                        "custom_params" -> {
                            try {
                                // Same per-key pattern as viewability_definitions: a value getInt
                                // cannot read is replaced by the field's constructor default, and
                                // the other keys in this section are still read.
                                val customParams = jobj.getJSONObject(key)
                                if (customParams.has("max_key_length")) {
                                    adInfoConfig.customMaxKeyLength = try {
                                        customParams.getInt("max_key_length")
                                    } catch (e: JSONException) {
                                        50
                                    }
                                    LogUtil.i("adfurikun", "max_key_length[${adInfoConfig.customMaxKeyLength}]")
                                }
                                if (customParams.has("max_value_length")) {
                                    adInfoConfig.customMaxValueLength = try {
                                        customParams.getInt("max_value_length")
                                    } catch (e: JSONException) {
                                        100
                                    }
                                    LogUtil.i("adfurikun", "max_value_length[${adInfoConfig.customMaxValueLength}]")
                                }
                                if (customParams.has("max_key_num")) {
                                    adInfoConfig.customMaxKeyNum = try {
                                        customParams.getInt("max_key_num")
                                    } catch (e: JSONException) {
                                        50
                                    }
                                    LogUtil.i("adfurikun", "max_key_num[${adInfoConfig.customMaxKeyNum}]")
                                }
                            } catch (e: JSONException) {
                                // a malformed section is skipped
                            }
                        }
                        "network_monitoring" -> {
                            try {
                                val netmon = jobj.getJSONObject(key)
                                if (netmon.has("enable")) {
                                    adInfoConfig.networkMonitoringEnable = Util.convertJSONBooleanToInt(netmon.get("enable"), 0, 1, 0)
                                    LogUtil.i("adfurikun", "network_monitoring_enable[${adInfoConfig.networkMonitoringEnable}]")
                                }
                                if (netmon.has("minimum_version")) {
                                    adInfoConfig.networkMonitoringMinimumVersion = netmon.optString("minimum_version")
                                    // optString returns the text "null" for a JSON null value, so
                                    // that text is mapped back to the empty-string default.
                                    if (adInfoConfig.networkMonitoringMinimumVersion == "null") {
                                        adInfoConfig.networkMonitoringMinimumVersion = ""
                                    }
                                    LogUtil.i("adfurikun", "network_monitoring_minimum_version[${adInfoConfig.networkMonitoringMinimumVersion}]")
                                }
                                if (netmon.has("sampling_rate")) {
                                    val samplingRate = netmon.get("sampling_rate")
                                    // sampling_rate is accepted only when the parsed value is an
                                    // Int. A decimal such as 50.5 or a quoted "50" parses as
                                    // another type and leaves the default 100. No range check is
                                    // applied to an accepted integer.
                                    if (samplingRate is Int) {
                                        adInfoConfig.networkMonitoringSamplingRate = netmon.optInt("sampling_rate")
                                    }
                                    LogUtil.i("adfurikun", "network_monitoring_sampling_rate[${adInfoConfig.networkMonitoringSamplingRate}]")
                                }
                            } catch (e: Exception) {
                                // a malformed section is skipped
                            }
                        }
                        "callback_check" -> {
                            try {
                                // Both flags use the same conversion with default 0; a
                                // callback_check that is not an object reaches the catch and
                                // leaves both at 0.
                                val check = jobj.getJSONObject(key)
                                if (check.has("generate_missing_callback")) {
                                    adInfoConfig.generateMissingCallback = Util.convertJSONBooleanToInt(check.get("generate_missing_callback"), 0, 1, 0)
                                    LogUtil.i("adfurikun", "generate_missing_callback[${adInfoConfig.generateMissingCallback}]")
                                }
                                if (check.has("check_ad_view")) {
                                    adInfoConfig.checkAdView = Util.convertJSONBooleanToInt(check.get("check_ad_view"), 0, 1, 0)
                                    LogUtil.i("adfurikun", "check_ad_view[${adInfoConfig.checkAdView}]")
                                }
                            } catch (e: JSONException) {
                                // a malformed section is skipped
                            }
                        }
                        "play_error" -> {
                            try {
                                val playError = jobj.getJSONObject(key)
                                if (playError.has("check_interval")) {
                                    // check_interval and suspend_time are seconds scaled to
                                    // milliseconds, so 30 becomes 30000, while check_count is a
                                    // plain count. optInt gives 0 for a non-numeric value, which
                                    // equals each field's default, so a bad value ends the same as
                                    // an absent key.
                                    adInfoConfig.playErrorCheckInterval = playError.optInt("check_interval") * 1000L
                                }
                                LogUtil.i("adfurikun", "check_interval[${adInfoConfig.playErrorCheckInterval}]")
                                if (playError.has("check_count")) {
                                    adInfoConfig.playErrorCheckCount = playError.optInt("check_count")
                                }
                                LogUtil.i("adfurikun", "check_count[${adInfoConfig.playErrorCheckCount}]")
                                if (playError.has("suspend_time")) {
                                    adInfoConfig.playErrorSuspendTime = playError.optInt("suspend_time") * 1000L
                                }
                                LogUtil.i("adfurikun", "suspend_time[${adInfoConfig.playErrorSuspendTime}]")
                            } catch (e: Exception) {
                                // a malformed section is skipped
                            }
                        }
                        "image_inhouse_ad" -> {
                            try {
                                val inhouseAd = jobj.getJSONObject(key)
                                if (inhouseAd.has("enough_free_space")) {
                                    val enoughFreeSpace = inhouseAd.optInt("enough_free_space")
                                    // Values in 0..1000 inclusive are kept and anything else
                                    // becomes 50. A non-numeric value reads as 0 through optInt
                                    // and is therefore stored as 0, not replaced by the default.
                                    adInfoConfig.inhouseAdEnoughFreeSpace = if (enoughFreeSpace in 0..1000) {
                                        enoughFreeSpace
                                    } else {
                                        50
                                    }
                                }
                                LogUtil.i("adfurikun", "enough_free_space[${adInfoConfig.inhouseAdEnoughFreeSpace}]")
                                if (inhouseAd.has("max_cache_count")) {
                                    val maxCacheCount = inhouseAd.optInt("max_cache_count")
                                    // Same 0..1000 rule with 20 as the fallback, so 1001 becomes
                                    // 20.
                                    adInfoConfig.inhouseAdMaxCacheCount = if (maxCacheCount in 0..1000) {
                                        maxCacheCount
                                    } else {
                                        20
                                    }
                                }
                                LogUtil.i("adfurikun", "max_cache_count[${adInfoConfig.inhouseAdMaxCacheCount}]")
                            } catch (e: Exception) {
                                // a malformed section is skipped
                            }
                        }
                        "request" -> {
                            try {
                                val req = jobj.getJSONObject(key)
                                if (req.has("next_load_interval")) {
                                    adInfoConfig.nextLoadInterval = req.getInt("next_load_interval")
                                }
                            } catch (e: JSONException) {
                                // This catch covers both a request section that is not an object
                                // and a next_load_interval that getInt cannot read, resetting to 0
                                // in either case. An accepted value is stored unscaled.
                                adInfoConfig.nextLoadInterval = 0
                            }
                            LogUtil.i("adfurikun", "next_load_interval[${adInfoConfig.nextLoadInterval}]")
                        }
                    }
                }
            } catch (e: JSONException) {
                // Reached by a JSONException that escapes the per-section catches, chiefly one
                // from the JSONObject constructor. The error is logged, reported through
                // AdfurikunEventTracker.sendSevereError with the app id, and execution then
                // continues to the assignment below.
                LogUtil.e("adfurikun", "JSONException")
                LogUtil.e("adfurikun", e)
                AdfurikunEventTracker.sendSevereError(message = e.localizedMessage, appId = adInfo.appId)
            }
            // Assigned after the try so that a top-level parse failure still installs a config. It
            // holds whatever was parsed before the failure, which is just the defaults when the
            // constructor itself threw.
            adInfo.adInfoConfig = adInfoConfig
        }
    }
}
