/*
 * Connects the Mintegral splash SDK to the app-open ad flow. initWorker checks four extras, marks
 * the network INITIALIZING, starts the SDK and, if a configuration map is returned, builds the
 * MBSplashHandler with a load listener and an optional logo. preload, isPrepared and play all act
 * on that handler, so they have no effect until initWorker has created it. play hands this worker
 * to AdfurikunAppOpenAdActivity through a static field and starts that activity. onAdClose is then
 * called to report the finish and the close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_Mintegral(override val adNetworkKey: String): AppOpenAdWorker() {
    override val adNetworkName: String
        get() = "Mintegral"

    /**
     * Set only inside initWorker when getMBConfigurationMap is non-null; while null, preload does
     * nothing and isPrepared returns false.
     */
    internal var mbSplashHandler: MBSplashHandler? = null
    /**
     * Kept so that a repeated initWorker reuses one listener object instead of building another.
     */
    private var splashLoadListener: MBSplashLoadListener? = null

    /**
     * The handler's onDestroy runs before the reference is dropped, and afterwards the worker
     * cannot load again until initWorker recreates the handler.
     */
    override fun destroy() {
        super.destroy()
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")

        AdfurikunSdk.appContext?.let { context ->
            val appKey = extras?.getString("app_key") ?: ""
            val appId = extras?.getString("app_id") ?: ""
            if (appKey.isBlank() || appId.isBlank()) {
                val message = "${logPrefix()}: init is failed. app_key is empty or app_id is empty"
                LogUtil.d("adfurikun", message)

                AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
                return
            }

            val placementId = extras?.getString("placement_id") ?: ""
            val unitId = extras?.getString("unit_id") ?: ""
            if (placementId.isBlank() || unitId.isBlank()) {
                val message = "${logPrefix()}: init is failed. placement_id is empty or unit_id is empty"
                LogUtil.d("adfurikun", message)

                AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
                return
            }

            // Both init callbacks reset the state to NOTHING whether init succeeded or failed, so
            // this state marks only that init is in progress, not its outcome.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            // init
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            // When this returns null, the SDK is not initialised and no handler is built, but the
            // SDK version below is still set.
            val sdkMap = sdk.getMBConfigurationMap(appId, appKey)

            if (sdkMap != null) {
                // Network settings are applied to the SDK before init is called.
                AdNetworkSetting.setMintegral(context, sdk)
                sdk.init(sdkMap, context, object : SDKInitStatusListener {
                    override fun onInitFail(message: String) {
                        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitFail message: $message")
                    }

                    override fun onInitSuccess() {
                        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitSuccess")
                    }
                })

                // The handler is created straight after init is requested and does not wait for
                // the init callback.
                mbSplashHandler = MBSplashHandler(placementId, unitId).also { handler ->
                    handler.setOrientation(1)

                    // Load results go to notifyLoadSuccess and notifyLoadError, which drive the
                    // base worker's loading state.
                    if (splashLoadListener == null) {
                        splashLoadListener = object : MBSplashLoadListener {
                            override fun onLoadSuccessed(mbridgeIds: MBridgeIds, reqType: Int) {
                                LogUtil.d("adfurikun", "${logPrefix()}: MBSplashLoadListener.onLoadSuccessed")
                                notifyLoadSuccess()
                            }

                            override fun onLoadFailed(
                                mbridgeIds: MBridgeIds,
                                message: String,
                                code: Int
                            ) {
                                LogUtil.d("adfurikun", "${logPrefix()}: MBSplashLoadListener.onLoadFailed code: $code, message: $message")
                                notifyLoadError(code, message)
                            }

                            // Zoom-out support is only logged and does not affect loading or play.
                            override fun isSupportZoomOut(mbridgeIds: MBridgeIds, support: Boolean) {
                                LogUtil.d("adfurikun", "${logPrefix()}: MBSplashLoadListener.isSupportZoomOut")
                            }
                        }
                    }
                    handler.setSplashLoadListener(splashLoadListener)

                    // Any exception while building the logo is swallowed, so a bad resource id
                    // only leaves the splash without a logo.
                    try {
                        // MBSplashHandler.setLogoView needs an explicit size; fall back to 48dp
                        // when the drawable has no usable intrinsic size.
                        mAppLogoIcon?.toInt()?.let { resId ->
                            val drawable = ContextCompat.getDrawable(context, resId)
                            // Drawable reports -1 when it has no intrinsic size, for example a
                            // plain colour drawable, so that case falls into the square 48dp
                            // fallback below.
                            var logoWidth = drawable?.intrinsicWidth ?: 0
                            var logoHeight = drawable?.intrinsicHeight ?: 0
                            if (logoWidth <= 0 || logoHeight <= 0) {
                                logoHeight = Util.convertDpToPx(context, 48)
                                logoWidth = logoHeight
                            }
                            val imageView = ImageView(context)
                            imageView.setImageResource(resId)
                            handler.setLogoView(imageView, logoWidth, logoHeight)
                        }
                    } catch (t: Exception) { }
                }
            }

            // A fixed string rather than a value read from the SDK.
            mSdkVersion = "MAL_16.9.71"
            LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean =
            AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)

    /**
     * Readiness comes only from the handler; a null handler counts as not ready.
     */
    override fun isPrepared(): Boolean =
        ((mbSplashHandler?.isReady() ?: false)).also { prepared ->
            LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        }

    override fun isProvideTestMode(): Boolean = false

    override fun preload() {
        // Skip if a previous preload is still in progress.
        if (mIsLoading) {
            LogUtil.d("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }

        // The base preload runs only when a handler exists, so without one the call leaves the
        // worker untouched.
        mbSplashHandler?.let {
            super.preload()
            it.preLoad()
        }
    }

    /**
     * No readiness check is made here; mIsFailedPlaying is cleared so that a failure from an
     * earlier show does not suppress the finish notice in onAdClose.
     */
    override fun play() {
        super.play()
        AdfurikunSdk.currentActivity?.let { activity ->
            mIsFailedPlaying = false
            mIsPlaying = true
            // Must be assigned before startActivity so the launched activity can find this worker.
            AdfurikunAppOpenAdActivity.sAdWorker = this@AppOpenAdWorker_Mintegral
            activity.startActivity(Intent(activity, AdfurikunAppOpenAdActivity::class.java))
        }
    }

    /**
     * Reports finish only if no play failure was flagged during this show, and reports close in
     * every case.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            notifyFinishPlaying()
        }
        notifyAdClose()
    }
}
