/*
 * Carries four untyped argument slots and a taskType, and when run casts the slots back to the
 * types that taskType expects, then performs one setup step. Types 0 to 3 build an
 * AdfurikunJSTagView for a banner-style worker, store it on the worker and attach an init
 * listener, saving the network state as INITIALIZING before that work and NOTHING after it. Types
 * 4 to 6 initialise an app open, light native or light rectangle worker from its owning ad, wire
 * up listeners and preload it, dropping any exception. Any other type fetches the default WebView
 * user agent, saves it to preferences and passes it to an optional callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.webkit.WebSettings
import kotlin.jvm.internal.Ref
import support.UserAgentCallback

/**
 * Runnable that performs one of several worker initialisation tasks, selected by [taskType].
 */
class WorkerTask : Runnable {

    // Arguments of the task; their types depend on taskType and are cast in run().
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val taskType: Int

    /**
     * Stores the arguments as given, so the caller must place them in the slots that run() casts
     * for the chosen taskType; a wrong type throws ClassCastException from run().
     */
    constructor(
        first: Any?, second: Any?, third: Any?, fourth: Any?,
        taskType: Int
    ) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.taskType = taskType
    }

    // Creates the JS tag view of an AdNetworkWorker_Banner (task 3)
    constructor(
        adNetworkWorkerBanner: AdNetworkWorker_Banner,
        context: Context,
        adInfoDetail: AdInfoDetail,
        viewableDefinitionRef: Ref.ObjectRef<*>
    ) {
        // The slot order here (viewable ref first, worker second, context third, detail fourth)
        // matches only the casts in branch 3 of run().
        this.taskType = 3
        this.second = adNetworkWorkerBanner
        this.third = context
        this.fourth = adInfoDetail
        this.first = viewableDefinitionRef
    }

    // Creates the JS tag view of a banner, native ad or rectangle worker (tasks 0 to 2)
    constructor(
        adInfoDetailRef: Ref.ObjectRef<*>,
        worker: NativeAdWorker,
        activity: Activity,
        viewableDefinitionRef: Ref.ObjectRef<*>,
        taskType: Int
    ) {
        // Only branches 0 to 2 read this slot layout. The Refs themselves are stored rather than
        // their contents, so their element values are read only when run() executes.
        this.taskType = taskType
        this.first = adInfoDetailRef
        this.third = worker
        this.fourth = activity
        this.second = viewableDefinitionRef
    }

    override fun run() {
        when (taskType) {
            // Create the JS tag view of a BannerWorker_Banner
            0 -> {
                // These casts sit outside any try, so the third slot must be a BannerWorker_Banner
                // even though the constructor accepts any NativeAdWorker.
                val adInfoDetailRef = first as Ref.ObjectRef<*>
                val bannerWorker = third as BannerWorker_Banner
                val context = fourth as Activity
                val viewableRef = second as Ref.ObjectRef<*>

                val currentAdInfo = adInfoDetailRef.element as AdInfoDetail?
                val mediator = bannerWorker.mediator
                // Nothing is built when the Ref holds no AdInfoDetail or the worker has no
                // mediator, and in that case no state is saved.
                if (currentAdInfo != null && mediator != null) {
                    FileUtil.saveAdnwState(bannerWorker.appId, bannerWorker.adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    // The view is sized to the worker's view holder and gets whatever
                    // ViewableDefinition the Ref holds at this moment, which may be null.
                    val view = AdfurikunJSTagView(context, mediator, bannerWorker.viewHolder.width, bannerWorker.viewHolder.height, currentAdInfo, viewableRef.element as ViewableDefinition?)
                    bannerWorker.jsTagView = view
                    
                    // True only when the mediator's ad info reports availabilityCheck 0. For
                    // example, 0 gives true and 1 gives false, and a missing mGetInfo, adInfo or
                    // value also gives false.
                    val availabilityCheck = mediator.mGetInfo?.adInfo?.availabilityCheck?.let {
                        it == 0
                    } ?: false
                    view.availabilityCheck = availabilityCheck

                    bannerWorker.jsTagView?.adfurikunJSTagViewListener = BannerWorkerInitListener(bannerWorker)
                    FileUtil.saveAdnwState(bannerWorker.appId, bannerWorker.adNetworkKey, FileUtil.AdnwState.NOTHING)
                }
            }
            // Create the JS tag view of a NativeAdWorker_Banner
            1 -> {
                val adInfoDetailRef = first as Ref.ObjectRef<*>
                // Same steps as branch 0, but for a NativeAdWorker_Banner with its own init
                // listener.
                val nativeAdWorker = third as NativeAdWorker_Banner
                val context = fourth as Activity
                val viewableRef = second as Ref.ObjectRef<*>

                val currentAdInfo = adInfoDetailRef.element as AdInfoDetail?
                val mediator = nativeAdWorker.mediator
                if (currentAdInfo != null && mediator != null) {
                    FileUtil.saveAdnwState(nativeAdWorker.appId, nativeAdWorker.adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    val view = AdfurikunJSTagView(context, mediator, nativeAdWorker.viewHolder.width, nativeAdWorker.viewHolder.height, currentAdInfo, viewableRef.element as ViewableDefinition?)
                    nativeAdWorker.jsTagView = view

                    val availabilityCheck = mediator.mGetInfo?.adInfo?.availabilityCheck?.let {
                        it == 0
                    } ?: false
                    view.availabilityCheck = availabilityCheck
                    
                    nativeAdWorker.jsTagView?.adfurikunJSTagViewListener = NativeAdWorkerInitListener(nativeAdWorker)
                    FileUtil.saveAdnwState(nativeAdWorker.appId, nativeAdWorker.adNetworkKey, FileUtil.AdnwState.NOTHING)
                }
            }
            // Create the JS tag view of a RectangleWorker_Banner
            2 -> {
                val adInfoDetailRef = first as Ref.ObjectRef<*>
                // Same steps as branch 0, for a RectangleWorker_Banner with a
                // RectangleWorkerInitListener.
                val rectangleWorker = third as RectangleWorker_Banner
                val context = fourth as Activity
                val viewableRef = second as Ref.ObjectRef<*>
                
                val currentAdInfo = adInfoDetailRef.element as AdInfoDetail?
                val mediator = rectangleWorker.mediator
                if (currentAdInfo != null && mediator != null) {
                    FileUtil.saveAdnwState(rectangleWorker.appId, rectangleWorker.adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    val view = AdfurikunJSTagView(context, mediator, rectangleWorker.viewHolder.width, rectangleWorker.viewHolder.height, currentAdInfo, viewableRef.element as ViewableDefinition?)
                    rectangleWorker.jsTagView = view

                    val availabilityCheck = mediator.mGetInfo?.adInfo?.availabilityCheck?.let {
                        it == 0
                    } ?: false
                    view.availabilityCheck = availabilityCheck

                    rectangleWorker.jsTagView?.adfurikunJSTagViewListener = RectangleWorkerInitListener(rectangleWorker)
                    FileUtil.saveAdnwState(rectangleWorker.appId, rectangleWorker.adNetworkKey, FileUtil.AdnwState.NOTHING)
                }
            }
            // Create the 300x250 dp JS tag view of an AdNetworkWorker_Banner
            3 -> {
                val viewableRef = first as Ref.ObjectRef<*>
                val adNetworkWorker = second as AdNetworkWorker_Banner
                val context = third as Context
                // The detail is used directly rather than through a Ref, so it must be non-null or
                // this cast throws.
                val adInfoDetail = fourth as AdInfoDetail

                val mediator = adNetworkWorker.mediator
                if (mediator != null) {
                    FileUtil.saveAdnwState(adNetworkWorker.appId, adNetworkWorker.adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    // The size is fixed at 300 by 250 dp, converted to pixels for this context,
                    // instead of coming from a view holder, and availabilityCheck is not set in
                    // this branch.
                    val view = AdfurikunJSTagView(context, mediator, Util.convertDpToPx(context, 300), Util.convertDpToPx(context, 250), adInfoDetail, viewableRef.element as ViewableDefinition?)
                    adNetworkWorker.jsTagView = view
                    
                    view.adfurikunJSTagViewListener = AdNetworkWorkerInitListener(adNetworkWorker)
                    FileUtil.saveAdnwState(adNetworkWorker.appId, adNetworkWorker.adNetworkKey, FileUtil.AdnwState.NOTHING)
                }
            }
            // Initialise and preload an app open ad worker
            4 -> {
                val worker = first as AppOpenAdWorker
                val adInfoDetail = second as AdInfoDetail
                val ad = third as AdfurikunAppOpenAd
                val AKey = fourth as String
                try {
                    // The ad's workerListener is assigned before preload() starts, so the listener
                    // is already in place during preloading.
                    worker.init(adInfoDetail, ad.mGetInfo, ad.appId, ad.userAgent, 27, ad.adCustomEvent)
                    worker.workerListener = ad.workerListener
                    worker.preload()
                    // This log line is reached only when init and preload return normally. Any
                    // exception skips it and is dropped silently, leaving the worker in whatever
                    // state it had reached.
                    LogUtil.i("adfurikun", "\u4f5c\u6210\u3057\u305f: " + AKey)
                } catch (th: Exception) {
                    // Ignore
                }
            }
            // Initialise and preload a light native ad worker
            5 -> {
                val lightAdWorker = first as LightAdWorker
                val adInfoDetail = second as AdInfoDetail
                val ad = third as AdfurikunLightNativeAd
                val AKey = fourth as String
                try {
                    // The size and adType come from the owning AdfurikunLightNativeAd, and the
                    // custom events bundle is copied over after init.
                    lightAdWorker.init(adInfoDetail, ad.mGetInfo, ad.appId, ad.mUserAgent, ad.adType, ad.width, ad.height)
                    lightAdWorker.addCustomEventsBundle = ad.mAdCustomEvent
                    // The local load listener is created once per ad and kept on it, so later
                    // workers built for the same ad share that instance.
                    if (ad.localLoadListener == null) {
                        ad.localLoadListener = AdfurikunLightNativeAdLocalLoadListener(ad)
                    }
                    lightAdWorker.nativeAdLoadListener = ad.localLoadListener
                    lightAdWorker.nativeAdPlayListener = ad.playListener
                    lightAdWorker.preload()
                    LogUtil.i("adfurikun", "\u4f5c\u6210\u3057\u305f: " + AKey)
                } catch (th: Exception) {
                    // Ignore
                }
            }
            // Initialise and preload a light rectangle worker
            6 -> {
                val lightAdWorker = first as LightAdWorker
                val adInfoDetail = second as AdInfoDetail
                val ad = third as AdfurikunLightRectangle
                val AKey = fourth as String
                try {
                    lightAdWorker.init(adInfoDetail, ad.mGetInfo, ad.appId, ad.mUserAgent, ad.adType, ad.width, ad.height)
                    lightAdWorker.addCustomEventsBundle = ad.mAdCustomEvent
                    // Same reuse rule as branch 5: one AdfurikunLightRectangleLocalLoadListener
                    // per rectangle ad, created on first use.
                    if (ad.localLoadListener == null) {
                        ad.localLoadListener = AdfurikunLightRectangleLocalLoadListener(ad)
                    }
                    lightAdWorker.rectangleLoadListener = ad.localLoadListener
                    lightAdWorker.rectanglePlayListener = ad.playListener
                    lightAdWorker.preload()
                    LogUtil.i("adfurikun", "\u4f5c\u6210\u3057\u305f: " + AKey)
                } catch (th: Exception) {
                    // Ignore
                }
            }
            // Read the default user agent, store it and pass it to the callback
            else -> {
                // Reached for every taskType outside 0 to 6. The first slot is a Ref that receives
                // the user agent and keeps its earlier element if the lookup throws.
                val _userAgentRef = first as Ref.ObjectRef<String?>
                val context = second as Context
                val applicationContext = third as Context
                val callback = fourth as UserAgentCallback?
                try {
                    // A null result is replaced with the "" fallback. An exception leaves the
                    // element unchanged, and the steps below still run.
                    _userAgentRef.element = WebSettings.getDefaultUserAgent(context) ?: ""
                } catch (unused: Exception) {
                    // Ignore
                }
                // The value is saved with the application context under the GlossomAdsLibrary file
                // and the userAgent key before the callback sees it, even when it is the Ref's
                // earlier value after a failed lookup.
                GlossomAdsPreferencesUtil.setString(applicationContext, "GlossomAdsLibrary", "userAgent", _userAgentRef.element)
                // The callback is optional; when it is null, the value is only stored.
                callback?.invoke(_userAgentRef.element)
            }
        }
    }
}
