package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Environment
import android.os.Looper
import android.view.TextureView
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import stubs.server.AdServer

fun Activity.view(id: Int): View = findViewById<View>(id)!!

/**
 * Runs the main looper, its clock moving on stepMs a turn and sleepMs of real time between turns,
 * until the condition holds; fails after timeoutMs of real time, naming state.
 */
internal fun runMainLooperUntil(stepMs: Long = 0L, sleepMs: Long = 10L, timeoutMs: Long = 15_000L, state: Any? = null, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out" + (state?.let { ": $it" } ?: ""), System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(sleepMs)
    }
}

/**
 * For the ad screen tests: the server stand-in with the test content, the SDK started from a host
 * activity and the host's video listener calls recorded in events.
 */
internal class ScreenAds(config: String) {
    val server: AdServer = AdServer.start(config, File("example/content"))
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = ArrayList<String>()

    init {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        AdfurikunSdk.init(host)
        ApiAccessUtil.baseUrl = server.baseUrl
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.JAPAN
        AdfurikunSdk.primaryListener = object : AdfurikunListener {
            override fun onPrepareSuccess(appId: String) { events += "prepared $appId" }
            override fun onPrepareFailure(appId: String, error: AdfurikunMovieError) { events += "prepareFailure $appId" }
            override fun onStartPlaying(data: MovieData) { events += "start" }
            override fun onFinishedPlaying(data: MovieData) { events += "finish" }
            override fun onAdClose(data: MovieData) { events += "close" }
            override fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError) { events += "failed" }
        }
    }

    fun waitFor(condition: () -> Boolean) = runMainLooperUntil(condition = condition)

    /** Loads the frame until the host hears whether an ad is ready. */
    fun load(appId: String): MovieMediator = MovieMediator(appId).also { mediator ->
        mediator.load()
        waitFor { events.any { it.startsWith("prepare") && it.endsWith(" $appId") } }
    }

    /** Plays the loaded frame and opens the screen it starts. */
    fun <T : Activity> open(mediator: MovieMediator, screen: Class<T>): T {
        assertTrue(mediator.play())
        return Robolectric.buildActivity(screen, shadowOf(host).nextStartedActivity).setup().get()
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Robolectric draws nothing, so the texture is handed to the view as the first draw would.
    fun showTexture(view: TextureView) {
        view.setSurfaceTexture(SurfaceTexture(false))
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 160, 90)
    }

    fun stop() {
        server.stop()
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.DEVICE
    }
}
