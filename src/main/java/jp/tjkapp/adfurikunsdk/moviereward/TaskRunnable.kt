/*
 * A single Runnable carries deferred work for many SDK objects: mKind picks the branch and mTarget
 * is cast to the type that branch expects, so each kind must be paired with a target of that type
 * or the cast throws ClassCastException. The branches do several jobs. One starts the ad screen
 * display check, several clear a loading flag and retry a network worker's load, and one steps an
 * in-house native ad to its next image. Others start stock loading, report a loader timeout, or
 * pre-initialize the first entries of a mediator's configuration. The runnable itself keeps no
 * state beyond its two constructor values; every effect lands on the target.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class TaskRunnable(
    val mTarget: Any,
    val mKind: Int
) : Runnable {

    override fun run() {
        when (mKind) {
            0 -> {
                // 広告表示画面のチェック開始
                val callbackStatus = mTarget as AdCallbackStatus
                // The flag is set on every run of kind 0, before and regardless of the visibility
                // checks below.
                callbackStatus.isInvokeAdOffer = true

                // The display check is considered only when there is no running activity, no
                // visible fragment and the application is not in the foreground; if any of these
                // is true, nothing more happens.
                if (!callbackStatus.isActivityRunning
                    && !callbackStatus.isFragmentVisible
                    && !callbackStatus.isApplicationInForeground
                ) {
                    val callActivityName = callbackStatus.currentCallActName
                    // Goes on only when the SDK's current activity differs from the one recorded
                    // at call time; the current name is fetched again below rather than reused.
                    if (callActivityName != AdfurikunSdk.getCurrentActivityName()) {
                        val currentActivityName = AdfurikunSdk.getCurrentActivityName()
                        // isCheckScreenDisplay works as a once-only guard: it must be false here
                        // and is set true just before the check starts, so further runs of kind 0
                        // start nothing while it stays true. Null or blank activity names are
                        // skipped.
                        if (currentActivityName != null
                            && !currentActivityName.isBlank()
                            && !callbackStatus.isCheckScreenDisplay
                            && callbackStatus.isDisplayChecker()
                        ) {
                            callbackStatus.displayCheckActName = AdfurikunSdk.getCurrentActivityName()
                            callbackStatus.isCheckScreenDisplay = true
                            callbackStatus.startAdScreenDisplayCheck()
                        }
                    }
                }
            }
            1 -> {
                val amo = mTarget as AdNetworkWorker_AmoAd
                amo.loadVideo(amo)
            }
            2 -> {
                val five = mTarget as AdNetworkWorker_Five
                // Kinds 2, 3, 4, 5, 10 and 11 share one shape: clear the worker's mIsLoading flag
                // first, then call its load method again.
                five.mIsLoading = false
                five.loadVideo()
            }
            3 -> {
                val inmobi = mTarget as AdNetworkWorker_InMobi
                inmobi.mIsLoading = false
                inmobi.preloadInterstitial()
            }
            4 -> {
                val unity = mTarget as AdNetworkWorker_UnityAds
                unity.mIsLoading = false
                unity.loadVideo()
            }
            5 -> {
                val vungle = mTarget as AdNetworkWorker_Vungle
                vungle.mIsLoading = false
                vungle.loadAd()
            }
            6 -> {
                val appOpenAd = mTarget as AdfurikunAppOpenAd
                // Only notifies the listener; when mListener is null this kind does nothing.
                appOpenAd.mListener?.onPrepareSuccess(appOpenAd.mAppId)
            }
            7 -> {
                val inHouseN = mTarget as AdfurikunInHouseNativeAd
                // The index advances before the bounds test, so the run after the last file lands
                // past the end and stops downloads. Example: three files, index 2 becomes 3, and 3
                // is not less than size 3, so stopAllDownload runs.
                inHouseN.imageIndex = inHouseN.imageIndex +1
                if (inHouseN.imageUrlFileList.size > inHouseN.imageIndex) {
                    val file = inHouseN.imageUrlFileList[inHouseN.imageIndex]
                    inHouseN.startDownloadImage(file)
                    // Without a stored download runnable this step downloads one image and
                    // schedules nothing further.
                    val inhouseNativeDownloadRunnable = inHouseN.mInhouseNativeDownloadRunnable
                    if (inhouseNativeDownloadRunnable != null) {
                        // The current interval is reset to the first interval, and
                        // mImageReloadHandleNextTime records the wall-clock time the repost is due
                        // (now plus that interval). If imageHandle is null the times still change
                        // but nothing is posted.
                        inHouseN.imageReloadHandleCurrentTime = inHouseN.mImageReloadHandleFirstTime
                        inHouseN.mImageReloadHandleNextTime = (System.currentTimeMillis() + inHouseN.imageReloadHandleCurrentTime)
                        inHouseN.imageHandle?.postDelayed(inhouseNativeDownloadRunnable, inHouseN.mImageReloadHandleFirstTime)
                    }
                } else {
                    inHouseN.stopAllDownload()
                }
            }
            8 -> {
                val stock = mTarget as AdfurikunStock
                LogUtil.e("adfurikun/AdfurikunStock", stock.mAdfurikunAdNetworkKey + ":Stock start")

                // Clears the first-offer flag before the immediate loadAdOffer, then posts
                // mGetAdOfferHandlerFirstRunnable one second later; with a null handler only the
                // immediate load happens.
                stock.mIsAdOfferFirst = false
                stock.loadAdOffer()

                stock.mGetAdOfferHandler?.postDelayed(stock.mGetAdOfferHandlerFirstRunnable, 1000)
            }
            9 -> {
                val bannerPassive = mTarget as BannerMediatorPassive
                // Any exception in the pre-init loop is swallowed, so entries initialized before
                // the failure stay initialized and the rest are skipped silently.
                try {
                    val configurationResponseData = bannerPassive.configurationData
                    if (configurationResponseData != null) {
                        // preInitLoop keeps the configured preInitNum uncapped; only the local
                        // loop count is clamped.
                        bannerPassive.preInitLoop = configurationResponseData.preInitNum
                        val sizeAdInfoDetailList = configurationResponseData.adInfoDetailArray.size
                        if (sizeAdInfoDetailList > 0) {
                            // preInitNumと広告設定数の小さい方の件数だけ初期化する
                            var loopNum = bannerPassive.preInitLoop
                            // Example: preInitNum 5 with 3 entries loops 3 times, and preInitNum 2
                            // loops twice; a zero or negative preInitNum loops zero times because
                            // 0 until n is empty for n <= 0.
                            if (loopNum > sizeAdInfoDetailList) {
                                loopNum = sizeAdInfoDetailList
                            }
                            for (i in 0 until loopNum) {
                                bannerPassive.initialize(configurationResponseData.adInfoDetailArray[i], true, false)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            10 -> {
                val inmobi = mTarget as BannerWorker_InMobi
                inmobi.mIsLoading = false
                inmobi.loadBanner()
            }
            11 -> {
                val vungle = mTarget as BannerWorker_Vungle
                vungle.mIsLoading = false
                vungle.tryLoad()
            }
            12 -> {
                val glossomAds = mTarget as GlossomAdsLoader
                // With a null mHandler this kind does nothing, so no timeout error is reported.
                if (glossomAds.mHandler != null) {
                    glossomAds.stopTimeOutTimer()

                    // タイムアウトとしてエラーを返す
                    var errResponse = glossomAds.mCurrentResponse
                    // Falls back to a new response when no request is in progress; the chosen
                    // response is changed in place.
                    if (errResponse == null) {
                        errResponse = glossomAds.createResponse()
                    }
                    errResponse.isTimeout = true
                    errResponse.isSuccess = false
                    errResponse.errorMessage = "network is timeout"

                    glossomAds.loadAdError(errResponse)
                }
            }
            13 -> {
                val rewardedVideoAdPassive = mTarget as MediatorPassive
                try {
                    val configurationResponseData = rewardedVideoAdPassive.configurationData
                    if (configurationResponseData != null) {
                        // Same clamped pre-init loop as kind 9, except that entries resolving to
                        // the current rewarded network are skipped and initialize takes two
                        // arguments.
                        rewardedVideoAdPassive.preInitLoop = configurationResponseData.preInitNum
                        val sizeAdInfoDetailList = configurationResponseData.adInfoDetailArray.size
                        if (sizeAdInfoDetailList > 0) {
                            // preInitNumと広告設定数の小さい方の件数だけ初期化する
                            var loopNum = rewardedVideoAdPassive.preInitLoop
                            if (loopNum > sizeAdInfoDetailList) {
                                loopNum = sizeAdInfoDetailList
                            }
                            for (i in 0 until loopNum) {
                                // Skipped entries still count toward loopNum: with preInitNum 2
                                // and index 0 matching the current network, only index 1 is
                                // initialized.
                                val adInfoDetail = configurationResponseData.adInfoDetailArray[i]
                                val keyAdInfoDetail = rewardedVideoAdPassive.convertMultipleAdNetworkKey(adInfoDetail.adNetworkKey, adInfoDetail.userAdId)
                                val keyRewardedAdNetworkKey = rewardedVideoAdPassive.rewardedAdNetworkData?.adNetworkKey
                                val keyRewardedAdNetworkUserId = rewardedVideoAdPassive.rewardedAdNetworkData?.mUserAdId
                                // The current network's key is rebuilt on every iteration from
                                // rewardedAdNetworkData; when that data is null, two nulls are
                                // passed to convertMultipleAdNetworkKey.
                                val keyRewardAdNetworkData = rewardedVideoAdPassive.convertMultipleAdNetworkKey(keyRewardedAdNetworkKey, keyRewardedAdNetworkUserId)

                                // 現在の広告ネットワークと異なるものだけ初期化する
                                if (keyAdInfoDetail != keyRewardAdNetworkData) {
                                    rewardedVideoAdPassive.initialize(configurationResponseData.adInfoDetailArray[i], false)
                                }
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            14 -> {
                val nativeAdPassive = mTarget as NativeAdMediatorPassive
                try {
                    val configurationResponseData = nativeAdPassive.configurationData
                    if (configurationResponseData != null) {
                        // Same clamped pre-init loop as kind 9, applied to the native ad mediator.
                        nativeAdPassive.preInitLoop = configurationResponseData.preInitNum
                        val sizeAdInfoDetailList = configurationResponseData.adInfoDetailArray.size
                        if (sizeAdInfoDetailList > 0) {
                            // preInitNumと広告設定数の小さい方の件数だけ初期化する
                            var loopNum = nativeAdPassive.preInitLoop
                            if (loopNum > sizeAdInfoDetailList) {
                                loopNum = sizeAdInfoDetailList
                            }
                            for (i in 0 until loopNum) {
                                nativeAdPassive.initialize(configurationResponseData.adInfoDetailArray[i], true, false)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            else -> {
                // Every kind not listed above, including any out-of-range value, lands here. The
                // cast sits outside the try block, so a target of another type throws
                // ClassCastException.
                val rectangleAdPassive = mTarget as RectangleMediatorPassive
                try {
                    val configurationResponseData = rectangleAdPassive.configurationData
                    if (configurationResponseData != null) {
                        rectangleAdPassive.preInitLoop = configurationResponseData.preInitNum
                        val sizeAdInfoDetailList = configurationResponseData.adInfoDetailArray.size
                        if (sizeAdInfoDetailList > 0) {
                            // preInitNumと広告設定数の小さい方の件数だけ初期化する
                            var loopNum = rectangleAdPassive.preInitLoop
                            if (loopNum > sizeAdInfoDetailList) {
                                loopNum = sizeAdInfoDetailList
                            }
                            for (i in 0 until loopNum) {
                                rectangleAdPassive.initialize(configurationResponseData.adInfoDetailArray[i], true, false)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
