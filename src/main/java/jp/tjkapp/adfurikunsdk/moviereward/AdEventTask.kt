/*
 * Forwards a playback-start or click event from a NativeAdWorker to whichever of its three video
 * listeners (rectangle, banner, native ad) are set, calling each with the worker's mAppId.
 * taskType picks the event: 0 or 1 reports play start, and any other value records and tracks a
 * click before notifying.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

class AdEventTask(
    val nativeAdWorker: NativeAdWorker,
    val taskType: Int
) : Runnable {

    override fun run() {
        // Each listener is checked on its own, so zero, one or several of them may fire for one
        // event, and a null listener is skipped.
        when (taskType) {
            // Notify play start
            0 -> {
                // Each listener is copied to a local first, so the null check and the call use the
                // same reference even if the worker's field changes in between.
                val rectangleListener = nativeAdWorker.rectangleVideoListener
                if (rectangleListener != null) {
                    rectangleListener.onRectangleViewPlayStart(nativeAdWorker.mAppId)
                }
                val bannerListener = nativeAdWorker.bannerVideoListener
                if (bannerListener != null) {
                    bannerListener.onBannerViewPlayStart(nativeAdWorker.mAppId)
                }
                val nativeAdListener = nativeAdWorker.nativeAdVideoListener
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdViewPlayStart(nativeAdWorker.mAppId)
                }
            }
            // Notify play start
            1 -> {
                // Sends the same three play-start notifications as task 0.
                val rectangleListener = nativeAdWorker.rectangleVideoListener
                if (rectangleListener != null) {
                    rectangleListener.onRectangleViewPlayStart(nativeAdWorker.mAppId)
                }
                val bannerListener = nativeAdWorker.bannerVideoListener
                if (bannerListener != null) {
                    bannerListener.onBannerViewPlayStart(nativeAdWorker.mAppId)
                }
                val nativeAdListener = nativeAdWorker.nativeAdVideoListener
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdViewPlayStart(nativeAdWorker.mAppId)
                }
            }
            // Send the click event and notify the listeners
            else -> {
                // The API record runs on a new thread and is not awaited, so the listeners below
                // may be called before it finishes.
                Thread(ApiRecordTask(nativeAdWorker, 2)).start()
                AdfurikunEventTracker.sendAdClick(nativeAdWorker.mediator, nativeAdWorker.adNetworkKey, nativeAdWorker.customParams)
                
                val rectangleListener = nativeAdWorker.rectangleVideoListener
                if (rectangleListener != null) {
                    rectangleListener.onRectangleViewClicked(nativeAdWorker.mAppId)
                }
                val bannerListener = nativeAdWorker.bannerVideoListener
                if (bannerListener != null) {
                    bannerListener.onBannerViewClicked(nativeAdWorker.mAppId)
                }
                val nativeAdListener = nativeAdWorker.nativeAdVideoListener
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdViewClicked(nativeAdWorker.mAppId)
                }
            }
        }
    }
}
