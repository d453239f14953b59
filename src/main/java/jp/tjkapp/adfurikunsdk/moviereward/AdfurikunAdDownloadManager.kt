/*
 * Downloads ad content files over HTTP into a per-content directory under the app's files or cache
 * path, and keeps that directory under a file-count limit and a free-space threshold.
 * startDownload builds the target file name from the URL, then starts a DownloadImageTask thread.
 * That thread trims the cache, reuses an existing file or streams the body to disk, and reports a
 * Response to the Listener. The task reads the manager's downloadUrl, downloadFile and listener
 * while it runs, so those should stay unchanged until the report arrives. Ready files are
 * collected in prepareAdList, which is locked on itself when added to or copied.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * contentDir names the subdirectory below "adfurikun" that holds this manager's files. useFilesDir
 * picks the app's files path when true and its cache path when false, and both stay fixed for the
 * manager's lifetime.
 */
class AdfurikunAdDownloadManager(
    val contentDir: String,
    private val useFilesDir: Boolean = true
) {

    companion object {

        /**
         * Default limit on files in the content directory, used until init passes a cacheCount.
         */
        const val MAXIMUM_AD_CACHE = 20

        /**
         * Both values are handed to HttpURLConnection, which counts in milliseconds, so 10 * 2 *
         * 1000 gives 20,000 ms, i.e. 20 seconds.
         */
        const val READ_TIMEOUT_SEC = 10 * 2 * 1000

        const val CONNECTION_TIMEOUT_SEC = 10 * 2 * 1000

        /**
         * ネットワークタイムアウトエラーメッセージ
         */
        const val NETWORK_TIMEOUT = "network is timeout"

        /**
         * ネットワークオフラインエラーメッセージ
         */
        const val NETWORK_OFFLINE = "network is offline"

        @JvmStatic
        fun getAdDownloadPath(contentDir: String, useFilesDir: Boolean = true): File {
            // Builds "<path>/adfurikun/<contentDir>/". If getAppInfo() returns null, the null path
            // is appended as the text "null", which gives a relative directory.
            val directory = StringBuilder()
            try {
                val filesPath = if (useFilesDir) {
                    AdfurikunSdk.getAppInfo()?.filesPath
                } else {
                    AdfurikunSdk.getAppInfo()?.cachePath
                }
                directory.append(filesPath)
                directory.append("/adfurikun/")
                directory.append(contentDir)
                directory.append("/")
            } catch (ignored: Exception) {
            }

            return File(directory.toString())
        }

        @JvmStatic
        fun deleteAdCacheAll(contentDir: String, useFilesDir: Boolean = true) {
            try {
                val adDownloadPath = getAdDownloadPath(contentDir, useFilesDir)
                // listFiles returns null when the directory is missing or unreadable, and then
                // nothing is deleted. The loop stops at the first entry that cannot be deleted,
                // such as a non-empty subdirectory, and leaves the rest in place.
                val files = adDownloadPath.listFiles()

                if (files != null) {
                    for (file in files) {
                        if (!file.delete()) {
                            break
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * 動画ファイルの場合適切な拡張子を返却する
         *
         * @param url ファイルURL
         * @return ファイル拡張子suffix(png, mp4 etc...)
         */
        @JvmStatic
        fun getFileExtensionSuffix(url: String?): String {

            // nullまたは空白のみの場合は空文字を返す
            if (url == null || url.isBlank()) {
                return ""
            }
            // The extension is everything after the last dot, e.g. "a/b.mp4" gives "mp4". A URL
            // whose last path segment has no dot gives "", and the file name then ends in a dot.
            val lastSeparator = url.lastIndexOf(".")
            if (lastSeparator == -1 || lastSeparator < url.lastIndexOf("/")) {
                return ""
            }
            return url.substring(lastSeparator + 1)
        }

        /**
         * 変更日を更新する
         *
         * @param fileList ファイルリスト
         */
        @JvmStatic
        fun setLastModified(fileList: ArrayList<File>?) {
            if (fileList != null) {
                try {
                    // One timestamp is taken before the loop so every listed regular file gets the
                    // same modification time; directories are skipped.
                    val nowTimeMillis = System.currentTimeMillis()
                    for (file in fileList) {
                        if (file.isFile) {
                            file.setLastModified(nowTimeMillis)
                        }
                    }
                } catch (ignored: Exception) {
                }

            }
        }

        /**
         * キャッシュファイル名のjsonを作る
         *
         * @param file ローカルキャッシュされたコンテンツファイル
         * @return JSONObject key：contents_cache_file, value：キャッシュされたファイル名
         */
        @JvmStatic
        fun convertContentsCacheFileJsonObject(file: File?): JSONObject? {
            if (file != null) {
                try {
                    // The value is the text after the last "/", so "/data/ads/abc.mp4" gives
                    // {"key":"contents_cache_file","value":"abc.mp4"}. split yields at least one
                    // element, so a path ending in "/" gives an empty value, not null.
                    val lastPath = file.toString().split("/").lastOrNull()
                    lastPath?.let {
                        return JSONObject()
                            .put("key", "contents_cache_file")
                            .put("value", it)
                    }
                } catch (ignored: Exception) {
                }

            }

            return null
        }
    }

    /**
     * Result of one download attempt, filled in by DownloadImageTask.download and passed to the
     * Listener. isCached means the file already existed and no request was made; sizes are in
     * bytes, elapsedTime in seconds and downloadSpeed in megabytes per second.
     */
    data class Response(
        var isSuccess: Boolean = false,
        var isCached: Boolean = false,
        var responseCode: Int = -1,
        var contentsUrl: String = "",
        var contentsSize: Int = 0,
        var downloadedContentsSize: Int = 0,
        var elapsedTime: Float = 0f,
        var downloadSpeed: Float = 0f,
        var errorMessage: String = "",
        var contentFilePath: File? = null
    )

    /**
     * Called on the download thread once per startDownload. An exception it throws is not caught
     * by download, though run still clears downloadTask.
     */
    interface Listener {
        @Throws(JSONException::class)
        fun onDownloadFinish(response: Response)
    }

    /**
     * Performs a single download. It holds no target of its own and reads the enclosing manager's
     * fields at the moment each is used.
     */
    inner class DownloadImageTask : Thread() {

        private var startTime: Long = 0

        /**
         * ダウンロード処理メイン部分
         */
        fun download() {
            startTime = System.currentTimeMillis()

            val response = Response().apply {
                contentsUrl = downloadUrl
            }

            var connection: HttpURLConnection? = null
            var istream: InputStream? = null
            var bfis: BufferedInputStream? = null
            var bfos: BufferedOutputStream? = null

            try {
                // At most one file is trimmed before the existing-copy check, so the count limit
                // is applied even when nothing new is fetched.
                deleteAdCache()

                if (!isDownloaded()) {
                    if (AdfurikunSdk.isConnected()) {
                        connection = URL(downloadUrl).openConnection() as HttpURLConnection
                        connection.readTimeout = AdfurikunAdDownloadManager.READ_TIMEOUT_SEC
                        connection.connectTimeout = CONNECTION_TIMEOUT_SEC
                        connection.doInput = true
                        connection.instanceFollowRedirects = true
                        connection.connect()

                        // The status is recorded but not checked here. For an error status,
                        // reading inputStream throws, and the generic Exception branch below
                        // collects the error body.
                        response.responseCode = connection.responseCode
                        response.contentsSize = connection.contentLength

                        // contentLength is -1 when the server sends no length. Space is freed
                        // before the body is read, and trimming continues while free space is at
                        // or below the expected size.
                        deleteAdCacheNotEnoughMemoryOrCountLimit(response.contentsSize.toLong())
                        istream = connection.inputStream
                        bfis = BufferedInputStream(istream)
                        // ファイルサイズ（MB）× 1024
                        var downloadImageByteSize = connection.contentLength / (1024 * 1024)
                        // Integer division gives whole megabytes: 5,000,000 bytes gives 4 and a
                        // 4,096-byte buffer. Anything under 1 MB, or a length of -1, gives 0,
                        // which is raised to 1 for a 1,024-byte buffer.
                        if (downloadImageByteSize == 0) {
                            downloadImageByteSize = 1
                        }
                        bfos = BufferedOutputStream(FileOutputStream(downloadFile))
                        // A new buffer is allocated on each pass, and read returns -1 at the end
                        // of the stream, which ends the loop.
                        while (true) {
                            val buffer = ByteArray(1024 * downloadImageByteSize)
                            val readSize = bfis.read(buffer)
                            if (readSize > 0) {
                                bfos.write(buffer, 0, readSize)
                            } else {
                                break
                            }
                        }
                        bfos.flush()

                        // The reported size is the header's contentLength, not a count of bytes
                        // written. An unknown length of -1 is later clamped to 0, and then no
                        // speed is computed.
                        response.downloadedContentsSize = connection.contentLength
                        response.isSuccess = true
                    } else {
                        // Offline is reported with status 503 and NETWORK_OFFLINE, without any
                        // request being made.
                        response.responseCode = HttpURLConnection.HTTP_UNAVAILABLE
                        response.errorMessage = NETWORK_OFFLINE
                    }
                } else {
                    response.isCached = true
                }
            } catch (e: SocketTimeoutException) {
                response.errorMessage = NETWORK_TIMEOUT
            } catch (e: StackOverflowError) {
                response.errorMessage = e.message ?: ""
            } catch (e: OutOfMemoryError) {
                response.errorMessage = e.message ?: ""
            } catch (e: Exception) {
                response.errorMessage = GlossomAdsUtils.printStackTrace(e)
                // Status and length are read again because the failure may come after connect.
                // errorStream is null when there is no body, and the read loop then ends at once.
                if (connection != null) {
                    var reader: BufferedReader? = null
                    try {
                        response.downloadedContentsSize = connection.contentLength
                        response.responseCode = connection.responseCode
                        reader = connection.errorStream?.let { BufferedReader(InputStreamReader(it)) }
                        var line: String
                        val result = StringBuilder()
                        while (true) {
                            line = reader?.readLine() ?: break
                            result.append(line)
                        }
                        // Without an error body the exception's message stays
                        if (result.isNotEmpty()) {
                            response.errorMessage = result.toString()
                        }
                    } catch (e: Exception) {
                        // A failure while reading the error details replaces the message with text
                        // built from that failure.
                        response.errorMessage = GlossomAdsUtils.printStackTrace(e)
                    } finally {
                        reader?.close()
                    }
                }
            } finally {
                // Streams are closed and the connection dropped before the partial file is
                // deleted, so the file is no longer open when removed.
                istream?.close()
                bfis?.close()
                bfos?.close()
                connection?.disconnect()
                // A file opened for a download that failed holds only part of the content
                if (bfos != null && !response.isSuccess) {
                    downloadFile?.delete()
                }
            }

            response.let {
                // Elapsed time covers cache trimming as well as network work. For example,
                // 10,485,760 bytes in 2 s gives 10 / 2 = 5 MB per second.
                it.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f

                if (it.downloadedContentsSize < 0) {
                    it.downloadedContentsSize = 0
                }

                if (it.downloadedContentsSize > 0) {
                    it.downloadSpeed = it.downloadedContentsSize / 1024f / 1024f * (1f / it.elapsedTime)
                }

                // Only a cached or freshly written file is set as contentFilePath and added to
                // prepareAdList, under the list's lock.
                if (it.isCached || it.isSuccess) {
                    it.contentFilePath = downloadFile
                    downloadFile?.let { file ->
                        synchronized(prepareAdList) { prepareAdList.add(file) }
                    }
                }
            }

            // listener is read at this moment, so once destroy has nulled it the result is
            // dropped.
            listener?.onDownloadFinish(response)
        }

        override fun run() {
            try {
                download()
            } finally {
                // The manager's downloadTask is cleared even if download throws.
                downloadTask = null
            }
        }
    }

    /**
     * State shared between the manager and the running task. startDownload sets downloadUrl,
     * downloadPath and downloadFile before starting the thread.
     */
    private var downloadTask: DownloadImageTask? = null
    private var listener: Listener? = null
    private var downloadFile: File? = null
    private var downloadUrl: String = ""
    private var downloadPath: String = ""
    /**
     * A count of zero or less turns off the count rule in both deleteAdCache and
     * deleteAdCacheNotEnoughMemoryOrCountLimit.
     */
    private var maxCacheCount = MAXIMUM_AD_CACHE
    /**
     * Also the free-space threshold: trimming runs while free space is at or below this many
     * bytes, 52,428,800 by default.
     */
    private var maxCacheSize = 50 * 1024 * 1024L // 50MBをデフォルトとする
    /**
     * Entries may repeat and may later vanish from disk; existPrepareAdList filters out the
     * vanished ones.
     */
    val prepareAdList = ArrayList<File>()

    fun init(listener: Listener?, cacheSizeMb: Int?, cacheCount: Int?) {
        try {
            // A null argument keeps its default; cacheSizeMb 100 becomes 104,857,600 bytes.
            cacheSizeMb?.let {
                maxCacheSize = cacheSizeMb * 1024L * 1024L
            }

            cacheCount?.let {
                maxCacheCount = cacheCount
            }
            this.listener = listener
            // The directory must exist before trimming. A content size of 0 leaves only the
            // free-space threshold and the file count to decide.
            createAdDownloadPath()
            deleteAdCacheNotEnoughMemoryOrCountLimit(0)
        } catch (ignored: JSONException) {
        }
    }

    fun isFiles(): Boolean {
        return useFilesDir
    }

    /**
     * キャッシュ用フォルダを作成する
     */
    fun createAdDownloadPath() {
        // downloadPath is refreshed on each call, and mkdirs recreates the directory if it was
        // removed, for instance by deleteAdCacheAll.
        val adDownloadPath = getAdDownloadPath(contentDir, useFilesDir)
        if (!adDownloadPath.exists()) {
            adDownloadPath.mkdirs()
        }
        downloadPath = adDownloadPath.absolutePath
    }

    /**
     * キャッシュ済みのファイルが存在する場合は準備済みリストに追加して返す
     *
     * @param url コンテンツURL
     */
    fun setupValidAdCacheDownloadedFile(url: String): File? {
        // Uses the same "<name>.<extension>" construction as startDownload, so a file from an
        // earlier download of the URL is found. Each hit is appended to prepareAdList again, even
        // if it is already there.
        createAdDownloadPath()
        val fileExtension = getFileExtensionSuffix(url)
        val fileName = GlossomAdsUtils.convertToSHA256(url)
        val f = File("$downloadPath/$fileName.$fileExtension")

        if (f.isFile) {
            synchronized(prepareAdList) { prepareAdList.add(f) }
            return f
        }

        return null
    }

    /**
     * コンテンツキャッシュダウンロード ライブラリ内メインメソッド
     */
    fun startDownload(url: String) {
        // Returns once the thread starts, and the outcome arrives through
        // Listener.onDownloadFinish. A call made while an earlier task still runs overwrites the
        // fields that task reads.
        downloadUrl = url
        val adDownloadPath = getAdDownloadPath(contentDir, useFilesDir)
        // キャッシュ用ディレクトリ作り直し
        if (!adDownloadPath.exists()) {
            adDownloadPath.mkdirs()
        }
        createAdDownloadPath()
        downloadPath = adDownloadPath.absolutePath
        val fileExtension = getFileExtensionSuffix(url)
        val fileName = GlossomAdsUtils.convertToSHA256(url)
        downloadFile = File("$adDownloadPath/$fileName.$fileExtension")

        downloadTask = DownloadImageTask().apply { start() }
    }

    /**
     * ダウンロードが完了しているかどうかチェックする
     *
     * @return ダウンロード済みの場合はtrue, ダウンロード中もしくは存在しない場合はfalseを返す
     */
    fun isDownloaded(): Boolean {
        // false when downloadFile is null, as before startDownload or after destroy.
        return downloadFile?.isFile ?: false
    }

    /**
     * 保持している最大数を超えて場合端末からキャッシュを削除する
     */
    fun deleteAdCache() {
        try {
            val adDownloadPath = getAdDownloadPath(contentDir, useFilesDir)
            val fileList = adDownloadPath.listFiles()
            if (fileList != null) {
                // Runs only when the count exceeds a positive limit, so the sorted list is
                // non-empty. It deletes a single file, the first in DeleteAdCacheComparator order,
                // so 22 files with a limit of 20 leave 21.
                if (maxCacheCount > 0 && fileList.size > maxCacheCount) {
                    val first = fileList.sortedWith(DeleteAdCacheComparator()).firstOrNull()
                    LogUtil.v("adfurikun", "before delete content count: ${adDownloadPath.listFiles()?.size ?: 0}")
                    FileUtil.deleteContentInfoLog(first!!)
                    first.deleteRecursively()
                    LogUtil.v("adfurikun", "after delete content count: ${adDownloadPath.listFiles()?.size ?: 0}")
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * 端末内ストレージが不足または、保持上限を超えて場合コンテンツキャッシュを削除する
     */
    fun deleteAdCacheNotEnoughMemoryOrCountLimit(contentFileSize: Long) {
        // Free space is measured anew on each call. After a deletion the method calls itself,
        // removing one file per level until no condition holds or no file is left.
        val freeSize = FileUtil.getDataFreeSpace()

        try {
            val adDownloadPath = AdfurikunAdDownloadManager.getAdDownloadPath(contentDir, useFilesDir)
            val fileList = adDownloadPath.listFiles()

            // For example, with the default threshold and 30 MB free, files are removed one by
            // one. If free space never rises above 50 MB, every file in the directory goes.
            if (freeSize <= maxCacheSize || freeSize <= contentFileSize || ((maxCacheCount > 0) && (fileList?.size ?: 0) > maxCacheCount)) {
                if (fileList != null) {
                    val file = fileList.sortedWith(DeleteAdCacheNotEnoughMemoryOrCountLimitComparator()).firstOrNull()
                    if (file != null) {
                        LogUtil.v("adfurikun", "before delete content count: ${adDownloadPath.listFiles()?.size}")
                        FileUtil.deleteContentInfoLog(file)
                        file.deleteRecursively()
                        LogUtil.v("adfurikun", "after delete content count: ${adDownloadPath.listFiles()?.size ?: 0}")
                        deleteAdCacheNotEnoughMemoryOrCountLimit(contentFileSize)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * 準備済みリストのうち実在するファイルのみを返す
     */
    fun existPrepareAdList(): ArrayList<File> = arrayListOf<File>()
        .apply {
            // The copy is made under the list's lock, so callers get a snapshot they can use
            // without locking. An exception leaves whatever was copied so far.
            try {
                synchronized(prepareAdList) {
                    for (f in prepareAdList) {
                        if (f.isFile) {
                            add(f)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }

    /**
     * ダウンロードをキャンセルする
     */
    fun destroy() {
        // The listener is cleared before the interrupt, so a task still running delivers its
        // result to no one.
        prepareAdList.clear()
        downloadFile = null
        listener = null

        // スレッドの停止
        downloadTask?.interrupt()

        downloadTask = null
    }
}
