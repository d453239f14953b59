package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Viewability check of one ad view: every checkInterval ms ViewableCallbackTask runs one step.
 * The view is viewable once at least viewablePercent of it has been on screen for longer than
 * viewableTime ms.
 */
class ViewableChecker(
    @JvmField val targetName: String,
    @JvmField val viewablePercent: Int,
    @JvmField val viewableTime: Long,
    @JvmField val checkInterval: Long
) {
    @JvmField var isRenderStarted = false
    @JvmField var isViewable = false
    @JvmField var isPaused = false
    @JvmField var viewableCount = 0L

    var onStartRenderCallback: (() -> Unit)? = null
    var onViewableCallback: (() -> Unit)? = null
    var onPauseCallback: (() -> Unit)? = null
    var onResumeCallback: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var checkTask: Runnable? = null

    fun startCheckViewable(view: View) {
        stopCheckViewable()
        val step = ViewableCallbackTask(2, this, view)
        checkTask = object : Runnable {
            override fun run() {
                step.run()
                // The step may have stopped the check.
                if (checkTask === this) handler.postDelayed(this, checkInterval)
            }
        }.also { handler.post(it) }
    }

    fun stopCheckViewable() {
        checkTask?.let { handler.removeCallbacks(it) }
        checkTask = null
    }

    /**
     * True when the view is shown and at least percent % of its area lies inside the window.
     */
    fun isScreenInView(view: View, percent: Int): Boolean {
        val rect = Rect()
        if (!view.isShown || view.width <= 0 || view.height <= 0 || !view.getGlobalVisibleRect(rect)) {
            return false
        }
        return rect.width().toLong() * rect.height() * 100 >= view.width.toLong() * view.height * percent
    }
}
