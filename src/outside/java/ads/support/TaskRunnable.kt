/*
 * Runs one deferred call chosen by kind, casting target, arg1 and arg2 to the types that call
 * takes. Kind 0 calls m03.a, and kinds 1 to 18 forward to static helpers in AppLovin and Unity Ads
 * classes. Kinds 19 to 27 handle Adfurikun carousel playback and load or failure listener
 * callbacks, and kind 28 runs an upload task inside a trace section. Any other kind records an
 * HTTP redirect on a network request. The builder of each instance must pair kind with arguments
 * of matching types, because nothing is checked until run() casts them.
 */
package ads.support

import ads_mobile_sdk.m03

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Trace
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView

import callback.AdCallback

import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.impl.u0_2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinPostbackListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.ads.operation.load.LoadOperationState
import com.unity3d.services.core.properties.SdkProperties
import com.unity3d.services.core.webview.WebView

import dispatch.DispatchRunnable

import java.net.URI
import java.util.concurrent.Executor

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunCarousel
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunCarouselView
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieObject
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunObject
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.BannerMediator
import jp.tjkapp.adfurikunsdk.moviereward.Item
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.MovieData
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdMediator
import jp.tjkapp.adfurikunsdk.moviereward.RectangleMediator

import network.CallbackException
import network.NetworkRequest
import network.RedirectResponseInfo
import network.UploadSink
import network.UploadSinkBase
import network.UploadTask

import tracing.TraceHelper

