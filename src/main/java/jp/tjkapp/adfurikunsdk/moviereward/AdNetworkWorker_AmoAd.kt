/*
 * Adapts the AmoAd interstitial video SDK to the AdNetworkWorker lifecycle. initWorker reads "sid"
 * and an optional "tag" from extras, and createAd gets the SDK's shared video instance and
 * attaches a listener that turns SDK callbacks into notify calls. preload posts loadVideo to the
 * main thread, which loads only when nothing is cached. play shows the video and sets mIsPlaying,
 * which isPrepared and onFailed read; onDismissed and onFailed clear it through resetPlayState.
 * destroy drops the instance, so loadVideo does nothing until createAd runs again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

class AdNetworkWorker_AmoAd internal constructor(override val adNetworkKey: String) : AdNetworkWorker() {

    override val adNetworkName: String get() {
        return "AmoAd"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    private var video: AMoAdInterstitialVideo? = null
    private var sid: String? = null

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")
        // With no application context, initWorker returns without saving any state and without
        // calling notifyInitFailed.
        val context = AdfurikunSdk.getAppContext() ?: return

        // パラメータチェック
        val tag = extras?.getString("tag").let { str ->
            if (str == "null") {
                // The literal text "null" counts as no tag. A missing key or missing extras also
                // gives null, because .let rather than ?.let passes null through to the else
                // branch.
                null
            } else {
                str
            }
        }
        sid = extras?.getString("sid")
        // A missing or blank sid skips SDK setup entirely and reports the failure through
        // notifyInitFailed instead.
        if (!sid.isNullOrBlank()) {
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            // SDK初期化
            AdNetworkSetting.setAmoAd(mIsTestMode)
            createAd(context,sid,tag)
            // The SDK version is a fixed string here, not read from the AmoAd SDK.
            mSdkVersion = "5.2.30"
            LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            // The state goes back to NOTHING right after createAd returns, once the instance and
            // listener are set up.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
        } else {
            val message = "${logPrefix()}: init is failed. sid is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
        }
    }

    override fun isPrepared(): Boolean {
        // A loaded video still reports false while mIsPlaying is true, so the ad being shown is
        // not offered again. For example, loaded plus playing gives false, and loaded plus not
        // playing gives true.
        val isPrepared = video?.isLoaded == true && mIsPlaying == false
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }
        // Loading is posted to the main thread. If there is no handler, nothing is posted and no
        // load happens.
        AdfurikunSdk.getMainThreadHandler()?.post { loadVideo(this) }
    }

    override fun play() {
        super.play()
        // super.play() has already run when a missing context returns early, so the video is not
        // shown and mIsPlaying keeps its old value.
        val context = AdfurikunSdk.getAppContext() ?: return
        mIsPlaying = true
        video?.show(context)
    }

    override fun destroy() {
        super.destroy()
        val context = AdfurikunSdk.getAppContext() ?: return
        video?.dismiss(context) // 広告が表示されていない場合にも呼ぶ

        // With video null, isPrepared reports false and loadVideo skips loading.
        video = null
    }

    // MARK: - 広告読み込み＆終了
    private fun createAd(context: Context, sid: String?, tag: String?) {
        video = AMoAdInterstitialVideo.sharedInstance(context,sid,tag)
        // Closing partway through is allowed only when no reward is required.
        video?.let { v ->
            v.setCancellable(!isRewardRequired) // 途中Close可否

            // EventListener
            val listener = object : AMoAdInterstitialVideo.Listener{
                override fun onStart(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onStart")
                }

                override fun onClick(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onClick")
                }

                override fun onComplete(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onComplete")
                    // The flag stops repeated onComplete calls from notifying finish more than
                    // once while it stays set.
                    if (!finishNotified) {
                        notifyFinishPlaying()
                        finishNotified = true
                    }
                }

                override fun onDismissed(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onDismissed")
                    // Close is reported before resetPlayState clears the play state.
                    notifyAdClose()

                    resetPlayState()
                }

                override fun onFailed(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onFailed")
                    // Failures that arrive while not playing are ignored here. Load failures are
                    // reported through onLoad instead.
                    if (mIsPlaying == true) {
                        notifyFailedPlaying()

                        resetPlayState()
                    }
                }

                override fun onLoad(video: AMoAdInterstitialVideo, result: AdResult) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
                    when (result) {
                        AdResult.Success -> {
                            notifyPrepareSuccess()
                        }
                        // Both Failure and Empty count as a load failure. The message carries the
                        // result name, for example "onLoad : Empty", and is sent with code 0 and
                        // no error code object.
                        AdResult.Failure, AdResult.Empty -> {
                            val message = "onLoad : ${result.name}"
                            sendLoadFail(adNetworkKey,0, message, true)
                            notifyLoadFail(
                                AdNetworkError(
                                    adNetworkKey,
                                    null,
                                    message
                                )
                            )
                        }
                    }
                }

                override fun onShown(video: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onShown")
                    // Play start is reported when the ad is shown, not at onStart.
                    notifyPlayStart()
                }
            }
            v.setListener(listener)
        }
    }

    /**
     * Takes the worker explicitly because it runs from the posted lambda, and it reads the video
     * through that worker.
     */
    internal fun loadVideo(ad: AdNetworkWorker_AmoAd) {
        val context = AdfurikunSdk.getAppContext() ?: return
        // 次の広告をロード
        ad.video?.let { video ->
            if (!video.isLoaded()) {
                // キャッシュなければDL
                super.preload()
                // When the video is already loaded, neither super.preload() nor load runs, so no
                // new onLoad arrives and prepare success is not sent again.
                video.load(context)
            }
        }
    }
}
