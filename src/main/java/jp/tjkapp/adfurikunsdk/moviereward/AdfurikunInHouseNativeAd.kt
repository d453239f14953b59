package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import java.io.File

/**
 * The in-house native ad view that NativeAdWorker_9998 builds from its prepared files. Images are
 * shown one after another, each for the worker's close seconds (TaskRunnable kind 7 steps the
 * chain); a video file is played once, muted until the sound icon is tapped. Playback ends with
 * the worker's finishPlaying. Clicks go through NativeAdClickListener and ActionClickListener to
 * the worker held in [nativeAdWorker].
 */
class AdfurikunInHouseNativeAd(context: Context, width: Int, height: Int) {

    companion object {
        private val VIDEO_SUFFIXES = setOf("mp4", "webm", "3gp")

        /** The worker whose ad is shown, set before the view is built. */
        @JvmField
        var nativeAdWorker: NativeAdWorker_9998? = null
    }

    @JvmField
    var isFinishedPlaying = false

    /** Sound on. A video starts muted. */
    @JvmField
    var isToggled = false

    var imageIndex = 0
    var imageUrlFileList: List<File> = emptyList()
    var mInhouseNativeDownloadRunnable: Runnable? = null
    var imageReloadHandleCurrentTime = 0L
    var mImageReloadHandleFirstTime = 0L
    var mImageReloadHandleNextTime = 0L
    var imageHandle: Handler? = null

    private val mainView = FrameLayout(context)
    private val imageView = ImageView(context)
    private val soundIcon = ImageView(context)
    private var videoView: VideoView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var started = false

    init {
        mainView.layoutParams = FrameLayout.LayoutParams(width, height)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener(NativeAdClickListener(this, 0))
        mainView.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val iconSize = Util.convertDpToPx(context, 24)
        ImageView(context).apply {
            setImageResource(android.R.drawable.ic_dialog_info)
            setOnClickListener(ActionClickListener(0))
            mainView.addView(this, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP or Gravity.END))
        }
        soundIcon.visibility = View.GONE
        soundIcon.setOnClickListener(NativeAdClickListener(this, 1))
        mainView.addView(soundIcon, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.BOTTOM or Gravity.END))
    }

    fun getMainView(): View? = mainView

    /**
     * Shows the first prepared file: an image, or the video ready to start.
     */
    fun setupMediaPlayer() {
        val worker = nativeAdWorker ?: return
        imageUrlFileList = ArrayList(worker.preparedAdList())
        val first = imageUrlFileList.firstOrNull() ?: return worker.failedPlaying(errorMessage = "content setup failure")
        isFinishedPlaying = false
        started = false
        imageIndex = 0
        if (AdfurikunAdDownloadManager.getFileExtensionSuffix(first.name) in VIDEO_SUFFIXES) {
            videoView = VideoView(mainView.context).also { video ->
                video.setVideoPath(first.path)
                video.setOnPreparedListener { mediaPlayer = it; setToggled(isToggled) }
                video.setOnCompletionListener { finish() }
                video.setOnErrorListener { _, what, extra -> worker.failedPlaying(what, extra.toString()); true }
                video.setOnClickListener(NativeAdClickListener(this, 0))
                mainView.addView(video, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            }
            soundIcon.visibility = View.VISIBLE
            setToggled(isToggled)
        } else {
            imageHandle = Handler(Looper.getMainLooper())
            mImageReloadHandleFirstTime = worker.closeSec * 1000L
            mInhouseNativeDownloadRunnable = TaskRunnable(this, 7)
            startDownloadImage(first)
        }
    }

    /** Starts what setupMediaPlayer prepared; the worker calls it when play start is reported. */
    fun movieStart() {
        if (started || isFinishedPlaying) return
        started = true
        videoView?.start()
        mInhouseNativeDownloadRunnable?.let { runnable ->
            imageReloadHandleCurrentTime = mImageReloadHandleFirstTime
            mImageReloadHandleNextTime = System.currentTimeMillis() + imageReloadHandleCurrentTime
            imageHandle?.postDelayed(runnable, imageReloadHandleCurrentTime)
        }
    }

    fun startDownloadImage(file: File) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.path))
    }

    /** Ends the image chain: the last image stays and playback is finished. */
    fun stopAllDownload() {
        mInhouseNativeDownloadRunnable?.let { imageHandle?.removeCallbacks(it) }
        mInhouseNativeDownloadRunnable = null
        finish()
    }

    private fun finish() {
        isFinishedPlaying = true
        soundIcon.visibility = View.GONE
        nativeAdWorker?.finishPlaying()
    }

    /** Remembers how long the current image has left, to show it that long after resume. */
    fun pause() {
        if (!started || isFinishedPlaying) return
        videoView?.pause()
        mInhouseNativeDownloadRunnable?.let { runnable ->
            imageHandle?.removeCallbacks(runnable)
            imageReloadHandleCurrentTime = (mImageReloadHandleNextTime - System.currentTimeMillis()).coerceAtLeast(0L)
        }
    }

    fun resume() {
        if (!started || isFinishedPlaying) return
        videoView?.start()
        mInhouseNativeDownloadRunnable?.let { runnable ->
            imageHandle?.removeCallbacks(runnable)
            mImageReloadHandleNextTime = System.currentTimeMillis() + imageReloadHandleCurrentTime
            imageHandle?.postDelayed(runnable, imageReloadHandleCurrentTime)
        }
    }

    fun setToggled(toggled: Boolean) {
        isToggled = toggled
        val volume = if (toggled) 1f else 0f
        mediaPlayer?.setVolume(volume, volume)
        soundIcon.setImageResource(if (toggled) android.R.drawable.ic_lock_silent_mode_off else android.R.drawable.ic_lock_silent_mode)
    }

    fun changeAdSize(width: Int, height: Int) {
        mainView.layoutParams = FrameLayout.LayoutParams(width, height)
    }
}
