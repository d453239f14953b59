/*
 * Runs a full-screen reward ad from files that the shared sAdNetworkWorker has already prepared.
 * The ad is either a sequence of images (static, or animated GIF) or a video that MediaPlayer
 * draws onto a TextureView, with an optional end-card image. onCreate reads the content, builds
 * the views and creates RewardTimerTask runnables on a main-looper Handler; onResume posts them
 * and onPause removes them again. Those timers drive the close countdown, the image cycling and
 * the periodic played-interval events. Video goes through startPlayback, prepareAsync, onPrepared
 * (seek and start), onSeekComplete (start reported) and onCompletion (end card and close button).
 * closeAd reports the close and finishes, and onDestroy reports it only when closeAd has not run.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File
import java.io.FileInputStream

/**
 * Acts as its own MediaPlayer listener for prepare, seek, completion and error, so every player
 * built in startPlayback calls back into this instance on the main thread.
 */
internal class AdfurikunRewardAd : Activity(), MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private var contentLayout: RelativeLayout? = null
    private var endCardView: ImageView? = null
    private var soundIcon: ImageView? = null
    private var countdownLayout: RelativeLayout? = null
    private var countdownText: TextView? = null
    private var closeButtonLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var privacyPolicyIcon: ImageView? = null
    private var skipIcon: ImageView? = null
    private var handler: Handler? = null
    /**
     * Runnable for the close countdown; it is created in onCreate but first posted in onResume.
     */
    private var countdownTask: RewardTimerTask? = null
    /**
     * Runnable for periodic played-interval events; it exists only when playedEventInterval is
     * above zero.
     */
    private var playedIntervalTask: RewardTimerTask? = null
    /**
     * Runnable that advances to the next image; it exists only for image content with more than
     * one file.
     */
    private var cycleTask: RewardTimerTask? = null
    private var adView: AdfurikunRewardAdView? = null
    /**
     * Seconds left before the close or skip control appears; decremented once per countdown tick.
     */
    private var closeSec = 0
    /**
     * Wall-clock millis when interval reporting began; reported elapsed seconds are measured from
     * here.
     */
    private var playStartMillis: Long = 0
    /**
     * Wall-clock millis of the last interval event (or of the start), used by onResume to work out
     * the next delay; 0 means reporting never started.
     */
    private var lastMillis: Long = 0
    /**
     * Seconds between played-interval events; 0 disables them.
     */
    private var playedEventInterval = 0
    /**
     * Millis each image stays on screen, equal to the close time divided by the image count.
     */
    private var cycleInterval: Long = 0
    /**
     * Index into adList of the image being shown.
     */
    private var cycleIndex = 0
    /**
     * Wall-clock millis at which the pending image switch should fire; onPause turns it into a
     * remaining delay.
     */
    private var cycleDeadline: Long = 0
    /**
     * Delay used when the image-switch task is next posted, in millis; it may be negative after a
     * long pause until onResume clamps it.
     */
    private var cycleDelay: Long = 0
    /**
     * True once the video completes or the image countdown ends; after that, onPause and onResume
     * leave timers and the player alone.
     */
    @JvmField var playbackFinished = false
    /**
     * Set by closeAd so that onDestroy does not report the close a second time.
     */
    private var adClosed = false
    private var imageDrawable: Drawable? = null
    private var animatedDrawable: AnimatedImageDrawable? = null
    /**
     * Image files taken over from the worker's prepared list; the worker's own list is cleared
     * once they are copied.
     */
    private val adList = ArrayList<File>()
    /**
     * Current sound state, applied to the icon and the player volume by setSoundEnabled.
     */
    @JvmField var soundOn = true
    /**
     * True when the worker says the content is images, false for video.
     */
    @JvmField var imageContent = true
    /**
     * Path of the video file, the first entry of the worker's prepared list.
     */
    private var contentPath = ""
    /**
     * Stream handed to the view for GIF playback on systems older than P.
     */
    private var gifStream: FileInputStream? = null
    private var textureView: TextureView? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var mediaPlayer: MediaPlayer? = null
    // False from each prepareAsync until onPrepared
    private var playerPrepared = false
    private var soundOnBitmap: Bitmap? = null
    private var soundOffBitmap: Bitmap? = null
    private var orientation: Int
    private var videoWidth: Int
    private var videoHeight: Int
    private var endCardWidth: Int
    private var endCardHeight: Int
    /**
     * Playback position in millis saved by onPause; onPrepared seeks here so that a rebuilt player
     * resumes rather than restarting.
     */
    private var playbackPosition: Int
    private val surfaceTextureListener: TextureView.SurfaceTextureListener

    companion object {
        /**
         * Shared worker that supplies content and settings and receives every playback event; it
         * must be assigned before this activity starts, otherwise onCreate reports a setup failure
         * and closes.
         */
        @JvmField internal var sAdNetworkWorker: AdNetworkWorker_9998? = null
    }

    init {
        // Portrait is used until onCreate reads the real orientation.
        orientation = Configuration.ORIENTATION_PORTRAIT
        videoWidth = 0
        videoHeight = 0
        endCardWidth = 0
        endCardHeight = 0
        playbackPosition = 0
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The texture only exists once the view is attached and laid out, so playback cannot
            // start earlier; startPlayback returns early while the view is unavailable.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                surfaceTexture = surface
                startPlayback()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            // The player is released because its surface is going away, and returning true lets
            // the view release the texture. Visibility is left alone so the view can get a new
            // surface. With mediaPlayer null, the next onResume or onSurfaceTextureAvailable calls
            // startPlayback, which builds a fresh player.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                releasePlayer(false)
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }

    /**
     * adClosed is set first so that the onDestroy caused by finish() skips its own close report.
     * Both file lists are passed because image files were moved out of the worker's list into
     * adList during onCreate.
     */
    fun closeAd() {
        adClosed = true
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        AdfurikunAdDownloadManager.setLastModified(adList)
        AdfurikunAdDownloadManager.setLastModified(sAdNetworkWorker?.preparedAdList())
        finish()
    }

    /**
     * Landscape puts the 48 dp margins left and right, and other orientations put them top and
     * bottom.
     */
    private fun updateLayout(screenOrientation: Int) {
        orientation = screenOrientation
        if (adView != null) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            val margin = Util.convertDpToPx(this, 48)
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setMargins(margin, 0, margin, 0)
            } else {
                params.setMargins(0, margin, 0, margin)
            }
            adView!!.layoutParams = params
        }
        if (!imageContent) {
            handler?.postDelayed(RewardTimerTask(this, 2), 100L)
        }
    }

    /**
     * Full volume is 0.5 on each channel. Before a player exists only the icon and the flag
     * change; startPlayback calls this again after building the player so that the volume takes
     * effect.
     */
    fun setSoundEnabled(enabled: Boolean) {
        if (enabled) {
            soundIcon?.setImageBitmap(soundOnBitmap)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundIcon?.setImageBitmap(soundOffBitmap)
            mediaPlayer?.setVolume(0f, 0f)
        }
        soundOn = enabled
    }

    /**
     * Shows one image file in a fresh AdfurikunRewardAdView that replaces whatever contentLayout
     * held. Previous drawables and the stream are dropped first, so only one content source is
     * active. Returns true only when a drawable or stream was obtained; a null from
     * createFromPath, a non-animated result from ImageDecoder, a null contentLayout or any
     * exception all give false.
     */
    private fun prepareContent(sourceFile: File): Boolean {
        var result = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                animatedDrawable?.stop()
                animatedDrawable = null
            }
            adView?.destroy()
            gifStream = null
            imageDrawable = null
            // On P and later a GIF decodes to an AnimatedImageDrawable. A GIF that decodes to
            // another Drawable type fails the safe cast, leaves animatedDrawable null and makes
            // the method return false. Before P the raw stream is used instead.
            if (AdfurikunAdDownloadManager.getFileExtensionSuffix(sourceFile.name) == "gif") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(sourceFile)
                    val decoded = ImageDecoder.decodeDrawable(source)
                    animatedDrawable = decoded as? AnimatedImageDrawable
                } else {
                    gifStream = FileInputStream(sourceFile)
                }
            } else {
                imageDrawable = Drawable.createFromPath(sourceFile.absolutePath)
            }
            // The new view is added and sized even when no content source was found, so the layout
            // always has a clickable view.
            contentLayout?.let { container ->
                container.removeAllViews()
                val newView = AdfurikunRewardAdView(this)
                when {
                    imageDrawable != null -> {
                        newView.setImageDrawable(imageDrawable)
                        result = true
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && animatedDrawable != null -> {
                        newView.setImageDrawable(animatedDrawable)
                        animatedDrawable?.start()
                        result = true
                    }
                    gifStream != null -> {
                        newView.playGifImage(gifStream!!)
                        result = true
                    }
                }
                newView.setOnClickListener(RewardAdClickListener(this, 4))
                container.addView(newView)
                adView = newView
                // Re-applies the current orientation's margins to the new view, because the
                // LayoutParams belong to the replaced view.
                updateLayout(orientation)
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Tears everything down in an order that matters. Timers are cancelled while handler is still
     * set, because removeCallbacks goes through it; after that, nulling the references stops any
     * later repost.
     */
    fun destroyAd() {
        try {
            cancelTasks(false)
            handler = null
            countdownTask = null
            playedIntervalTask = null
            cycleTask = null
            imageDrawable = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                animatedDrawable?.stop()
                animatedDrawable = null
            }
            gifStream = null
            adView?.destroy()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                textureView?.destroyDrawingCache()
            }
            releasePlayer(true)
            surfaceTexture = null
            soundOnBitmap = null
            soundOffBitmap = null
        } catch (e: Exception) {
        }
    }

    /**
     * reset before release puts the player back in the idle state first. The texture is hidden
     * only when playback is truly over; when the surface is merely lost it stays visible so a new
     * surface can arrive.
     */
    private fun releasePlayer(hideTexture: Boolean) {
        mediaPlayer?.let { player ->
            player.reset()
            player.release()
        }
        mediaPlayer = null
        if (hideTexture) {
            textureView?.visibility = View.GONE
        }
    }

    /**
     * Builds or reuses a MediaPlayer and starts async preparation on the current surface; playback
     * itself starts in onPrepared. When the texture is unavailable it does nothing and waits for
     * onSurfaceTextureAvailable.
     */
    private fun startPlayback() {
        textureView?.let { view ->
            if (!view.isAvailable) {
                return@let
            }
            textureView?.visibility = View.VISIBLE
            var stream: FileInputStream? = null
            try {
                val surface = Surface(surfaceTexture)
                // An existing player is reset to idle because setDataSource is only allowed in
                // that state; otherwise a new player is built with this activity as every
                // listener.
                mediaPlayer?.let { player ->
                    player.reset()
                    Unit
                } ?: run {
                    val player = MediaPlayer()
                    player.setOnPreparedListener(this)
                    player.setOnCompletionListener(this)
                    player.setOnSeekCompleteListener(this)
                    player.setOnErrorListener(this)
                    player.setScreenOnWhilePlaying(true)
                    mediaPlayer = player
                }
                setSoundEnabled(soundOn)
                mediaPlayer?.let { player ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    } else {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    }
                    // Closing this stream in finally right after setDataSource is allowed, since
                    // MediaPlayer only needs the descriptor to stay valid while that call runs.
                    stream = FileInputStream(contentPath)
                    player.setDataSource(stream?.fd)
                    player.setSurface(surface)
                    // Cleared before prepareAsync so that onResume does not call start on a player
                    // that is still preparing.
                    playerPrepared = false
                    player.prepareAsync()
                }
            } catch (e: Exception) {
                sAdNetworkWorker?.failedPlaying(errorMessage = e.toString())
                closeAd()
            } finally {
                try {
                    stream?.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Removes all three timers from the handler. With saveRemainingDelay, the time still left on
     * the image switch is kept; for example, deadline 10,000 and now 7,500 gives cycleDelay 2,500.
     * A switch already overdue gives a negative value, which onResume clamps to 0.
     */
    private fun cancelTasks(saveRemainingDelay: Boolean) {
        countdownTask?.let { handler?.removeCallbacks(it) }
        playedIntervalTask?.let { handler?.removeCallbacks(it) }
        if (saveRemainingDelay) {
            cycleDelay = cycleDeadline - System.currentTimeMillis()
        }
        cycleTask?.let { handler?.removeCallbacks(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.adfurikun_reward_ad)
        // A null configuration falls back to portrait.
        orientation = resources.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        contentLayout = findViewById(R.id.fl_main_content)
        endCardView = findViewById(R.id.iv_end_card)
        soundIcon = findViewById(R.id.iv_sound_icon)
        countdownLayout = findViewById(R.id.fl_countdown)
        countdownText = findViewById(R.id.tv_countdown)
        closeButtonLayout = findViewById(R.id.fl_close_button)
        closeButton = findViewById(R.id.iv_close_button)
        privacyPolicyIcon = findViewById(R.id.iv_privacy_policy_icon)
        skipIcon = findViewById(R.id.iv_skip_icon)
        var contentReady = false
        // The worker flags image content with the value 1; anything else, including a missing
        // worker, is treated as video.
        imageContent = sAdNetworkWorker?.isImageContents == 1
        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
            soundOn = false
        }
        if (imageContent) {
            // The list is copied before the worker's list is cleared; clearing it first would lose
            // the files if preparedAdList returns the same list object each time.
            val prepared = sAdNetworkWorker?.preparedAdList() ?: ArrayList<File>()
            adList.addAll(prepared)
            sAdNetworkWorker?.preparedAdList()?.clear()
            if (adList.isNotEmpty()) {
                contentReady = prepareContent(adList[0])
            }
        } else if (sAdNetworkWorker != null) {
            val prepared = sAdNetworkWorker!!.preparedAdList()
            if (prepared != null && prepared.isNotEmpty()) {
                // Entry 0 is the video and entry 1, when present, is the end card.
                contentPath = prepared[0].toString()
                textureView = TextureView(this)
                textureView?.surfaceTextureListener = surfaceTextureListener
                // The listener is attached before the view is added, so the
                // onSurfaceTextureAvailable that follows attachment is never missed.
                contentLayout?.addView(textureView)
                textureView?.setOnClickListener(ActionClickListener(4))
                contentReady = true
            }
        }
        // Any content failure ends the activity before the handler is created, so no timer is ever
        // posted for it.
        if (!contentReady) {
            sAdNetworkWorker?.failedPlaying(errorMessage = "content setup failure")
            closeAd()
            return
        }
        handler = Handler(Looper.getMainLooper())
        closeButtonLayout?.let { layout ->
            val cornerDrawable = GradientDrawable()
            // A corner radius far above the view size rounds the background into a pill or circle.
            cornerDrawable.cornerRadius = 1000f
            cornerDrawable.setColor(Color.parseColor("#FFFFFF"))
            layout.background = cornerDrawable
        }
        // The close icon is decoded from the embedded string and scaled to 24 dp square; if
        // decoding returns null, the view keeps its layout image.
        val closeDecode = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC")
        if (closeDecode != null) {
            val scaledSize = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRewardAd, 24).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(closeDecode, scaledSize, scaledSize, true)
            closeButton?.setImageBitmap(scaledBitmap)
        }
        closeButtonLayout?.setOnClickListener(RewardAdClickListener(this, 2))
        privacyPolicyIcon?.let { iconView ->
            val privacyDecode = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ76xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")
            if (privacyDecode != null) {
                val privacySize = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
                val privacyBitmap = Bitmap.createScaledBitmap(privacyDecode, privacySize, privacySize, true)
                iconView.setImageBitmap(privacyBitmap)
            }
            iconView.setOnClickListener(ActionClickListener(3))
        }
        countdownLayout?.let { layout ->
            val cornerDrawable = GradientDrawable()
            cornerDrawable.cornerRadius = 1000f
            cornerDrawable.setColor(Color.parseColor("#FFFFFF"))
            layout.background = cornerDrawable
        }
        // Falls back to the worker class default when no worker is set.
        closeSec = sAdNetworkWorker?.closeSec ?: AdNetworkWorker_9998.DEFAULT_CLOSE_SEC
        countdownText?.setText(closeSec.toString())
        countdownLayout?.visibility = View.VISIBLE
        // Created here but first posted by onResume, which always follows onCreate; the first tick
        // therefore comes 1 s after the screen resumes.
        countdownTask = RewardTimerTask(this, 1)
        playedEventInterval = sAdNetworkWorker?.playedEventInterval ?: 0
        if (playedEventInterval > 0) {
            // Reporting starts now with an event for second 0, and onResume posts the first timed
            // event a full interval later.
            playStartMillis = System.currentTimeMillis()
            lastMillis = System.currentTimeMillis()
            playedIntervalTask = RewardTimerTask(this, 3)
            sAdNetworkWorker?.sendPlayedIntervalEvent(0)
        }
        if (imageContent) {
            val total = adList.size
            if (total > 1) {
                // Each image is shown for an equal share of the close time
                cycleInterval = ((sAdNetworkWorker?.closeSec ?: AdNetworkWorker_9998.DEFAULT_CLOSE_SEC).toLong() * 1000L) / total
                val task = RewardTimerTask(this, 0)
                cycleTask = task
                cycleDelay = cycleInterval
                cycleDeadline = System.currentTimeMillis() + cycleDelay
                handler?.postDelayed(task, cycleInterval)
            }
            // Images count as playing as soon as they are set up, and the return skips all of the
            // video-only controls below.
            sAdNetworkWorker?.startPlaying()
            return
        }
        // Both sound icons are 28 dp square; setSoundEnabled later switches between them.
        val soundBitmapSize = GlossomAdsUtils.convertDpToPixel(this, 28).toInt()
        val soundOnDecode = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KSh/cf9SvBX/wFaZk8OT9gjRAAAAABJRU5ErkJggg==")
        if (soundOnDecode != null) {
            soundOnBitmap = Bitmap.createScaledBitmap(soundOnDecode, soundBitmapSize, soundBitmapSize, true)
        }
        val soundOffDecode = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGsOSXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDB4/CuTt37kZ4enjygiaTSWiTif4sqNVq+eLnz5/DYDBAp9MhOzsbkyZOwKjhQ8zBQcG4efNOGHf9+k13H29ftrlm/GpC68xu3riBY0ePghk7wDGjR/HtJyUlsQ+ZNWoNrl274cpdvHh1ukqpxrDBA23Pnz2zszFJT0/Hly9ffm6f37MtmzfR7DmhXqXSaNu8CdauXg2aWXvfHl1toaFhOH/+8lQuMjKyOr38f8miRexL1sZ1avCtraHkqKgoYb9ovHh/v57dMXXSREylVocM6MfXrKFRCguLKDpz5kw1ji5ceHikm0wqw+D+vY1jR43EOGqnTdNGvMCe3btB80UFYahVmuPFRg0bgtHDh2LCmNEYNmiAUSaVgzRcCI5jFxcXl4qBgUFZbFg7tm5uHD5kEMaMHMHgRRnNG9TB0IEDiP5g8eGDB6F9iyZGh50iUG2GVCqtQHBshaUITiwWt/f3E+u2bNqMrh3aGnt26WSdQ6dOnSyOg6MDMe9apS+NXs2Wad4Ch6VJIEMo0m5iiTiDfJ3hkZmPbjB0wAUs60aWqnXrZkKgpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")
        if (soundOffDecode != null) {
            soundOffBitmap = Bitmap.createScaledBitmap(soundOffDecode, soundBitmapSize, soundBitmapSize, true)
        }
        soundIcon?.let { icon ->
            icon.visibility = View.VISIBLE
            icon.setOnClickListener(RewardAdClickListener(this, 0))
        }
        // The end card is loaded now but stays hidden until onCompletion. Its intrinsic size is
        // kept so the kind-2 timer can fit it to the screen; a missing or undecodable file leaves
        // the sizes at 0, and fit then skips it.
        endCardView?.let { endCard ->
            try {
                if (sAdNetworkWorker != null) {
                    val prepared = sAdNetworkWorker!!.preparedAdList()
                    if (prepared != null && prepared.size > 1) {
                        val endCardPath = prepared[1].toString()
                        val endCardDrawable = Drawable.createFromPath(endCardPath)
                        endCardWidth = endCardDrawable?.intrinsicWidth ?: 0
                        endCardHeight = endCardDrawable?.intrinsicHeight ?: 0
                        endCard.setImageDrawable(endCardDrawable)
                    }
                }
            } catch (e: Exception) {
            }
            endCard.setOnClickListener(RewardAdClickListener(this, 3))
        }
        // The skip control is scaled to 48 by 20 dp and made visible when the video countdown
        // reaches zero.
        skipIcon?.let { icon ->
            val skipDecode = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdu2bftZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg==")
            if (skipDecode != null) {
                val skipWidth = GlossomAdsUtils.convertDpToPixel(this, 48).toInt()
                val skipHeight = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
                val skipBitmap = Bitmap.createScaledBitmap(skipDecode, skipWidth, skipHeight, true)
                icon.setImageBitmap(skipBitmap)
            }
            icon.setOnClickListener(RewardAdClickListener(this, 1))
        }
    }

    /**
     * Reached without closeAd when the activity is destroyed some other way; the worker still gets
     * the close and the playing flag is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adClosed) {
            return
        }
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is ignored while the ad is shown
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        // Every key except back keeps the default Activity handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Saves the remaining image-switch time and the video position. A player still preparing is
     * not playing, so no position is stored and onPrepared seeks to the previous value. Nothing
     * happens after playback has finished.
     */
    override fun onPause() {
        super.onPause()
        if (!playbackFinished) {
            cancelTasks(true)
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    player.pause()
                    playbackPosition = player.currentPosition
                }
            }
            sAdNetworkWorker?.sendApplicationStateEvent(false)
        }
    }

    /**
     * Reposts every timer from saved state and resumes or rebuilds the player. The countdown
     * restarts its current second, so each resume adds up to one second to the close time.
     */
    override fun onResume() {
        super.onResume()
        if (!playbackFinished) {
            cancelTasks(false)
            if (!playbackFinished) {
                countdownTask?.let { task ->
                    handler?.postDelayed(task, 1000L)
                }
            }
            // The next interval event is due one full interval after the last one. For example,
            // with a 10 s interval and a last event 30 s in, elapsed is 30,000 ≥ 10,000 and the
            // event fires at once; right after start, elapsed is 0 and the delay is 10,000 ms.
            if (playedEventInterval > 0 && lastMillis > 0L) {
                playedIntervalTask?.let { task ->
                    val elapsed = lastMillis - playStartMillis
                    val delayMs = if (elapsed >= playedEventInterval * 1000L) 0L else playedEventInterval * 1000L - elapsed
                    handler?.postDelayed(task, delayMs)
                }
            }
            // Reposts only while a later image remains; cycleIndex past the end means the last
            // image is already showing.
            if (adList.size > 1 && adList.size > cycleIndex) {
                cycleTask?.let { task ->
                    if (cycleDelay < 0L) {
                        cycleDelay = 0L
                    }
                    // Adds half a second after each resume, so an overdue switch (clamped to 0)
                    // happens 500 ms after returning.
                    cycleDelay += 500L
                    cycleDeadline = System.currentTimeMillis() + cycleDelay
                    handler?.postDelayed(task, cycleDelay)
                }
            }
            // A paused player resumes from where it stopped; one still preparing starts in
            // onPrepared. If there is no player (first resume or a recreated surface),
            // startPlayback runs and waits for the surface if needed.
            if (mediaPlayer != null) {
                mediaPlayer?.let { player ->
                    if (playerPrepared && !player.isPlaying) {
                        updateLayout(orientation)
                        player.start()
                    }
                }
            } else {
                startPlayback()
            }
            sAdNetworkWorker?.sendApplicationStateEvent(true)
        }
    }

    /**
     * The seek is issued even at position 0, so onSeekComplete, and with it the start report,
     * follows every preparation, including those after a surface rebuild. The layout is refreshed
     * before start so the video-size fit runs for this player.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        playerPrepared = true
        mediaPlayer?.seekTo(playbackPosition)
        mediaPlayer?.let { player ->
            if (!player.isPlaying) {
                updateLayout(orientation)
                player.start()
            }
        }
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        sAdNetworkWorker?.startPlaying()
    }

    /**
     * Switches to the end-card screen: the timers stop, the controls swap and the player is
     * released with the texture hidden. playbackFinished then keeps onPause and onResume from
     * restarting anything.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        cancelTasks(false)
        playbackFinished = true
        soundIcon?.visibility = View.GONE
        countdownLayout?.visibility = View.GONE
        closeButtonLayout?.visibility = View.VISIBLE
        endCardView?.visibility = View.VISIBLE
        skipIcon?.visibility = View.GONE
        releasePlayer(true)
        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        sAdNetworkWorker?.finishPlaying()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion; the ad closes instead of showing the end card.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying(what, extra.toString())
        closeAd()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the orientation-dependent margins and schedules a resize of the video and end
        // card.
        updateLayout(newConfig.orientation)
    }

    /**
     * The screen's timers: 0 shows the next image, 1 counts down the close time, 2 fits the
     * video and the end card to the screen, 3 sends the played-interval event.
     */
    class RewardTimerTask(private val ad: AdfurikunRewardAd, private val kind: Int) : Runnable {
        override fun run() {
            when (kind) {
                0 -> ad.run {
                    // The index is incremented before use. With 3 images, the first run shows
                    // index 1 and reposts because 1 < 2; the second run shows index 2 and does not
                    // repost.
                    cycleIndex++
                    if (cycleIndex < adList.size) {
                        prepareContent(adList[cycleIndex])
                        // Resets the saved delay and deadline so that a pause during this image
                        // keeps the correct remaining time.
                        cycleDelay = cycleInterval
                        cycleDeadline = System.currentTimeMillis() + cycleInterval
                        // The last image stays until the ad is closed.
                        if (cycleIndex < adList.size - 1) {
                            handler?.postDelayed(this@RewardTimerTask, cycleInterval)
                        }
                    }
                }
                // With closeSec 5, ticks one to four show 4, 3, 2 and 1, and the fifth tick
                // reaches 0 and stops reposting.
                1 -> ad.run {
                    closeSec--
                    if (closeSec > 0) {
                        countdownText?.text = closeSec.toString()
                        handler?.postDelayed(this@RewardTimerTask, 1000L)
                        return
                    }
                    countdownLayout?.visibility = View.GONE
                    if (imageContent) {
                        // Images are finished once their time is up; the reward is reported on close.
                        cancelTasks(false)
                        // Marking playback finished here stops onResume from reposting any timer.
                        playbackFinished = true
                        closeButtonLayout?.visibility = View.VISIBLE
                        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
                    } else {
                        skipIcon?.visibility = View.VISIBLE
                    }
                }
                2 -> ad.run {
                    val screen = Util.getDisplaySize(this)
                    // Video dimensions are refreshed while a player exists and otherwise keep
                    // their last values, so a resize after the player is released still uses the
                    // last known size.
                    mediaPlayer?.let {
                        videoWidth = it.videoWidth
                        videoHeight = it.videoHeight
                    }
                    fit(textureView, screen.x, screen.y, videoWidth, videoHeight)
                    fit(endCardView, screen.x, screen.y, endCardWidth, endCardHeight)
                }
                else -> ad.run {
                    lastMillis = System.currentTimeMillis()
                    // Reports whole seconds since the start; for example, a start at 1,000 and now
                    // 31,500 gives 30.
                    sAdNetworkWorker?.sendPlayedIntervalEvent(((lastMillis - playStartMillis) / 1000).toInt())
                    // Every later event is scheduled a full interval after the one just sent.
                    playedIntervalTask?.let { handler?.postDelayed(it, playedEventInterval * 1000L) }
                }
            }
        }

        /**
         * Does nothing when the view is missing or any dimension is 0, which covers a video not
         * yet prepared and an end card that failed to load. Otherwise the view gets the size
         * computed from the screen and content dimensions, centered in its parent.
         */
        private fun fit(view: View?, screenWidth: Int, screenHeight: Int, width: Int, height: Int) {
            if (view == null || screenWidth <= 0 || screenHeight <= 0 || width <= 0 || height <= 0) return
            val size = Util.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, width, height)
            view.layoutParams = RelativeLayout.LayoutParams(size.x, size.y).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
        }
    }
}
