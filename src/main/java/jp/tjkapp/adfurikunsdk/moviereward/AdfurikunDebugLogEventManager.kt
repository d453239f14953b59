/*
 * Buffers timestamped debug log lines per app ID and, while the ad info enables debug logging,
 * sends them in byte-limited batches through AdfurikunEventTracker on a dedicated handler thread.
 * setDebugLogEventInfo must run before anything is sent: it stores the GetInfo for each app ID,
 * reads the enable flag, byte limit and wifi-only setting, and starts or stops a task that calls
 * sendDebugLogEvent every 10 seconds. addDebugLogEvent and sendDebugLogEvent share the pending map
 * under the object's lock. Lines added before any setting arrives are kept, while lines added
 * after debug is turned off are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

object AdfurikunDebugLogEventManager {

    private val getInfoMap = java.util.HashMap<String, GetInfo>() // key: appID
    private val pendingLogs = java.util.HashMap<String, MutableList<String>>() // key: appID, String: pendingLogs

    private var isDebugEnabled: Boolean? = null // デバッグ設定からの有効フラグ、null時は未判断

    private var handlerInstance: Handler? = null

    // デバッグログ送信の最大byte数保存用
    private var maxLogLength = 4096 //byte

    // wifi接続時のみreportを送信する設定保存用
    // OFF(0), ON(1)
    private var sendOnlyWifi = 1

    /**
     * Creates the background thread lazily, on first use or after setDebugLogEventInfo has quit
     * it, and returns the same handler on every later call until then.
     */
    private fun getEventHandler(): Handler? {
        if (handlerInstance == null) {
            val thread = HandlerThread("AdfurikunDebugLogEventManager")
            thread.start()
            handlerInstance = Handler(thread.looper)
        }
        return handlerInstance
    }

    @Synchronized
    fun addDebugLogEvent(key: String?, logString: String) {
        // Only an explicit false drops the line; while the flag is still null the line is buffered
        // so it can be sent if debug turns out to be enabled.
        if (isDebugEnabled == false) {
            return
        }
        try {
            if (key != null && !key.isBlank()) {
                if (!pendingLogs.containsKey(key)) {
                    pendingLogs[key] = ArrayList()
                }
                // Each stored line is prefixed with a millisecond timestamp in the device's
                // default locale and a single space.
                val dateLabelFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                pendingLogs[key]?.add(dateLabelFormat.format(Date()) + " " + logString)
            }
        } catch (e: Exception) {
            // 例外キャッチ以降は処理しない
        }
    }

    @Synchronized
    fun sendDebugLogEvent() {
        try {
            if (pendingLogs.isEmpty() || isDebugEnabled != true) { // Debug Event無効時、未送信ログが無い場合は処理しない
                return
            }

            // 送信対象のログを取得
            val logs = HashMap<String, MutableList<String>>()
            var isConnectionHasWifi = false
            if (sendOnlyWifi == 1) { //Wifiがオンのときのみ送信
                if (Util.getConnectionState(AdfurikunSdk.connectivityManager) == 1) {
                    isConnectionHasWifi = true
                }
            } else { // Wifiがオフ => 常に送信
                isConnectionHasWifi = true
            }
            if (isConnectionHasWifi) {
                logs.putAll(pendingLogs)
            }
            // The buffer is cleared even when nothing was copied, so lines collected while wifi is
            // required but not connected are discarded rather than kept for the next run.
            pendingLogs.clear()

            if (logs.isNotEmpty()) {
                for ((key, value) in logs) {
                    // Lines for an app ID with no stored GetInfo are dropped.
                    val getInfo = getInfoMap[key] ?: continue
                    val newLine = System.getProperty("line.separator")
                    val sb = StringBuilder()
                    for (index in value.indices) {
                        val log = value[index]
                        // Lines are joined with the platform line separator. A batch is sent
                        // before adding a line that would push it past maxLogLength bytes in
                        // UTF-8, and the last line is always appended and sent whatever its size.
                        // With the 4096 limit, a 4000-byte batch followed by a 200-byte line is
                        // sent (4096 < 4200), and that line starts the next batch; the check does
                        // not count the separator's bytes.
                        if (index == value.size - 1) {
                            sb.append(log)
                            AdfurikunEventTracker.sendDebugLog(getInfo, sb.toString())
                        } else {
                            if (maxLogLength < sb.toString().toByteArray(Charsets.UTF_8).size + log.toByteArray(Charsets.UTF_8).size) {
                                AdfurikunEventTracker.sendDebugLog(getInfo, sb.toString())
                                sb.setLength(0)
                                sb.append(log)
                                sb.append(newLine)
                            } else {
                                sb.append(log)
                                sb.append(newLine)
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) { }
    }

    /**
     * Sends pending logs, then re-posts itself 10 seconds later, so once posted it repeats until
     * setDebugLogEventInfo removes it; removing before re-posting keeps at most one copy queued.
     */
    private val periodicSendTask: Runnable = object : Runnable {
        override fun run() {
            sendDebugLogEvent()
            getEventHandler()?.removeCallbacks(this)
            getEventHandler()?.postDelayed(this, 10000L) // 10sec
        }
    }

    @Synchronized
    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try { // Debug Event有効無効判定
            // Keyed by app ID, so a later GetInfo for the same app replaces the earlier one; the
            // debug flag, byte limit and wifi setting are shared, so the last call decides them
            // for all apps.
            getInfoMap[getInfo.appId] = getInfo

            val adInfo = getInfo.adInfo
            // Without ad info, the previous flag, byte limit and wifi setting stay as they were.
            if (adInfo != null) {
                // Debug有効無効判定
                isDebugEnabled = if (adInfo.adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key)) {
                    val adInfoEvent = adInfo.adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]
                    adInfoEvent?.isValid == 1
                } else {
                    false
                }

                // 送信可能な最大byte数取得
                maxLogLength = adInfo.adInfoConfig.debugLogMaxLength
                // wifi接続時のみ送信設定取得
                sendOnlyWifi = adInfo.adInfoConfig.debugLogSendOnlyWifi
            }
            val handler = getEventHandler()

            // repeatログ送信の開始・停止制御
            handler?.removeCallbacks(periodicSendTask)
            if (isDebugEnabled == true) {
                getEventHandler()?.postDelayed(periodicSendTask, 10000L)
            } else {
                // When disabled, buffered logs are discarded, the loop is not rescheduled and its
                // thread ends.
                pendingLogs.clear()
                handler?.looper?.quitSafely()
                // Clearing the handler lets getEventHandler start a new thread if debug is enabled
                // again later.
                handlerInstance = null
            }
        } catch (e: Exception) { // 保存・送信処理以外は例外キャッチ以降停止
            return
        }
    }
}
