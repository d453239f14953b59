package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * A reward ad whose contents the SDK downloads and plays on its own screen (in-house "9998",
 * RTB): preload takes the cached file of each of contentUrls in turn or downloads it, then tells
 * whether the ad is prepared; play opens the screen, which reports the play through this worker.
 */
internal abstract class ContentAdNetworkWorker(private val screen: Class<out Activity>) : AdNetworkWorker() {
    var playedEventInterval = 0
    protected val contentUrls = ArrayList<String>()
    private var currentIndex = 0
    protected var downloadManager: AdfurikunAdDownloadManager? = null

    private val downloadListener = object : AdfurikunAdDownloadManager.Listener {
        override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
            sendDownloadEvent(response)
            AdfurikunSdk.mainThreadHandler?.post {
                response.contentFilePath?.let { if (response.isSuccess || response.isCached) setDownloadedFile(response.contentsUrl, it) }
                currentIndex++
                processDownloadQueue()
            }
        }
    }

    protected fun initDownloadManager(contentDir: String, isInHouseContents: Boolean) {
        val config = mGetInfo?.adInfo?.adInfoConfig
        downloadManager = AdfurikunAdDownloadManager(contentDir, isInHouseContents).also {
            it.init(downloadListener, config?.inhouseAdEnoughFreeSpace, config?.inhouseAdMaxCacheCount)
        }
    }

    // Called on the download's thread with each download's result
    protected open fun sendDownloadEvent(response: AdfurikunAdDownloadManager.Response) {}

    // Called on the main thread with each file on the device
    protected open fun setDownloadedFile(url: String, file: File) {}

    protected open fun onPrepared() {}

    // The result comes later on the main thread, as a network SDK answers
    protected fun startDownloads() {
        super.preload()
        currentIndex = 0
        AdfurikunSdk.mainThreadHandler?.post { processDownloadQueue() }
    }

    /**
     * Takes the cached file of each URL in turn or downloads it; the listener comes back here
     * after each download, on the main thread.
     */
    private fun processDownloadQueue() {
        val manager = downloadManager ?: return
        while (currentIndex < contentUrls.size) {
            val url = contentUrls[currentIndex]
            val file = manager.setupValidAdCacheDownloadedFile(url)
            if (file == null) {
                manager.startDownload(url)
                return
            }
            setDownloadedFile(url, file)
            currentIndex++
        }
        currentIndex = 0
        mIsLoading = false
        if (isPrepared()) {
            notifyPrepareSuccess()
            onPrepared()
        } else {
            notifyLoadFail(AdNetworkError(adNetworkKey, null, "content download failure"))
        }
    }

    override fun play() {
        super.play()
        try {
            val context = AdfurikunSdk.currentActivity ?: mContext!!
            val intent = Intent(context, screen)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            failedPlaying(errorMessage = e.toString())
            AdfurikunSdk.releaseAdPlaying()
        }
    }

    open fun startPlaying() {
        notifyPlayStart()
    }

    fun finishPlaying() {
        isRewarded = true
        notifyFinishPlaying()
    }

    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyFailedPlaying(errorCode, errorMessage)
    }

    fun adClose() {
        notifyAdClose()
        resetPlayState()
    }

    fun sendPlayedIntervalEvent(sec: Int) {
        val info = JSONArray().put(JSONObject().put("key", "played_sec").put("value", sec.toString()))
        AdfurikunEventTracker.sendInfo(null, "played_interval", info, adNetworkKey, mGetInfo)
    }

    override fun destroy() {
        super.destroy()
        downloadManager?.destroy()
        downloadManager = null
        contentUrls.clear()
    }
}
