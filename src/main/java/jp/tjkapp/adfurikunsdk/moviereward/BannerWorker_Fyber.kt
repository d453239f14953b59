/*
 * Adapts the Fyber Marketplace (Inneractive) SDK to the BannerWorker contract for banner and
 * rectangle slots. initWorker validates app_id and placement_id from extras, initializes the SDK
 * and creates one ad spot that carries an ad-view unit controller. preload then requests an ad on
 * that spot. A successful request reports load success and, when an activity is current, binds the
 * controller into a FrameLayout that getNativeAdView exposes and play requires. The spot, the
 * reused request listener and the view are shared state, and destroy releases them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpot.RequestListener
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

class BannerWorker_Fyber : BannerWorker {
    override val adNetworkKey: String

    /**
     * Holder the ad is bound into after a successful request. It stays null when no activity was
     * current at that moment, and then play reports a failure.
     */
    private var nativeAdView: FrameLayout? = null

    /**
     * Created on the first preload and reused by later ones. destroy clears it, so the next
     * preload builds a fresh one.
     */
    private var requestListener: RequestListener? = null

    /**
     * Set only by a successful initWorker. While it is null, preload does nothing and isPrepared
     * reports false.
     */
    private var spot: InneractiveAdSpot? = null

    /**
     * Copied from extras in initWorker and used for every InneractiveAdRequest built in preload.
     */
    private var placementId = ""

    constructor(adNetworkKey : String) {
        this.adNetworkKey = adNetworkKey
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: fyber init")
        // With no application context the method returns without reporting success or failure, and
        // spot stays null.
        val context : Context? = AdfurikunSdk.appContext

        if (context != null) {
            val appId = extras?.getString("app_id")
            val placementId = extras?.getString("placement_id")

            // Blank counts as missing, so an id made of spaces fails init the same way as an
            // absent key.
            if (appId == null || appId.isBlank() || placementId == null || placementId.isBlank()) {
                val errorMessage: String =
                    "${logPrefix()}: init is failed. app_id or placement_id is empty"
                LogUtil.d("adfurikun", errorMessage)
                notifyInitFailed(errorMessage)
                return
            }

            // State is set to INITIALIZING before the SDK calls and back to NOTHING after them.
            // The result of initialization goes to FyberMarketplaceInitListener and is not waited
            // for here.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)

            this.placementId = placementId
            AdNetworkSetting.setFyber()
            InneractiveAdManager.initialize(context, appId, FyberMarketplaceInitListener());

            // The spot gets an ad-view unit controller so that, after a successful request, its
            // selected controller can be cast to InneractiveAdViewUnitController and bound to a
            // view.
            spot = InneractiveAdSpotManager.get().createSpot();
            val controller = InneractiveAdViewUnitController();
            spot?.addUnitController(controller);

            mSdkVersion = InneractiveAdManager.getVersion()
            LogUtil.d("adfurikun", logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)

            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        return nativeAdView
    }

    override fun isPrepared(): Boolean {
        var isPrepared = false
        if (spot != null) {
            // Readiness comes from the spot itself, not from a local flag.
            isPrepared = spot!!.isReady
        }

        LogUtil.d("adfurikun", logPrefix() + ": try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun preload() {
        // Guards against preload being called before a successful initWorker.
        if (spot == null) {
            return
        }
        super.preload()

        val request = InneractiveAdRequest(placementId)
        if (requestListener == null) {
            requestListener = object : RequestListener {
                override fun onInneractiveFailedAdRequest(
                    adSpot: InneractiveAdSpot?,
                    errorCode: InneractiveErrorCode?
                ) {
                    LogUtil.d("adfurikun", "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(
                        AdNetworkError(
                            adNetworkKey,
                            errorMessage = errorCode?.name
                        )
                    )
                }

                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")

                    // Rectangle and banner slots get different info types but share the same
                    // network key and requested spot id.
                    val nativeAdInfo: AdfurikunNativeAdInfo? = if (isBanner()) {
                        AdfurikunBannerAdInfo(
                            this@BannerWorker_Fyber,
                            adNetworkKey,
                            adSpot?.requestedSpotId
                        )
                    } else {
                        AdfurikunRectangleAdInfo(
                            this@BannerWorker_Fyber,
                            adNetworkKey,
                            adSpot?.requestedSpotId
                        )
                    }
                    nativeAdInfo?.mediaTypeStatus = "Image"
                    // Load success is reported before the view is bound below, so nativeAdView can
                    // still be null while listeners of this notification run.
                    notifyLoadSuccess(nativeAdInfo)

                    val activity: Activity? = AdfurikunSdk.currentActivity

                    // Without a current activity no view is created, and a later play reports a
                    // failure.
                    if (activity != null) {
                        (spot?.selectedUnitController as? InneractiveAdViewUnitController)?.let {
                            it.setEventsListener(createEventsListener())
                            nativeAdView = FrameLayout(activity)
                            it.bindView(nativeAdView)
                        }
                    }
                }

            }
        }

        // The listener is attached again before each request. The !! relies on the null check at
        // the top of preload.
        spot!!.setRequestListener(requestListener);
        spot!!.requestAd(request);
    }

    private fun createEventsListener(): InneractiveAdViewEventsListener {
        // Only onAdClicked forwards to the worker, through notifyClick. Every other event is only
        // logged.
        return object : InneractiveAdViewEventsListener {
            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                notifyClick()
            }

            override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdEnteredErrorState(
                adSpot: InneractiveAdSpot?,
                error: InneractiveUnitController.AdDisplayError?
            ) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
            }

            override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdResized(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
            }

        }
    }


    override fun play() {
        // Play needs the bound view. Without it a PLAYER_ITEM_PLAY_FAILURE is reported.
        if (nativeAdView == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            return
        }
        // The flag limits the viewable checker to one creation for as long as the flag stays set.
        if (!mIsViewableCheckStarted) {
            mIsViewableCheckStarted = true
            createViewableChecker()
        }
    }

    override fun destroy() {
        super.destroy()
        spot?.destroy()
        nativeAdView = null
        requestListener = null
    }

    override val adNetworkName: String
        get() = "Fyber"

    /**
     * Parameter validation is delegated to AdNetworkSetting with the FYBER network tag.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.FYBER)
    }
}
