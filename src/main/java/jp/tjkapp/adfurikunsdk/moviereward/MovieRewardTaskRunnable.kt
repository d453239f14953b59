/*
 * Runs one of many small ad-SDK tasks on whatever thread it is posted to, choosing the task by
 * opcode and casting target and argument to the types that branch expects. The tasks fall into a
 * few kinds: passing load results or errors to listeners, preparing and playing ad views or
 * workers, creating and starting ad network workers from ad info, a self-reposting no-fill check,
 * a GetInfo timeout, and restoring a file-backed event queue. The branches share no state of their
 * own; they read and change fields of the target object. Several of them clear a pending field
 * after use, so running the same task again skips the prepare step or does nothing. The caller
 * must pair each opcode with the matching target and argument types.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.amoad.AMoAdNativeViewManager
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONObject

/**
 * Runs one of several posted tasks, chosen by [opcode], on [target] with [argument].
 */
class MovieRewardTaskRunnable(val opcode: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        // The casts below are unchecked against the opcode. A wrong pairing throws
        // ClassCastException from run(), because most casts sit outside any try block. Any opcode
        // outside 0 to 28 falls to the else branch.
        when (opcode) {
            0 -> {
                NativeAdWorker_AmoAd.prepareNativeView(
                    target as NativeAdWorker_AmoAd,
                    argument as AMoAdNativeViewManager
                )
            }
            // Reports a prepare failure, wrapping the error type together with the app open ad's
            // collected per-network error list. Nothing happens when no listener is set.
            1 -> {
                val appOpenAd = target as AdfurikunAppOpenAd
                val errorType = argument as AdfurikunMovieError.MovieErrorType
                val listener = appOpenAd.mListener
                if (listener != null) {
                    val appId = appOpenAd.mAppId
                    val errorList = appOpenAd.mAdNetworkErrorList
                    listener.onPrepareFailure(appId, AdfurikunMovieError(errorType, errorList))
                }
            }
            2 -> {
                val appOpenAd = target as AdfurikunAppOpenAd
                val activity = argument as Activity?
                val appId = appOpenAd.mAppId
                // Playback happens at most once per ad. mIsPlayed stops a second run, and clearing
                // mPlayableWorker afterwards stops the same worker being played again.
                if (!appOpenAd.mIsPlayed) {
                    val worker = appOpenAd.mPlayableWorker
                    if (worker != null) {
                        // The frequency, interval and crash-flag records are written before
                        // play(), so they are already saved even if play() throws.
                        FileUtil.savePlaybackFrequency(appId)
                        FileUtil.savePlaybackFrequencyInterval(appId)
                        FileUtil.saveAdfCrashFlg(appId)
                        AdfurikunSdk.setActivity(activity)
                        // The flag is set before play() rather than after. A re-posted task that
                        // arrives while play() is still running is therefore already blocked.
                        appOpenAd.mIsPlayed = true
                        worker.play()
                        appOpenAd.mPlayableWorker = null
                    }
                }
            }
            3 -> {
                val adInfo = target as AdInfo?
                val appOpenAd = argument as AdfurikunAppOpenAd
                try {
                    // Only one worker per ad network name is initialized
                    val createdNames = HashSet<String?>()
                    if (adInfo != null) {
                        val detailArray = adInfo.adInfoDetailArray
                        if (detailArray != null) {
                            for (detail in detailArray) {
                                val name = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                                if (!createdNames.contains(name)) {
                                    val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                                    if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                                        worker.init(
                                            detail,
                                            appOpenAd.mGetInfo,
                                            appOpenAd.mAppId,
                                            appOpenAd.mGetInfo?.mUserAgent,
                                            27,
                                            appOpenAd.mAppLogoIcon
                                        )
                                        // Each created worker reports to the app open ad's shared
                                        // worker listener and is appended to mWorkerList in the
                                        // order of adInfoDetailArray.
                                        worker.workerListener = appOpenAd.mWorkerListener
                                        appOpenAd.mWorkerList?.add(worker)
                                        createdNames.add(name)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            4 -> {
                val banner = target as AdfurikunBanner
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                val bannerView = banner.mBannerView
                if (bannerView != null) {
                    try {
                        val bannerAdInfo = banner.mBannerAdInfo
                        if (bannerAdInfo != null) {
                            // Prepare runs only while pending ad info exists. Clearing
                            // mBannerAdInfo afterwards means a later run skips prepare and just
                            // plays with the new custom params.
                            bannerView.prepare(bannerAdInfo)
                            bannerView.setAdfurikunBannerVideoListener(banner.mBannerVideoListener)
                        }
                        banner.mBannerAdInfo = null
                        // play() is called even when no pending ad info was present.
                        bannerView.play(customParams)
                    } catch (e: Exception) {
                    }
                }
            }
            5 -> {
                val carousel = target as AdfurikunCarousel
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                val carouselView = carousel.mCarouselView
                if (carouselView != null) {
                    try {
                        carouselView.setAdfurikunCarouselListener(carousel.mCarouselListener)
                        // The listener is set again before every play call. Any exception from the
                        // view is swallowed.
                        carouselView.play(customParams)
                    } catch (e: Exception) {
                    }
                }
            }
            6 -> {
                val nativeAd = target as AdfurikunLightNativeAd
                val nativeAdInfo = argument as AdfurikunNativeAdInfo?
                nativeAd.mLoadListener?.onNativeAdLoadFinish(nativeAdInfo, nativeAd.appId)
            }
            7 -> {
                val nativeAd = target as AdfurikunLightNativeAd
                val errorType = argument as AdfurikunMovieError.MovieErrorType
                val listener = nativeAd.mLoadListener
                if (listener != null) {
                    val errorList = nativeAd.mADNWErrorList
                    // The error carries the ad's per-network error list, so the listener can see
                    // which networks failed.
                    listener.onNativeAdLoadError(AdfurikunMovieError(errorType, errorList), nativeAd.appId)
                }
            }
            8 -> {
                val nativeAd = target as AdfurikunLightNativeAd
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                if (nativeAd.mPlayPending != null) {
                    // The parent layout is emptied first. Then the ad view is attached only if it
                    // has no parent, because Android's addView rejects a child that already has a
                    // parent.
                    nativeAd.mParentLayout?.removeAllViews()
                    val worker = nativeAd.mWorker
                    if (worker != null) {
                        nativeAd.setLayoutParams()
                        // setLayoutParams() runs before setup(width, height), so setup receives
                        // the size after the layout params have been applied.
                        worker.setup(nativeAd.width, nativeAd.height)
                        val adView = worker.adView
                        if (adView != null && adView.parent == null) {
                            worker.setVimpTargetView(nativeAd.mParentLayout)
                            nativeAd.mParentLayout?.addView(adView)
                        }
                        worker.setupCustomParams(customParams)
                        worker.play()
                    }
                }
                nativeAd.mPlayPending = null
            }
            9 -> {
                val rectangle = target as AdfurikunLightRectangle
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                if (rectangle.mPlayPending != null) {
                    rectangle.mParentLayout?.removeAllViews()
                    val worker = rectangle.mWorker
                    if (worker != null) {
                        rectangle.setLayoutParams()
                        worker.setup(rectangle.width, rectangle.height)
                        val adView = worker.adView
                        if (adView != null && adView.parent == null) {
                            worker.setVimpTargetView(rectangle.mParentLayout)
                            rectangle.mParentLayout?.addView(adView)
                        }
                        worker.setupCustomParams(customParams)
                        worker.play()
                    }
                }
                rectangle.mPlayPending = null
            }
            10 -> {
                val rectangle = target as AdfurikunLightRectangle
                val errorType = argument as AdfurikunMovieError.MovieErrorType
                val listener = rectangle.mLoadListener
                if (listener != null) {
                    val errorList = rectangle.mADNWErrorList
                    // Builds the rectangle load error from the rectangle's network error list.
                    // Nothing happens without a listener.
                    listener.onRectangleLoadError(AdfurikunMovieError(errorType, errorList), rectangle.appId)
                }
            }
            11 -> {
                val rectangle = target as AdfurikunLightRectangle
                val rectangleAdInfo = argument as AdfurikunRectangleAdInfo?
                rectangle.mLoadListener?.onRectangleLoadFinish(rectangleAdInfo, rectangle.appId)
            }
            12 -> {
                val movieObject = target as AdfurikunMovieObject
                val error = argument as AdfurikunMovieError?
                movieObject.mListener?.onPrepareFailure(error)
            }
            13 -> {
                val nativeAd = target as AdfurikunNativeAd
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                val playerView = nativeAd.mNativeAdPlayerView
                if (playerView != null) {
                    try {
                        val nativeAdInfo = nativeAd.mNativeAdInfo
                        if (nativeAdInfo != null) {
                            // As in the banner branch, pending native ad info is used once for
                            // prepare and the listener, then cleared before play.
                            playerView.prepare(nativeAdInfo)
                            playerView.setAdfurikunNativeAdVideoListener(nativeAd.mNativeAdVideoListener)
                        }
                        nativeAd.mNativeAdInfo = null
                        playerView.play(customParams)
                    } catch (e: Exception) {
                    }
                }
            }
            14 -> {
                val adfurikunObject = target as AdfurikunObject
                val error = argument as AdfurikunMovieError?
                adfurikunObject.mListener?.onPrepareFailure(error)
            }
            15 -> {
                val rectangle = target as AdfurikunRectangle
                @Suppress("UNCHECKED_CAST")
                val customParams = argument as Map<String, String>?
                val rectangleView = rectangle.mRectangleView
                if (rectangleView != null) {
                    try {
                        val rectangleAdInfo = rectangle.mRectangleAdInfo
                        if (rectangleAdInfo != null) {
                            // Pending rectangle ad info is consumed once here. Later runs only
                            // call play with their custom params.
                            rectangleView.prepare(rectangleAdInfo)
                            rectangleView.setAdfurikunRectangleVideoListener(rectangle.mRectangleVideoListener)
                        }
                        rectangle.mRectangleAdInfo = null
                        rectangleView.play(customParams)
                    } catch (e: Exception) {
                    }
                }
            }
            16 -> {
                val mediator = target as BannerMediatorPassive
                val errorType = argument as AdfurikunMovieError.MovieErrorType
                val listener = mediator.mLoadListener
                if (listener != null) {
                    val errorList = mediator.mAdNetworkErrorList
                    // Reports the banner load error with the mediator's accumulated network errors
                    // and app id.
                    listener.onBannerLoadError(AdfurikunMovieError(errorType, errorList), mediator.mAppId)
                }
            }
            17 -> {
                val mediator = target as BaseMediatorCommon
                val trackTarget = argument as BaseMediatorCommon?
                val event = mediator.mGetInfo?.adInfo?.adInfoEventMap?.get(AdInfoEvent.EventType.AD_NOFILL.key)
                if (event != null) {
                    mediator.mNoFillInterval = event.interval
                    if (!mediator.mWorkerList.isNullOrEmpty()) {
                        val playableList = mediator.mPlayableList
                        if (playableList != null && playableList.isEmpty()) {
                            // Checked every 3 seconds while nothing is playable
                            mediator.mNoFillCount += 3
                            // Example: with an interval of 10, the count goes 3, 6, 9, 12. At 12
                            // the no-fill is sent, dated now minus 12 seconds, and the count
                            // restarts at 0.
                            if (mediator.mNoFillInterval <= mediator.mNoFillCount) {
                                // noFillTime is when the no-fill began, in epoch seconds.
                                val noFillTime = System.currentTimeMillis() / 1000L - mediator.mNoFillCount
                                mediator.mNoFillCount = 0
                                AdfurikunEventTracker.sendAdNoFill(trackTarget, noFillTime)
                            }
                            // mIsFilled is cleared on every empty check, so the next non-empty
                            // check sends one fill event.
                            mediator.mIsFilled = false
                        } else if (!mediator.mPlayableList.isNullOrEmpty() && !mediator.mIsFilled) {
                            mediator.mNoFillCount = 0
                            mediator.mIsFilled = true
                            AdfurikunEventTracker.sendAdFill(trackTarget)
                        }
                    }
                }
                val noFilledCheckToEventTrack = mediator.noFilledCheckToEventTrack
                if (noFilledCheckToEventTrack != null) {
                    // Re-posts the check 3 seconds later whether or not the no-fill event exists.
                    // The loop stops only when the runnable or the handler is null.
                    mediator.mHandler?.postDelayed(noFilledCheckToEventTrack, 3000L)
                }
            }
            18 -> {
                val task = target as GetInfo.GetInfoUpdateTask
                val getInfo = argument as GetInfo
                // A task that was already cancelled ignores the timeout. Otherwise it is cancelled
                // and reset before the listener hears of the failure.
                if (!task.cancelled) {
                    task.cancelTask()
                    task.resetTask()
                    // The failure uses the task's stored return code, message and exception, and
                    // is followed by a "timeout_fired" application log.
                    getInfo.listener?.updateFail(task.returnCode, task.message, task.exception)
                    AdfurikunApplicationLogSender.sendApplicationLog("timeout_fired", getInfo.appId)
                }
            }
            19 -> {
                val queue = target as GlossomAdsFileBasedQueue
                val listener = argument as GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener?
                try {
                    if (!queue.filePath.isBlank()) {
                        // Lines are joined with no separator, so entries are found only by the
                        // marker string, not by line breaks.
                        BufferedReader(InputStreamReader(FileInputStream(queue.filePath))).use { reader ->
                            var text = ""
                            while (true) {
                                val line = reader.readLine() ?: break
                                text += line
                            }
                            if (!text.isBlank()) {
                                for (entry in text.split("#ADFURIKUN_EVENT_QUEUE")) {
                                    if (!entry.isBlank()) {
                                        // Each non-blank chunk must be a full JSON object. A
                                        // malformed chunk throws, which stops the restore, but
                                        // entries already offered stay in the queue.
                                        queue.offer(JSONObject(entry))
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    // The listener is notified in every case: on success, on a blank path, on an
                    // empty file, or after an exception.
                    listener?.onComplete()
                }
            }
            20 -> {
                val worker = target as LightAdWorker
                val nativeAdInfo = argument as AdfurikunNativeAdInfo?
                worker.mLoadWorkerListener?.onLoadSuccess(worker, nativeAdInfo)
                worker.mMediatorWorkerListener?.onLoadSuccess(worker, nativeAdInfo)
            }
            21 -> {
                val worker = target as LightAdWorker
                val error = argument as AdNetworkError?
                worker.mLoadWorkerListener?.onLoadFail(error)
                worker.mMediatorWorkerListener?.onLoadFail(error)
            }
            22 -> {
                val worker = target as LightAdWorker_Fan
                val placementId = argument as String
                val activity = AdfurikunSdk.getCurrentActivity()
                // Without a current activity nothing is loaded and no failure is reported.
                if (activity != null) {
                    // The load start time is stamped before the lookup event and the load calls.
                    worker.mLoadStartTime = System.currentTimeMillis()
                    AdfurikunEventTracker.sendAdLookup(
                        adNetworkKey = worker.adNetworkKey,
                        lookupId = worker.mLookupId
                    )
                    worker.mFanNativeAd?.load(activity, placementId)
                    worker.mFanNativeBannerAd?.load(activity, placementId)
                    // A failure is reported only when neither native object exists. If either one
                    // was present, its own load is trusted to report back.
                    if (worker.mFanNativeAd == null && worker.mFanNativeBannerAd == null) {
                        worker.notifyLoadFail(AdNetworkError(worker.adNetworkKey))
                    }
                }
            }
            23 -> {
                val worker = target as AdNetworkWorker
                val mediator = argument as MediatorAuto
                // Order matters here: the worker returns to a loading state, the mediator starts
                // watching it, and only then does the preload begin.
                worker.returnDuringLoading()
                mediator.watchLoading(worker, true)
                worker.preload()
            }
            24 -> {
                (target as MediatorAuto).loadAdInfoDetail(argument as AdInfoDetail?)
            }
            25 -> {
                val adInfo = target as AdInfo?
                val mediator = argument as MediatorPassive
                if (adInfo != null) {
                    try {
                        // Only one top-priority worker is created per mediator. Later runs do
                        // nothing once one is stored.
                        if (mediator.mTopPriorityWorker == null) {
                            val topPriorityLoadingAdNetworkKey = adInfo.topPriorityLoadingAdNetworkKey
                            if (topPriorityLoadingAdNetworkKey.length > 0) {
                                // A null detail array throws here, and the catch below swallows
                                // it, so no worker is created.
                                val detail = adInfo.adInfoDetailArray!!.firstOrNull {
                                    it.adNetworkKey == topPriorityLoadingAdNetworkKey
                                }
                                if (detail != null) {
                                    val worker = AdNetworkWorker.createWorker(
                                        topPriorityLoadingAdNetworkKey,
                                        adInfo.bannerKind,
                                        detail
                                    )
                                    if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                                        val movieListener = mediator.mMovieListener
                                        if (movieListener != null) {
                                            worker.setMovieListener(movieListener)
                                        }
                                        val adfListener = mediator.mADFListener
                                        if (adfListener != null) {
                                            worker.setADFListener(adfListener)
                                        }
                                        // Callback notification is disabled before the worker
                                        // listener is attached and init runs.
                                        worker.setNotifyCallbackValid(false)
                                        worker.setAdNetworkWorkerListener(mediator.workerListener)
                                        worker.init(detail, mediator.mMovieMediator)
                                        worker.resume()
                                        mediator.watchLoading(worker, true)
                                        worker.preload()
                                        // The worker is stored only after preload returns. If any
                                        // earlier step throws, mTopPriorityWorker stays null and a
                                        // later run tries again.
                                        mediator.mTopPriorityWorker = worker
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            26 -> {
                val mediator = target as NativeAdMediatorPassive
                val errorType = argument as AdfurikunMovieError.MovieErrorType
                val listener = mediator.mLoadListener
                if (listener != null) {
                    val errorList = mediator.mAdNetworkErrorList
                    // Reports the native ad load error with the mediator's network error list and
                    // app id.
                    listener.onNativeAdLoadError(AdfurikunMovieError(errorType, errorList), mediator.mAppId)
                }
            }
            27 -> {
                val worker = target as NativeAdWorker
                val error = argument as AdNetworkError?
                worker.mWorkerListener?.onLoadFail(error)
            }
            28 -> {
                val worker = target as NativeAdWorker
                val error = argument as AdfurikunMovieError?
                val errorList = ArrayList<AdNetworkError>()
                // The play error lists just this worker's network key, whatever errors the
                // original carried.
                errorList.add(AdNetworkError(worker.adNetworkKey))
                // A null incoming error falls back to PLAYER_ITEM_PLAY_FAILURE.
                val errorType = error?.errorType ?: AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE
                val playError = AdfurikunMovieError(errorType, errorList)
                // Every view listener that is set receives the same error object: rectangle first,
                // then banner, then native ad.
                worker.rectangleVideoListener?.onRectangleViewPlayFail(worker.mAppId, playError)
                worker.bannerVideoListener?.onBannerViewPlayFail(worker.mAppId, playError)
                worker.nativeAdVideoListener?.onNativeAdViewPlayFail(worker.mAppId, playError)
            }
            else -> {
                // Reached for opcode 29 and for any other value not matched above, and treated as
                // a load success.
                val worker = target as NativeAdWorker
                val nativeAdInfo = argument as AdfurikunNativeAdInfo?
                worker.mWorkerListener?.onLoadSuccess(worker, nativeAdInfo)
            }
        }
    }
}
