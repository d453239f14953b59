/*
 * Shows a Mintegral splash ad full screen for the worker that play handed over in sAdWorker, and
 * reports to that worker. onCreate takes the worker, puts an empty layout on screen, sets a show
 * listener on the worker's splash handler and only then shows the splash into that layout.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

/**
 * Full-screen screen that shows the Mintegral splash of [sAdWorker] and reports its start, its
 * show failure and its close to that worker.
 */
class AdfurikunAppOpenAdActivity : Activity() {

    companion object {
        /**
         * Set by AppOpenAdWorker_Mintegral.play before it starts this activity; taken in onCreate.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val worker = sAdWorker
        // Clearing the handoff means a later launch without a new play finds no worker and closes.
        sAdWorker = null
        val handler = worker?.mbSplashHandler
        // Without a worker or splash handler the activity closes at once, and no play result is
        // reported.
        if (handler == null) {
            finish()
            return
        }
        val layout = FrameLayout(this)
        setContentView(layout)
        handler.setSplashShowListener(object : MBSplashShowListener {
            override fun onShowSuccessed(mbridgeIds: MBridgeIds) {
                LogUtil.d("adfurikun", "${worker.logPrefix()}: MBSplashShowListener.onShowSuccessed")
                worker.notifyPlaySuccess()
            }

            override fun onShowFailed(mbridgeIds: MBridgeIds, msg: String) {
                LogUtil.d("adfurikun", "${worker.logPrefix()}: MBSplashShowListener.onShowFailed message: $msg")
                // The failure goes to the worker with code 0 and the splash's message.
                worker.notifyPlayFail(0, msg)
                finish()
            }

            override fun onDismiss(mbridgeIds: MBridgeIds, type: Int) {
                LogUtil.d("adfurikun", "${worker.logPrefix()}: MBSplashShowListener.onDismiss")
                worker.onAdClose()
                finish()
            }
        })
        handler.show(layout)
    }
}
