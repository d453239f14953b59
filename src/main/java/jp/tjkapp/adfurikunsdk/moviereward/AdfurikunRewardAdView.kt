package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.widget.ImageView
import java.io.InputStream

/**
 * The reward ad's image view. Before API 28 it plays a GIF itself: a thread runs
 * RewardAdViewGifTask, which draws each frame of mGifDecoder through mDrawTask.
 */
internal class AdfurikunRewardAdView(context: Context) : ImageView(context) {
    @JvmField var mCanvasBitmap: Bitmap? = null
    @JvmField var mGifDecoder: GifDecoder? = null
    @JvmField var mDrawTask: RewardAdViewGifTask? = null
    @JvmField @Volatile var isShowGifFlag = false

    fun playGifImage(stream: InputStream) {
        val decoder = GifDecoder(stream)
        if (decoder.mFrameCount == 0) return
        mGifDecoder = decoder
        mDrawTask = RewardAdViewGifTask(this, 0)
        isShowGifFlag = true
        Thread(RewardAdViewGifTask(this, 1)).start()
    }

    /**
     * Stops the GIF thread after its current pass and drops the frames.
     */
    fun destroy() {
        isShowGifFlag = false
        mDrawTask = null
        mGifDecoder = null
        mCanvasBitmap = null
        setImageDrawable(null)
    }

    /**
     * Frames of a GIF taken from android.graphics.Movie every FRAME_MS; the GIF repeats until the
     * view is destroyed (loop count 0).
     */
    class GifDecoder(stream: InputStream) {
        private val movie: Movie? = try {
            Movie.decodeStream(stream)
        } catch (e: Exception) {
            null
        } finally {
            stream.close()
        }
        val mFrameCount = movie?.takeIf { it.width() > 0 && it.height() > 0 }?.let { maxOf(1, it.duration() / FRAME_MS) } ?: 0
        val mLoopCount = 0

        fun getFrame(index: Int): Bitmap? {
            val source = movie ?: return null
            val bitmap = Bitmap.createBitmap(source.width(), source.height(), Bitmap.Config.ARGB_8888)
            source.setTime(index * FRAME_MS)
            source.draw(Canvas(bitmap), 0f, 0f)
            return bitmap
        }

        fun getDelay(index: Int): Int = FRAME_MS

        companion object {
            const val FRAME_MS = 100
        }
    }
}
