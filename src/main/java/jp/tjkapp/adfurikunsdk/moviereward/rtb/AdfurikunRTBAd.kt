/*
 * Plays the RTB worker's downloaded video full screen and then its end card, reporting progress to
 * the static adNetworkWorker through tracking events and startPlaying, finishPlaying,
 * failedPlaying and adClose. onCreate builds the views. The TextureView's surface becoming
 * available creates a MediaPlayer, and onPrepared starts it along with the played-interval timer.
 * onCompletion hides the video and shows the end card. pausePlayback and resumePlayback keep the
 * playback position across pauses and surface loss, and setup or player errors report
 * failedPlaying and end with closeAd, which reports the close at most once.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import java.io.FileInputStream

import jp.tjkapp.adfurikunsdk.moviereward.ActionClickListener
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * Full-screen RTB video ad: the video on a TextureView, then the end card. The close icon asks
 * through a dialog before skipping the video and closes the ad once the end card is shown.
 */
internal class AdfurikunRTBAd : Activity(), TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Guards closeAd so adClose and releaseAdPlaying run once, and stops resumePlayback after the
     * ad is closed.
     */
    @JvmField var adClosed = false
    /**
     * Non-null while the skip dialog is shown: onPrepared and onResume then leave the video
     * paused, and another close tap opens no second dialog.
     */
    @JvmField var blockingDialog: Dialog? = null
    @JvmField var handler: Handler? = null
    @JvmField var playedTask: RtbPlaybackTask? = null
    /**
     * Seconds between played-interval events; 0 or less turns the timer off.
     */
    @JvmField var playedEventInterval = 0
    @JvmField var startMillis = 0L
    /**
     * postPlayedTask subtracts the time since this moment from the interval to get the next delay.
     */
    @JvmField var lastEventMillis = 0L
    @JvmField var videoWidth = 0
    @JvmField var videoHeight = 0
    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField var textureView: TextureView? = null
    /**
     * True when the content has no end card; onCompletion then shows nothing after the video.
     */
    @JvmField var endCardEmpty = true
    @JvmField var endCardView: RtbEndCardView? = null
    private var soundIcon: ImageView? = null
    private var surface: Surface? = null
    private var videoPath = ""
    /**
     * Playback position in ms, saved on pause and on surface loss and sought back to in
     * onPrepared, so a recreated player continues where the old one stopped.
     */
    private var position = 0
    /**
     * Set on the first onPrepared only, so START, startPlaying and the first interval event are
     * sent once even when the player is recreated.
     */
    private var started = false
    /**
     * Set on completion: the close icon then ends the ad instead of asking, and playback is never
     * restarted.
     */
    private var finished = false
    private var muted = false

    companion object {
        /** Set by the worker before it starts this activity. */
        @JvmField var adNetworkWorker: AdNetworkWorker_Rtb? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.adfurikun_rtb_ad)
        val content = adNetworkWorker?.rtbContent
        // Only an existing regular file is used; otherwise the path stays empty and the check
        // below fails.
        videoPath = adNetworkWorker?.videoFile?.takeIf { it.isFile }?.toString() ?: ""
        if (content == null || videoPath.isEmpty()) {
            // Returning here leaves handler null, so later handler?.post calls do nothing.
            adNetworkWorker?.failedPlaying(errorMessage = "content setup failure")
            closeAd()
            return
        }
        handler = Handler(Looper.getMainLooper())
        playedEventInterval = adNetworkWorker?.playedEventInterval ?: 0
        textureView = TextureView(this).also { view ->
            view.surfaceTextureListener = this
            // A blank or missing click URL leaves the video without a click handler.
            content.video?.click?.takeIf { it.isNotBlank() }?.let { view.setOnClickListener(RtbClickListener(this, it, 0)) }
            findViewById<RelativeLayout>(R.id.rl_rtb_video)?.addView(view)
        }
        endCardEmpty = content.endCard == null
        endCardView = findViewById<RtbEndCardView>(R.id.rtb_end_card)?.also {
            it.setup(content.endCard, { adNetworkWorker?.sendTracking(RtbTrackingEventType.CLICK_ENDCARD) })
        }
        muted = AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE
        soundIcon = findViewById<ImageView>(R.id.iv_rtb_sound)?.also { icon ->
            icon.setImageResource(if (muted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off)
            icon.setOnClickListener { setMuted(!muted) }
        }
        findViewById<View>(R.id.iv_rtb_close)?.setOnClickListener { onCloseClick() }
        // The opt-out link is offered only once its icon has been downloaded.
        if (content.optOut?.isValid() == true) {
            findViewById<ImageView>(R.id.iv_rtb_opt_out)?.also { icon ->
                icon.setImageDrawable(Drawable.createFromPath(content.optOut.dlImagePath.toString()))
                icon.visibility = View.VISIBLE
                icon.setOnClickListener(ActionClickListener(-1))
            }
        }
    }

    private fun setMuted(mute: Boolean) {
        muted = mute
        // Volume 0 on both channels mutes. With no player yet, startPlayback applies muted to the
        // new player.
        mediaPlayer?.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
        soundIcon?.setImageResource(if (mute) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off)
        adNetworkWorker?.sendTracking(if (mute) RtbTrackingEventType.MUTE else RtbTrackingEventType.UN_MUTE)
    }

    /**
     * During the video the skip is confirmed through a dialog (RtbDialogClickListener 0 skips,
     * 1 resumes); on the end card the ad closes.
     */
    private fun onCloseClick() {
        if (finished) {
            adNetworkWorker?.sendTracking(RtbTrackingEventType.CLOSE_LINEAR)
            destroyAd()
            closeAd()
            return
        }
        if (blockingDialog != null) return
        // Removes every pending task, the played-interval timer included, so no interval event
        // fires while the dialog is open.
        pausePlayback(true)
        val message = if (Util.countryCodeFromRegion == "ja") R.string.adfurikun_rtb_skip_message_ja else R.string.adfurikun_rtb_skip_message_en
        blockingDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, RtbDialogClickListener(this, 0))
            .setNegativeButton(android.R.string.cancel, RtbDialogClickListener(this, 1))
            .show()
    }

    private fun pausePlayback(track: Boolean) {
        // Clears all pending tasks, including the played-interval timer, so no interval event
        // fires while paused.
        handler?.removeCallbacksAndMessages(null)
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                position = player.currentPosition
                if (track) adNetworkWorker?.sendTracking(RtbTrackingEventType.PAUSE)
            }
        }
    }

    /**
     * Restarts the paused video and its played-interval timer; track sends RESUME.
     */
    fun resumePlayback(track: Boolean) {
        if (finished || adClosed) return
        val player = mediaPlayer
        // The player is released with its surface; startPlayback returns early until the
        // TextureView is available again, and onSurfaceTextureAvailable then builds the new
        // player.
        if (player == null) {
            startPlayback()
            return
        }
        if (!player.isPlaying) {
            player.start()
            if (track) adNetworkWorker?.sendTracking(RtbTrackingEventType.RESUME)
        }
        // Called even when the player was already playing; postPlayedTask removes the pending
        // timer before posting it again, so only one is ever queued.
        postPlayedTask()
    }

    private fun postPlayedTask() {
        // No timer before the first start or when intervals are off.
        if (playedEventInterval <= 0 || !started) return
        val task = playedTask ?: RtbPlaybackTask(this, 0).also { playedTask = it }
        handler?.removeCallbacks(task)
        // Example: interval 5 s with the last event 3.2 s ago gives 1800 ms; after more than 5 s
        // the delay is clamped to 0 and the task runs at once.
        val delay = playedEventInterval * 1000L - (System.currentTimeMillis() - lastEventMillis)
        handler?.postDelayed(task, delay.coerceAtLeast(0L))
    }

    private fun startPlayback() {
        val view = textureView ?: return
        // The mediaPlayer check keeps a second player from being created when both resume and the
        // surface callback call this.
        if (!view.isAvailable || finished || mediaPlayer != null) return
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setOnPreparedListener(this)
            player.setOnCompletionListener(this)
            player.setOnErrorListener(this)
            FileInputStream(videoPath).use { player.setDataSource(it.fd) }
            surface = Surface(view.surfaceTexture).also { player.setSurface(it) }
            if (muted) player.setVolume(0f, 0f)
            // Preparation runs asynchronously; onPrepared continues the start.
            player.prepareAsync()
        } catch (e: Exception) {
            adNetworkWorker?.failedPlaying(errorMessage = e.toString())
            destroyAd()
            closeAd()
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // A callback that arrives after releasePlayer finds mediaPlayer null and does nothing.
        val player = mediaPlayer ?: return
        handler?.post(RtbPlaybackTask(this, 1))
        // Continues from the saved position after the player was recreated.
        if (position > 0) player.seekTo(position)
        // While the skip dialog is open, the prepared player is left unstarted.
        if (blockingDialog != null) return
        player.start()
        if (!started) {
            started = true
            startMillis = System.currentTimeMillis()
            lastEventMillis = startMillis
            adNetworkWorker?.sendTracking(RtbTrackingEventType.START)
            adNetworkWorker?.startPlaying()
            // Interval event 0 marks the start; later ones come from the played task.
            if (playedEventInterval > 0) adNetworkWorker?.sendPlayedIntervalEvent(0)
        }
        postPlayedTask()
    }

    override fun onCompletion(mp: MediaPlayer?) {
        finished = true
        // Drops the played-interval timer so no interval event follows completion.
        handler?.removeCallbacksAndMessages(null)
        releasePlayer()
        textureView?.visibility = View.GONE
        soundIcon?.visibility = View.GONE
        adNetworkWorker?.sendTracking(RtbTrackingEventType.COMPLETE)
        adNetworkWorker?.finishPlaying()
        // Without an end card the screen stays on the hidden video until the close icon ends the
        // ad.
        if (!endCardEmpty) {
            endCardView?.isClickEnabled = true
            endCardView?.visibility = View.VISIBLE
            handler?.post(RtbPlaybackTask(this, 1))
            adNetworkWorker?.sendTracking(RtbTrackingEventType.CREATIVE_VIEW)
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so onCompletion is not called for
     * it.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        adNetworkWorker?.failedPlaying(what, extra.toString())
        destroyAd()
        closeAd()
        return true
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        surface?.release()
        surface = null
    }

    /**
     * Stops timers, the dialog and the player; the screen stays until closeAd.
     */
    fun destroyAd() {
        // Nulling the handler turns any later post or timer request into a no-op.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        playedTask = null
        blockingDialog?.dismiss()
        blockingDialog = null
        releasePlayer()
    }

    /**
     * Reports the close once; onDestroy then does not report it again.
     */
    fun closeAd() {
        if (adClosed) return
        adClosed = true
        // Runs before finish(), so the worker hears of the close even if the activity is destroyed
        // later.
        adNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        finish()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        startPlayback()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Saving the position before release lets the next surface continue from there; returning true
     * lets the TextureView release its SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.let { position = it.currentPosition }
        releasePlayer()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onPause() {
        super.onPause()
        pausePlayback(false)
    }

    override fun onResume() {
        super.onResume()
        // With the dialog open the video stays paused until one of its buttons is chosen.
        if (blockingDialog == null) resumePlayback(false)
    }

    /**
     * If closeAd already ran, the adClosed guard keeps the close from being reported twice.
     */
    override fun onDestroy() {
        destroyAd()
        super.onDestroy()
        closeAd()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is ignored while the ad is shown
        if (keyCode == KeyEvent.KEYCODE_BACK) return false
        return super.onKeyDown(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posts the same task 1 that onPrepared and the end card post, so it runs again after a
        // configuration change.
        handler?.post(RtbPlaybackTask(this, 1))
    }
}
