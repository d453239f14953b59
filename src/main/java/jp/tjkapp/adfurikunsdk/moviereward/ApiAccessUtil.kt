/*
 * Builds each request URL from baseUrl, a path and URL-encoded query pairs, then sends it as a
 * blocking GET through HttpURLConnection with 10-second connect and read timeouts. getInfo and
 * newInfo return their WebAPIResult to the caller. The rec functions send the play records for
 * impression, finished and click, and only log the result. No call throws: every failure becomes a
 * WebAPIResult.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

/**
 * The SDK's requests to its ad server: the configuration (getInfo, info) and the play records.
 * The server's address is the one setting baseUrl (scheme://host:port), set by the host.
 */
class ApiAccessUtil {

    // returnCode is the HTTP status, 408 on a timeout and -2 on any other failure
    class WebAPIResult(val returnCode: Int, val message: String, val errorMessage: String, val url: String)

    companion object {
        @JvmStatic
        var baseUrl: String = ""

        const val getInfoUrl = "/getinfo"
        const val infoUrl = "/info"
        private const val TIMEOUT_MS = 10000

        fun getInfo(appId: String, userAgent: String): WebAPIResult =
            request(url(getInfoUrl, "app_id" to appId), userAgent)

        fun newInfo(appId: String, userAgent: String, infoId: String, sessionId: String): WebAPIResult =
            request(url(infoUrl, "app_id" to appId, "info_id" to infoId, "session_id" to sessionId), userAgent)

        @JvmStatic
        fun recImpression(context: Context?, appId: String?, adNetworkKey: String?, userAdId: String?, extra: String?, customParams: Map<String, String>?) {
            record("impression", appId, adNetworkKey, userAdId, customParams, "extra" to extra)
        }

        @JvmStatic
        fun recFinished(context: Context?, appId: String?, adNetworkKey: String?, userAdId: String?, customParams: Map<String, String>?) {
            record("finished", appId, adNetworkKey, userAdId, customParams)
        }

        @JvmStatic
        fun recClick(context: Context?, appId: String?, adNetworkKey: String?, userAdId: String?, customParams: Map<String, String>?) {
            record("click", appId, adNetworkKey, userAdId, customParams)
        }

        private fun record(kind: String, appId: String?, adNetworkKey: String?, userAdId: String?, customParams: Map<String, String>?, vararg more: Pair<String, String?>) {
            // Pairs go in order: the three ids, then the extra pairs (only impression adds
            // "extra"), then the host's custom params. A custom key equal to an earlier one is
            // sent twice, not replaced.
            val params = arrayOf("app_id" to appId, "adnetwork_key" to adNetworkKey, "user_ad_id" to userAdId, *more) +
                    (customParams?.map { it.key to it.value }?.toTypedArray() ?: emptyArray())
            val result = request(url("/rec/$kind", *params), null)
            // The record's result is only logged here. Nothing retries a failed record or reports
            // it back to the caller.
            LogUtil.v("adfurikun", "rec $kind: ${result.returnCode} ${result.url}")
        }

        /**
         * Keys are used as given and only values are encoded, a null value becoming empty. For
         * example, pairs "app_id" to "a b" and "user_ad_id" to null give
         * "?app_id=a+b&user_ad_id=".
         */
        private fun url(path: String, vararg params: Pair<String, String?>): String =
            baseUrl + path + "?" + params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second ?: "", "UTF-8") }

        private fun request(url: String, userAgent: String?): WebAPIResult {
            var conn: HttpURLConnection? = null
            return try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                if (!userAgent.isNullOrEmpty()) {
                    conn.setRequestProperty("User-Agent", userAgent)
                }
                val code = conn.responseCode
                // A status of 400 or more reads the error stream, which may be null and then gives
                // an empty body. Callers must check returnCode, not the body.
                val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                WebAPIResult(code, body, "", url)
            } catch (e: SocketTimeoutException) {
                // This catch must stay before the general Exception catch. Otherwise a timeout
                // would be reported as -2.
                WebAPIResult(HttpStatusCode.SC_REQUEST_TIMEOUT.value, "", e.toString(), url)
            } catch (e: Exception) {
                WebAPIResult(-2, "", e.toString(), url)
            } finally {
                // Runs on every path; conn stays null only if opening the connection threw.
                conn?.disconnect()
            }
        }
    }
}
