/*
 * Turns IronSource demand-only rewarded video callbacks into calls on one AdNetworkWorker. Opened
 * becomes play start, rewarded marks the play finished and sets isRewarded, closed reports the
 * close and resets play state, a show failure becomes failed playing, and a load failure is sent
 * and then notified. Load success and clicks are only logged, so unlike the interstitial listener
 * it never calls notifyPrepareSuccess. Every event is logged with the worker's prefix, and with a
 * null worker only the log line is written.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * Created once per rewarded worker and registered under its instance id, so the proxy delivers
 * only that id's events here.
 */
class RewardEventListener(private val mAdNetworkWorker: AdNetworkWorker?) : ISDemandOnlyRewardedVideoListener {
    override fun onRewardedVideoAdOpened(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: " + instanceId
        )
        mAdNetworkWorker?.notifyPlayStart()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: " + instanceId
        )
        // Close does not call notifyFinishPlaying; if the user closes before the reward event,
        // only the close and the reset reach the worker.
        mAdNetworkWorker?.notifyAdClose()
        mAdNetworkWorker?.resetPlayState()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: " + instanceId
        )
        // Finishing is reported when the reward arrives, before isRewarded is set to true.
        mAdNetworkWorker?.notifyFinishPlaying()
        mAdNetworkWorker?.isRewarded = true
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, ironSourceError: IronSourceError?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: " + instanceId + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage
        )
        // A null error gives code 0 and an empty message.
        mAdNetworkWorker?.notifyFailedPlaying(ironSourceError?.errorCode ?: 0, ironSourceError?.errorMessage.orEmpty())
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: " + instanceId
        )
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, ironSourceError: IronSourceError?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: " + instanceId + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage
        )
        // Same order as the interstitial listener: sendLoadFail with true first, then
        // notifyLoadFail with an AdNetworkError carrying the same code and message.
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

    /**
     * Nothing is notified on load success; readiness is found through isPrepared, which asks
     * IronSource whether this instance id is available.
     */
    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        LogUtil.d(
            "adfurikun",
            (mAdNetworkWorker?.logPrefix()
                ?: "") + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: " + instanceId
        )
    }
}
