/*
 * Wraps the AMoAd native video SDK as one ad network worker. initWorker reads the "sid" extra,
 * prepares the shared view manager and builds the main video view with its playback listener.
 * preload then posts a task to the main thread, and renderAd binds the view and listeners to the
 * manager and requests an ad. The worker counts as prepared only once the view exists and a main
 * image has arrived successfully, which also sends the load success notice. Playback start and
 * finish are each reported once, guarded by mIsPlaying and finishNotified.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

/**
 * A class that manages the status of AMoAd.
 */
internal class NativeAdWorker_AmoAd(override val adNetworkKey: String) : NativeAdWorker() {
    override val adNetworkName: String
            get() = "AmoAd"

    private var nativeListener: AMoAdNativeListener? = null
    private var mainVideoListener: AMoAdNativeMainVideoView.Listener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    private var serviceId: String? = null
    private var viewManager: AMoAdNativeViewManager? = null

    // Set once the main image has been received successfully
    private var _ready: Boolean = false
    /**
     * Stops repeated onComplete callbacks from reporting the finish again; nothing in this class
     * sets it back to false.
     */
    private var finishNotified = false

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    /**
     * Right after initWorker this returns false, because the view exists but _ready only turns
     * true in onImageReceived.
     */
    override fun isPrepared(): Boolean {
        val prepared: Boolean = mainVideoView != null && _ready

        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: AfiO init")
        // Without an application context the worker stops here without sending any failure notice,
        // unlike the blank sid case below.
        val context: Context = AdfurikunSdk.getAppContext() ?: return

        // The sid is the key for every manager call in this class, so a null or blank value ends
        // init before any state is saved.
        serviceId = extras?.getString("sid")

        if (serviceId.isNullOrBlank()) {
            val message = "${logPrefix()}: init is failed. sid is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)

            return
        }

        try {
            // The state is saved as INITIALIZING before the SDK calls and set to NOTHING only
            // after all of them succeed; if one throws, the catch reports the failure and leaves
            // the state as it was.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            AdNetworkSetting.setAmoAd(mIsTestMode)
            viewManager = AMoAdNativeViewManager.getInstance(context).also { instance ->
                instance.prepareAd(serviceId, true, true)
            }
            mainVideoView = AMoAdNativeMainVideoView(context).also { view ->
                view.tag = "AMoAdNativeViewMainVideo"

                // The listener is built once and reused, so calling initWorker again keeps the
                // same callbacks.
                if (mainVideoListener == null) {
                    mainVideoListener = object : AMoAdNativeMainVideoView.Listener {

                        override fun onComplete(ad: AMoAdNativeMainVideoView?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")

                            // notifyMovieFinish is sent at most once while finishNotified stays true.
                            if (finishNotified == false) {
                                notifyMovieFinish(true)
                                finishNotified = true
                            }
                        }

                        override fun onFailed(ad: AMoAdNativeMainVideoView?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onFailed")
                            // A playback failure is reported through the load failure path, with
                            // the network key and no message.
                            notifyLoadFail(AdNetworkError(adNetworkKey))
                        }

                        override fun onStart(ad: AMoAdNativeMainVideoView?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onStart")

                            // mIsPlaying makes onStart report a single movie start even if the
                            // view fires it more than once.
                            if (!mIsPlaying) {
                                notifyMovieStart()
                                mIsPlaying = true
                            }
                        }
                    }
                }

                view.setListener(mainVideoListener)
            }

            // AmoAdSDK version
            mSdkVersion = "5.2.30"
            LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)

        } catch (exception: Exception) {
            val message = "${logPrefix()}: init is failed. sid is invalid"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)

        }
    }

    override fun isProvideTestMode(): Boolean = false

    override fun isCheckParams(param: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(param, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    /**
     * Does not render directly: it hands the manager to a task on the main thread, and does
     * nothing if init left no sid, no manager or no handler.
     */
    override fun preload() {
        if (serviceId.isNullOrBlank()) {
            return
        }

        val am: AMoAdNativeViewManager = viewManager ?: return
        val handler = AdfurikunSdk.getMainThreadHandler() ?: return

        handler.post(MovieRewardTaskRunnable(0, this, am))
    }

    /**
     * Private, so it is reached through prepareNativeView; the listeners are created on the first
     * call only and reused afterwards.
     */
    private fun renderAd(am: AMoAdNativeViewManager) {
        super.preload()

        val sId = serviceId
        val v: View? = mainVideoView

        if (failureListener == null) {
            failureListener = AmoadNativeFailureListener()
        }

        val fl: AMoAdNativeFailureListener? = failureListener

        if (nativeListener == null) {
            nativeListener = object : AMoAdNativeListener {

                override fun onReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onReceived : ${result.name}")

                    // A non-Success result reports a load failure here, but success is only
                    // reported later, from onImageReceived.
                    if (result != AMoAdNativeListener.Result.Success) {
                        sendLoadFail(adNetworkKey, errorMessage = result.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                    }
                }

                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onImageReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onImageReceived : ${result.name}")

                    // Once _ready is true, later image callbacks are ignored. While it is false,
                    // each failure is reported, so a Failure followed by a Success gives one fail
                    // notice, then one success notice, and sets _ready to true.
                    if (!_ready) {
                        _ready = when (result) {
                            AMoAdNativeListener.Result.Success -> {
                                notifyLoadSuccess(AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, adNetworkKey, sid).apply { mediaTypeStatus = "Movie" })
                                true
                            }

                            else -> {
                                sendLoadFail(adNetworkKey, errorMessage = result.name)
                                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                                false
                            }
                        }
                    }
                }

                override fun onIconReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onIconReceived")
                }
            }
        }

        val nl: AMoAdNativeListener? = nativeListener
        val tag = "AMoAdNativeViewMainVideo"

        // renderAd binds the view and listeners under this tag, and updateAd then requests the ad
        // for the same sid and tag; the tag matches the one set on the view in initWorker.
        am.renderAd(sId, tag, v, fl, nl, null, null)
        am.updateAd(serviceId, tag)
    }

    /**
     * Sizes the view only after it is ready, whereas changeAdSize applies the new size whenever
     * the view exists.
     */
    override fun setup(width: Int, height: Int) {
        if (_ready) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        val v: View = mainVideoView ?: return
        v.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    /**
     * The parent teardown runs first; the view's listener is then cleared, so later playback
     * callbacks no longer reach this worker.
     */
    override fun destroy() {
        super.destroy()
        viewManager = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    companion object {
        /**
         * Gives outside callers access to the private renderAd for a given worker and manager.
         */
        fun prepareNativeView(worker: NativeAdWorker_AmoAd, am: AMoAdNativeViewManager) = worker.renderAd(am)
    }
}
