/*
 * Turns IronSource demand-only interstitial callbacks into calls on one AdNetworkWorker. Ready
 * becomes prepare success, opened becomes play start, closed runs finish, close and reset in that
 * order, a load failure is reported and then notified, and a show failure becomes failed playing.
 * Each event is first logged with the worker's prefix. The worker may be null, in which case only
 * the log line is written, with an empty prefix.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * The worker reference is held for the listener's lifetime; AdNetworkWorker_IronSource creates one
 * per worker and registers it by instance id.
 */
class InterstitialEventListener(private val mAdNetworkWorker: AdNetworkWorker?) : ISDemandOnlyInterstitialListener {
    override fun onInterstitialAdReady(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: " + instanceId
        )
        // For interstitials, load success is reported here, when IronSource calls ready.
        mAdNetworkWorker?.notifyPrepareSuccess()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, ironSourceError: IronSourceError?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: " + instanceId + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage
        )
        // The failure is sent with the final argument true and then notified as an AdNetworkError;
        // a null error gives code 0 and an empty message to both.
        mAdNetworkWorker?.sendLoadFail(
            mAdNetworkWorker.adNetworkKey,
            ironSourceError?.errorCode ?: 0,
            ironSourceError?.errorMessage.orEmpty(),
            true
        )
        mAdNetworkWorker?.notifyLoadFail(
            AdNetworkError(
                mAdNetworkWorker.adNetworkKey,
                ironSourceError?.errorCode ?: 0,
                ironSourceError?.errorMessage.orEmpty()
            )
        )
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: " + instanceId
        )
        mAdNetworkWorker?.notifyPlayStart()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: " + instanceId
        )
        // An interstitial has no reward event, so closing marks the play finished, then reports
        // the close, then resets play state.
        mAdNetworkWorker?.notifyFinishPlaying()
        mAdNetworkWorker?.notifyAdClose()
        mAdNetworkWorker?.resetPlayState()
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, ironSourceError: IronSourceError?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: " + instanceId + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage
        )
        // Show failure passes the error's code and message, or 0 and an empty message when the
        // error is null.
        mAdNetworkWorker?.notifyFailedPlaying(ironSourceError?.errorCode ?: 0, ironSourceError?.errorMessage.orEmpty())
    }

    /**
     * Clicks are only logged; no worker method is called.
     */
    override fun onInterstitialAdClicked(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: " + instanceId
        )
    }
}
