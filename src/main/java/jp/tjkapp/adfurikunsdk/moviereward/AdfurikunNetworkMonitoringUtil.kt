package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlin.random.Random

/**
 * Network monitoring as the configuration asks (network_monitoring): when enabled, from its
 * minimum SDK version on and for its sampling rate (percent) of installations, every change of
 * the default network is logged and added to the frame's debug log events.
 */
object AdfurikunNetworkMonitoringUtil {
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun start(context: Context?, appId: String?, trackingId: String?, sdkVersion: String, enable: Int, minimumVersion: String, samplingRate: Int) {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return
        if (enable != 1 || callback != null || compareVersion(sdkVersion, minimumVersion) < 0 || Random.nextInt(100) >= samplingRate) {
            return
        }
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report("available")
            override fun onLost(network: Network) = report("lost")

            private fun report(state: String) {
                LogUtil.d("adfurikun", "network $state, tracking id: $trackingId")
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "network $state")
            }
        }
        cm.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    // "4.0.2" against "4.0": by number, part by part; a blank minimum is always met
    private fun compareVersion(version: String, minimum: String): Int {
        val versionParts = version.split(".").map { it.toIntOrNull() ?: 0 }
        val minimumParts = minimum.split(".").filter { it.isNotBlank() }.map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(versionParts.size, minimumParts.size)) {
            val comparison = versionParts.getOrElse(i) { 0 }.compareTo(minimumParts.getOrElse(i) { 0 })
            if (comparison != 0) return comparison
        }
        return 0
    }
}
