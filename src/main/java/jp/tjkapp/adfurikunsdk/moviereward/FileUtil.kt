package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File
import java.util.UUID

/**
 * The SDK's stored state: the configuration cache files (files/adfurikun/getinfo_<appId>.json)
 * and the values kept in the SDK's file preferences (AdfurikunSdk.getFilePreferences()).
 */
object FileUtil {
    enum class AdnwState { NOTHING, INITIALIZING }

    private val prefs: SharedPreferences?
        get() = AdfurikunSdk.getFilePreferences()

    private fun getLong(key: String, default: Long = 0L) = GlossomAdsPreferencesUtil.getLong(prefs, key, default)
    private fun getInt(key: String, default: Int) = GlossomAdsPreferencesUtil.getInt(prefs, key, default)
    private fun getBoolean(key: String) = GlossomAdsPreferencesUtil.getBoolean(prefs, key, false)
    private fun getString(key: String) = GlossomAdsPreferencesUtil.getString(prefs, key, "")
    private fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }

    private fun removePrefix(prefix: String) {
        val preferences = prefs ?: return
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    // State of a network's SDK init; INITIALIZING while its init runs
    fun saveAdnwState(appId: String?, adNetworkKey: String?, state: AdnwState) {
        GlossomAdsPreferencesUtil.setString(prefs, "ADNW_STATE_${appId}_$adNetworkKey", state.name)
    }

    // ---- configuration cache ----
    private const val GETINFO_DIR = "adfurikun"
    private const val GETINFO_UPDATE_TIME = "GETINFO_UPDATE_TIME_"

    fun getGetInfoFilePath(appId: String): String {
        val filesPath = AdfurikunSdk.getAppInfo()?.filesPath ?: return ""
        return File(File(filesPath, GETINFO_DIR), "getinfo_$appId.json").path
    }

    fun getGetInfoUpdateTime(appId: String): Long = getLong(GETINFO_UPDATE_TIME + appId)

    fun saveGetInfoUpdateTime(appId: String, time: Long) {
        GlossomAdsPreferencesUtil.setLong(prefs, GETINFO_UPDATE_TIME + appId, time)
    }

    fun loadStringFile(path: String): String? = try {
        File(path).takeIf { it.isFile }?.readText()
    } catch (e: Exception) {
        null
    }

    // A null text writes nothing (there was no file to restore)
    fun saveStringFile(path: String, text: String?) {
        if (text != null) {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    /**
     * Removes every cached configuration and its update time, so the next request fetches it.
     */
    fun clearCacheData() {
        AdfurikunSdk.getAppInfo()?.filesPath?.let { File(it, GETINFO_DIR).deleteRecursively() }
        removePrefix(GETINFO_UPDATE_TIME)
    }

    // ---- info API ----
    fun isUseInfoApi(appId: String): Boolean = getBoolean("USE_INFO_API_$appId")

    fun saveUseInfoApi(appId: String, useInfoApi: Boolean) {
        GlossomAdsPreferencesUtil.setBoolean(prefs, "USE_INFO_API_$appId", useInfoApi)
    }

    // Until this time (epoch ms) getInfo is used instead of the info API
    fun getInfoApiFallbackTime(appId: String): Long = getLong("INFO_API_FALLBACK_TIME_$appId")

    fun saveInfoApiFallbackTime(appId: String) {
        val duration = getInt("INFO_API_FALLBACK_DURATION_$appId", 3600)
        GlossomAdsPreferencesUtil.setLong(prefs, "INFO_API_FALLBACK_TIME_$appId", System.currentTimeMillis() + duration * 1000L)
    }

    // Seconds
    fun saveInfoApiFallbackDuration(appId: String, duration: Int?) {
        GlossomAdsPreferencesUtil.setInt(prefs, "INFO_API_FALLBACK_DURATION_$appId", duration ?: 3600)
    }

    // Set by an earlier SDK version that used the info API for this app id
    fun isPreviousVersionUseInfoApi(appId: String): Boolean = getBoolean("PREVIOUS_VERSION_USE_INFO_API_$appId")

    fun removePreviousVersionUseInfoApi(appId: String) {
        remove("PREVIOUS_VERSION_USE_INFO_API_$appId")
    }

    fun saveAdfAutoLoadModeCache(appId: String) {
        GlossomAdsPreferencesUtil.setBoolean(prefs, "ADF_AUTO_LOAD_MODE_$appId", true)
    }

    fun removeAdfAutoLoadModeCache(appId: String) {
        remove("ADF_AUTO_LOAD_MODE_$appId")
    }

    // One id per installation, made on first use
    val adfTrackingId: String?
        get() {
            val preferences = prefs ?: return null
            return GlossomAdsPreferencesUtil.getString(preferences, "ADF_TRACKING_ID").ifEmpty {
                UUID.randomUUID().toString().also { GlossomAdsPreferencesUtil.setString(preferences, "ADF_TRACKING_ID", it) }
            }
        }

    // ---- event queue limits (from the configuration) ----
    val eventMaxFileSize: Float
        get() = GlossomAdsPreferencesUtil.getFloat(prefs, "EVENT_MAX_FILE_SIZE", 1.0f)
    val eventMaxQueueingSize: Int
        get() = getInt("EVENT_MAX_QUEUEING_SIZE", 500)
    val resendMinInterval: Int
        get() = getInt("RESEND_MIN_INTERVAL", 3600)
    val retryCountForRemove: Int
        get() = getInt("RETRY_COUNT_FOR_REMOVE", 100)
    val remainQueuePercentage: Int
        get() = getInt("REMAIN_QUEUE_PERCENTAGE", 50)

    fun saveEventMaxFileSize(size: Float) = GlossomAdsPreferencesUtil.setFloat(prefs, "EVENT_MAX_FILE_SIZE", size)
    fun saveEventMaxQueueingSize(size: Int) = GlossomAdsPreferencesUtil.setInt(prefs, "EVENT_MAX_QUEUEING_SIZE", size)
    fun saveResendMinInterval(interval: Int) = GlossomAdsPreferencesUtil.setInt(prefs, "RESEND_MIN_INTERVAL", interval)
    fun saveRetryCountForRemove(count: Int) = GlossomAdsPreferencesUtil.setInt(prefs, "RETRY_COUNT_FOR_REMOVE", count)
    fun saveRemainQueuePercentage(percentage: Int) = GlossomAdsPreferencesUtil.setInt(prefs, "REMAIN_QUEUE_PERCENTAGE", percentage)

    // ---- playback frequency ----
    private const val PLAYBACK_FREQUENCY = "PLAYBACK_FREQUENCY_"

    // Plays of the app id today ("yyyyMMdd:count")
    fun savePlaybackFrequency(appId: String?) {
        val today = Util.getFrequencyDate()
        val saved = getString(PLAYBACK_FREQUENCY + appId).split(":")
        val count = if (saved.size == 2 && saved[0] == today.toString()) saved[1].toIntOrNull() ?: 0 else 0
        GlossomAdsPreferencesUtil.setString(prefs, PLAYBACK_FREQUENCY + appId, "$today:${count + 1}")
    }

    // Time of the app id's last play
    fun savePlaybackFrequencyInterval(appId: String?) {
        GlossomAdsPreferencesUtil.setLong(prefs, PLAYBACK_FREQUENCY + "INTERVAL_$appId", System.currentTimeMillis())
    }

    fun removePlaybackFrequencyInfo() {
        removePrefix(PLAYBACK_FREQUENCY)
    }

    // The app id whose ad was last started; a crash during its play is reported with it
    fun saveAdfCrashFlg(appId: String?) {
        GlossomAdsPreferencesUtil.setString(prefs, "ADF_CRASH_FLG", appId ?: "")
    }

    // ---- in-house ad frequency (per day) ----
    private const val INHOUSE_LAST_IMP_DATE = "INHOUSE_AD_LAST_IMP_DATE"
    private const val INHOUSE_FREQUENCY = "INHOUSE_AD_FREQUENCY_"

    fun getInHouseAdLastImpDate(): String = getString(INHOUSE_LAST_IMP_DATE)

    fun getInHouseAdFrequency(userAdId: String?): Int = getInt(INHOUSE_FREQUENCY + userAdId, 0)

    // Counts a play today; a new day starts the counts again
    fun incrementInHouseAdFrequency(userAdId: String?) {
        val today = Util.getFrequencyDate().toString()
        if (getInHouseAdLastImpDate() != today) {
            removeInHouseAdLastImpDate()
            GlossomAdsPreferencesUtil.setString(prefs, INHOUSE_LAST_IMP_DATE, today)
        }
        GlossomAdsPreferencesUtil.setInt(prefs, INHOUSE_FREQUENCY + userAdId, getInHouseAdFrequency(userAdId) + 1)
    }

    fun removeInHouseAdLastImpDate() {
        remove(INHOUSE_LAST_IMP_DATE)
        removePrefix(INHOUSE_FREQUENCY)
    }

    // ---- full-screen ad status times (app-open ads) ----
    private const val FULLSCREEN_STATUS = "FULLSCREEN_AD_STATUS_"

    fun setPlayStartTimeInfo(adId: String?, adNetworkKey: String?) = saveStatusTime(adId, "play_start", adNetworkKey)
    fun setPlayFailTimeInfo(adId: String?, adNetworkKey: String?) = saveStatusTime(adId, "play_fail", adNetworkKey)
    fun setCloseTimeInfo(adId: String?, adNetworkKey: String?) = saveStatusTime(adId, "close", adNetworkKey)

    private fun saveStatusTime(adId: String?, status: String, adNetworkKey: String?) {
        GlossomAdsPreferencesUtil.setString(prefs, "$FULLSCREEN_STATUS${adId}_$status", "$adNetworkKey:${System.currentTimeMillis()}")
    }

    fun clearFullscreenAdStatusTime(adId: String?) {
        removePrefix("$FULLSCREEN_STATUS${adId}_")
    }

    // ---- severe event url per app id (events.severe of its configuration) ----
    fun getSevereEventUrl(appId: String): String = getString("SEVERE_EVENT_URL_$appId")

    fun saveSevereEventUrl(appId: String, url: String) {
        GlossomAdsPreferencesUtil.setString(prefs, "SEVERE_EVENT_URL_$appId", url)
    }

    // ---- content cache and queue files ----
    // Logs the cached content file about to be deleted
    fun deleteContentInfoLog(file: File) {
        LogUtil.v("adfurikun", "delete content: ${file.name}, size: ${file.length()}, lastModified: ${file.lastModified()}")
    }

    // Free bytes of the partition of the app's files
    fun getDataFreeSpace(): Long = File(AdfurikunSdk.getAppInfo()?.filesPath ?: Environment.getDataDirectory().path).usableSpace

    // Names (without suffix) of the files in the files folder with this prefix and suffix
    fun findMatchingFileNames(context: Context?, prefix: String, suffix: String): List<String> =
        context?.filesDir?.list()?.filter { it.startsWith(prefix) && it.endsWith(suffix) }?.map { it.removeSuffix(suffix) } ?: emptyList()
}