/**
 * The three values are untyped and their meaning depends on kind. A wrong pairing surfaces only as
 * a cast or null failure when run() executes, on whichever thread runs it.
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            // These are non-null casts, so a null argument fails here. The HashMap<String, Any?>
            // cast is unchecked for element types, so bad entries fail only when they are read.
            0 -> (target as m03).a(arg1 as HashMap<String, Any?>, arg2 as Context)
            // Kinds 1 to 18 cast to nullable types, so null arguments reach the called helper
            // unchanged. In each case target is passed as the first argument of a static call.
            1 -> com.applovin.impl.a1_2.c(target as com.applovin.impl.a1_2?, arg1 as com.applovin.impl.sdk.ad.b_2?, arg2 as AdCallback?)
            2 -> com.applovin.impl.a1_2.a(target as com.applovin.impl.a1_2?, arg1 as List<*>?, arg2 as AdCallback?)
            3 -> com.applovin.impl.adview.a_2.m(target as com.applovin.impl.adview.a_2?, arg1 as String?, arg2 as String?)
            4 -> com.applovin.impl.d5_2.e(target as com.applovin.impl.d5_2?, arg1 as com.applovin.impl.r4_2?, arg2 as com.applovin.impl.q4.a_2?)
            5 -> com.applovin.impl.g4_2.a(target as com.applovin.impl.g4_2?, arg1 as Executor?, arg2 as com.applovin.impl.g4_2.b_2?)
            6 -> com.applovin.impl.l2_2.B(target as MaxAdReviewListener?, arg1 as String?, arg2 as MaxAd?)
            7 -> MaxAdViewImpl.m(target as MaxAdViewImpl?, arg1 as com.applovin.impl.mediation.ads.a_2.a_3?, arg2 as com.applovin.impl.mediation.d_2.b_2?)
            8 -> MaxFullscreenAdImpl.b_2.a(target as MaxFullscreenAdImpl.b_2?, arg1 as String?, arg2 as MaxError?)
            9 -> com.applovin.impl.s3_2.d(target as com.applovin.impl.s3_2?, arg1 as String?, arg2 as Runnable?)
            10 -> com.applovin.impl.s3_2.g(target as com.applovin.impl.s3_2?, arg1 as View?, arg2 as List<*>?)
            11 -> com.applovin.impl.sdk.network.b_2.e(target as com.applovin.impl.sdk.network.b_2?, arg1 as com.applovin.impl.sdk.network.d_2?, arg2 as AppLovinPostbackListener?)
            12 -> ImageViewUtils.g(target as com.applovin.impl.sdk.j_2?, arg1 as Bitmap?, arg2 as ImageView?)
            13 -> u0_2.b(target as u0_2?, arg1 as com.applovin.impl.q0_2?, arg2 as Activity?)
            14 -> com.applovin.impl.x7.f(target as com.applovin.impl.x7?, arg1 as com.applovin.impl.sdk.network.e_2?, arg2 as AppLovinPostbackListener?)
            15 -> com.applovin.impl.z1_2.b(target as com.applovin.impl.z1_2?, arg1 as com.applovin.impl.y1?, arg2 as List<*>?)
            16 -> LoadOperationState.b(target as LoadOperationState?, arg1 as UnityAds.UnityAdsLoadError?, arg2 as String?)
            17 -> SdkProperties.a(target as IUnityAdsInitializationListener?, arg1 as UnityAds.UnityAdsInitializationError?, arg2 as String?)
            18 -> WebView.a(target as WebView?, arg1 as String?, arg2 as ValueCallback<*>?)
            19 -> {
                // ctr.a indexes items, so an out-of-range value throws before play() or attach
                // runs.
                val items = target as ArrayList<Item>
                val ctr = arg1 as kotlin.jvm.internal.u_2
                val carouselView = arg2 as AdfurikunCarouselView
                val item = items[ctr.a]
                // Playback is started unless the item's network is the view's own or "6019"/"6060"
                if (item.adInfo?.adNetworkKey != carouselView.b &&
                    item.adInfo?.adNetworkKey != "6019" &&
                    item.adInfo?.adNetworkKey != "6060") {
                    item.ad?.play()
                }
                carouselView.b(item)
                LogUtil.d("adfurikun/${AdfurikunCarousel.CAR_TAG}", "Item[${ctr.a}]_loadfinish attach on View:${carouselView.e?.get(ctr.a)?.ready}")
            }
            // Listener d is read once. When it is null nothing happens, and arg1 and arg2 are not
            // even cast. Kind 21 does the same for AdfurikunObject.
            20 -> {
                (target as AdfurikunMovieObject).d?.let { listener ->
                    listener.onFailedPlaying(
                        AdfurikunMovieObject.a(arg1 as MovieData), arg2 as AdfurikunMovieError
                    )
                }
            }
            21 -> {
                (target as AdfurikunObject).d?.let { listener ->
                    listener.onFailedPlaying(
                        AdfurikunObject.a(arg1 as MovieData), arg2 as AdfurikunMovieError
                    )
                }
            }
            // Kinds 22 to 27 call a load listener with arg1 and the mediator's mAppId taken from
            // arg2. Error casts are non-null, while ad-info casts allow null.
            22 -> (target as AdfurikunBannerLoadListener).onBannerLoadError(
                arg1 as AdfurikunMovieError,
                (arg2 as BannerMediator).mAppId
            )
            23 -> (target as AdfurikunBannerLoadListener).onBannerLoadFinish(
                arg1 as AdfurikunBannerAdInfo?,
                (arg2 as BannerMediator).mAppId
            )
            24 -> (target as AdfurikunNativeAdLoadListener).onNativeAdLoadFinish(
                arg1 as AdfurikunNativeAdInfo?,
                (arg2 as NativeAdMediator).mAppId
            )
            25 -> (target as AdfurikunNativeAdLoadListener).onNativeAdLoadError(
                arg1 as AdfurikunMovieError,
                (arg2 as NativeAdMediator).mAppId
            )
            26 -> (target as AdfurikunRectangleLoadListener).onRectangleLoadFinish(
                arg1 as AdfurikunRectangleAdInfo?,
                (arg2 as RectangleMediator).mAppId
            )
            27 -> (target as AdfurikunRectangleLoadListener).onRectangleLoadError(
                arg1 as AdfurikunMovieError,
                (arg2 as RectangleMediator).mAppId
            )

            28 -> {
                // label is placed in the trace section name, so a null label shows as "null".
                val sink = target as UploadSinkBase?
                val label = arg1 as String?
                val task = arg2 as UploadTask?
                TraceHelper.beginSection("Cronet JavaUploadDataSinkBase#executeOnUploadExecutor $label running callback")
                try {
                    // Casting sink to UploadSink fails for a null sink or any other
                    // UploadSinkBase, and that failure takes the outer catch.
                    val request = (sink as UploadSink).request
                    try {
                        // A null task throws inside this try, so it is reported to the request
                        // like any other task failure.
                        task!!.run()
                    } catch (e: Throwable) {
                        // Task failures are not rethrown. They are wrapped in CallbackException
                        // and handed to the request, and run() then returns normally.
                        request.failWithException(CallbackException("Exception received from UploadDataProvider", e))
                    }
                } catch (e: Throwable) {
                    // Failures outside the task, including one thrown by failWithException, still
                    // call Trace.endSection. An error from that call is attached as suppressed, so
                    // the original exception is the one rethrown.
                    try {
                        Trace.endSection()
                    } catch (e1: Throwable) {
                        e.addSuppressed(e1)
                    }
                    throw e
                }
                Trace.endSection()
            }
            else -> {
                // Every kind not listed above, including negative values, lands here, so target
                // must be a NetworkRequest.
                val request = target as NetworkRequest
                // location is resolved against currentUrl by java.net.URI. A relative "c" under
                // path /a/b gives /a/c, "/x" replaces the whole path, and an absolute location
                // replaces everything. A null location or a malformed URL makes URI.create throw.
                val location = arg1 as String?
                val responseInfo = arg2 as RedirectResponseInfo?
                // Resolve the redirect target against the current URL
                val redirectUrl = URI.create(request.currentUrl).resolve(location).toString()
                // The resolved URL is stored as pending and appended to urlChain before
                // transitionState is called. The chain therefore lists redirects in order of
                // arrival and already holds this one when the DispatchRunnable of kind 23 is
                // handed over.
                request.pendingRedirectUrl = redirectUrl
                request.urlChain.add(redirectUrl)
                request.transitionState(2, 3, DispatchRunnable(23, request, responseInfo))
            }
        }

    }
}
