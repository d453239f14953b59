/*
 * Reads an HTTP response body into a GlossomAdsResponse within the GlossomAdsLoader flow. The
 * constructors only store the handler, listener, URL, method, timeouts and compression flag in
 * inherited fields, and the second one also stores a request body string. task then reads the
 * connection's body as UTF-8 text, unzipping it when needed, and records the data, the status code
 * and the success flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

internal class GlossomAdsDataLoader : GlossomAdsLoader {

    /**
     * @param handler ハンドラ
     * @param listener Loaderの処理結果を渡すリスナ
     * @param url アクセスするURL
     * @param method HTTP リクエストメソッド(GET/POST)
     * @param readTimeout 読み込みのタイムアウト時間
     * @param connectionTimeout 接続時のタイムアウト時間
     * @param bodyCompression bodyが圧縮されているかどうかのフラグ
     */
    constructor(
        handler: Handler?,
        listener: OnLoaderFinishListener?,
        url: String?,
        method: HttpMethod,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0
    ) {
        // Only these seven fields are set; the body fields keep whatever the base class starts
        // them with.
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * @param handler ハンドラ
     * @param listener Loaderの処理結果を渡すリスナ
     * @param url アクセスするURL
     * @param method HTTP リクエストメソッド(GET/POST)
     * @param paramsString POSTのときにHTTPのリクエストボディに投げる文字列
     * @param readTimeout 読み込みのタイムアウト時間
     * @param connectionTimeout 接続時のタイムアウト時間
     * @param bodyCompression bodyが圧縮されているかどうかのフラグ
     */
    constructor(
        handler: Handler?,
        listener: OnLoaderFinishListener?,
        url: String?,
        method: HttpMethod,
        paramsString: String?,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0
    ) {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        // The string body replaces the other body forms, so mParams and mJsonObject are cleared.
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * @param conn 通信に使用するHTTPURLConnection
     * @param response レスポンス内
     * @param param GlossomAdsLoader#task(HttpURLConnection)に渡したparams
     */
    @Throws(IOException::class)
    override fun task(conn: HttpURLConnection?, response: GlossomAdsResponse?, param: String?) {
        // Declared outside try so that the finally block can close it; it stays null when the
        // connection is null or reading fails before it is created.
        var br: BufferedReader? = null
        try {
            if (null != conn) {
                val contentType = conn.contentType
                // The body is decompressed only when the Content-Type header contains gzip; other
                // responses are read as they are.
                val inputStream: InputStream = if (contentType != null && contentType.contains("gzip")) {
                    GZIPInputStream(conn.inputStream)
                } else {
                    conn.inputStream
                }
                val bis = BufferedInputStream(inputStream, 5120)
                br = BufferedReader(InputStreamReader(bis, "UTF-8"))
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                response?.data = sb.toString()
                // For statuses of 400 and above, HttpURLConnection's getInputStream throws before
                // this point, so the IOException reaches the caller and no data is stored.
                response?.responseCode = conn.responseCode
                // Only 200 marks success; other codes keep their data and code but leave isSuccess
                // as it was.
                if (response != null && response.responseCode == HttpURLConnection.HTTP_OK) {
                    response.isSuccess = true
                }
            }
        } finally {
            // Closing the reader also closes the streams it wraps; the helper gets null when no
            // reader was made.
            GlossomAdsUtils.close(br)
        }
    }
}
