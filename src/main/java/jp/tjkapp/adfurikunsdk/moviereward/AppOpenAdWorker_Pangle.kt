/*
 * Connects Pangle app-open ads to the ad worker flow. initWorker reads the app id and slot id,
 * marks the network INITIALIZING, and builds a PAGConfig with the icon, app id and texture view
 * setting. AdNetworkSetting then adjusts that config for test mode before PAGSdk.init runs.
 * preload requests an ad with a timeout and stores the result in loadedAd, which isPrepared
 * checks. play shows that ad once and then clears it. A static playingWorker records the worker
 * whose ad was shown, so checkMissingCloseCallback can send notifyAdClose when it is given
 * Pangle's ad activity name.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_Pangle(override val adNetworkKey: String): AppOpenAdWorker() {
    override val adNetworkName: String
        get() = "Pangle"

    companion object {
        /**
         * Compared against the activity name passed to checkMissingCloseCallback.
         */
        private const val PANGLE_ACTIVITY = "com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity"

        /**
         * Shared by all instances; set in onAdShowed and cleared on every
         * checkMissingCloseCallback call, so this path sends at most one close per show.
         */
        private var playingWorker: AppOpenAdWorker_Pangle? = null

        /**
         * JvmStatic lets Java code call this as a plain static method. Any other activity name
         * just clears playingWorker without notifying.
         */
        @JvmStatic
        fun checkMissingCloseCallback(activity: String) {
            if (PANGLE_ACTIVITY == activity) {
                playingWorker?.notifyAdClose()
            }
            playingWorker = null
        }
    }

    /**
     * Besides being used for loading, a blank slot id also makes isPrepared false.
     */
    private var adSlotId: String? = null

    private var loadListener: PAGAppOpenAdLoadListener? = null
    private var playListener: PAGAppOpenAdInteractionCallback? = null

    /**
     * Holds one ad at a time; it is set by onAdLoaded and cleared by play and destroy.
     */
    private var loadedAd: PAGAppOpenAd? = null

    override fun destroy() {
        super.destroy()

        loadListener = null
        playListener = null

        loadedAd = null
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")
        AdfurikunSdk.appContext?.let { context ->
            val appId = extras?.getString("appid")
            adSlotId = extras?.getString("ad_slot_id")

            // isNullOrBlank treats missing and blank extras the same.
            if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
                val message = "${logPrefix()}: init is failed. app_id or ad_slot_id is empty"
                LogUtil.e("adfurikun", message)

                AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
                return
            }

            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            val configBuilder = PAGConfig.Builder()
                    .apply {
                        mAppLogoIcon?.let {
                            // The stored icon string is converted with toInt into a resource id.
                            appIcon(it.toInt())
                        }
                        appId(appId)
                        useTextureView(true)
                    }

            AdNetworkSetting.setPangle(configBuilder, mIsTestMode)
            PAGSdk.init(context, configBuilder.build(), object : PAGSdk.PAGInitCallback {
                override fun success() {
                    FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${logPrefix()}: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${logPrefix()}: PAGInitCallback.fail code: $code, message: $message")
                }
            })

            // Read from the SDK, with an empty string when it returns null.
            mSdkVersion = PAGSdk.getSDKVersion() ?: ""
            LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean =
            AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.PANGLE)

    /**
     * Requires both a slot id and a loaded ad.
     */
    override fun isPrepared(): Boolean =
        (!adSlotId.isNullOrBlank() && loadedAd != null).also { prepared ->
            LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        }

    override fun isProvideTestMode(): Boolean = false

    override fun preload() {
        // Skip if a previous preload is still in progress.
        if (mIsLoading) {
            LogUtil.d("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }

        // This local shadows the field; a null slot id becomes empty, so the blank check skips the
        // load.
        val adSlotId = adSlotId ?: ""
        if (adSlotId.isNotBlank()) {
            // Built once and reused for later preloads.
            if (loadListener == null) {
                loadListener = object : PAGAppOpenAdLoadListener {
                    override fun onAdLoaded(ad: PAGAppOpenAd?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdLoadListener.onAdLoaded")
                        // A null ad is dropped without a success or error notice.
                        ad?.let {
                            loadedAd = it
                            notifyLoadSuccess()
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdLoadListener.onError code: $code, message: $message")
                        notifyLoadError(code, message)
                    }
                }
            }

            loadListener?.let {
                super.preload()
                val request = PAGAppOpenRequest()
                // adnwTimeout is multiplied by 1000, so a value of 5 becomes 5000.
                request.setTimeout(adnwTimeout * 1000)
                PAGAppOpenAd.loadAd(adSlotId, request, it)
            }
        }
    }

    override fun play() {
        super.play()
        // With no loaded ad or no current activity, nothing is shown, yet super.play has already
        // run and loadedAd is still cleared below.
        loadedAd?.let { ad ->
            AdfurikunSdk.currentActivity?.let { activity ->
                mIsPlaying = true
                // Created once and reused for later shows.
                if (playListener == null) {
                  playListener = object : PAGAppOpenAdInteractionCallback() {
                      override fun onAdShowed() {
                          LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowed")
                          notifyPlaySuccess()
                          // Recorded only after a successful show, which is what lets
                          // checkMissingCloseCallback find this worker.
                          playingWorker = this@AppOpenAdWorker_Pangle
                      }

                      override fun onAdShowFailed(model: PAGErrorModel) {
                          LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${model.errorCode}, errorMessage: ${model.errorMessage}")
                          notifyPlayFail(model.errorCode, model.errorMessage)
                      }

                      override fun onAdDismissed() {
                          LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdDismissed")
                          // Finish is reported before close, the same order that Mintegral's
                          // onAdClose uses.
                          notifyFinishPlaying()
                          notifyAdClose()
                      }

                      override fun onAdClicked() {
                          LogUtil.d("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdClicked")
                      }
                  }
                }

                ad.setAdInteractionListener(playListener)
                ad.show(activity)
            }
        }
        // Cleared whether or not show was called, so each loaded ad can be shown at most once and
        // a new preload is needed before the next play.
        loadedAd = null
    }
}
