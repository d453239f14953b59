/*
 * Connects IronSource's demand-only rewarded video and interstitial ads to the AdNetworkWorker
 * lifecycle. initWorker starts IronSource with the app key from extras and stores the instance id,
 * preload registers this worker's listener and loads that instance, isPrepared asks IronSource
 * directly, and play registers again and shows the ad. Every method picks the rewarded or the
 * interstitial path through isInterstitial(). The companion's static maps, shared by all workers
 * in the process, hold one listener per instance id, and a lazily built proxy per ad type forwards
 * IronSource's one global callback to the matching entry. Activity callbacks pause IronSource
 * during play and resume it when that activity class is destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

class AdNetworkWorker_IronSource(key: String) : AdNetworkWorker() {
    private val key: String
    /**
     * Read from the "instance_id" extra in initWorker and null until then; while it is null or
     * blank, set*Listener returns early, so no event is routed to this worker.
     */
    private var instanceId: String? = null
    /**
     * Both listeners are created on the first preload or play and kept, so later calls pass the
     * same object to the map.
     */
    private var rewardListener: ISDemandOnlyRewardedVideoListener? = null
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    /**
     * Class name of the activity handed to IronSource.onPause while playing; non-null means
     * IronSource is paused, which blocks a second pause until an activity of that class is
     * destroyed.
     */
    private var pausedActivityName: String? = null

    // IronSource holds a single global listener; the proxies route each event to the listener registered for its instance id.
    companion object {
        private var rewardProxy: ISDemandOnlyRewardedVideoListener? = null
        /**
         * The key type is nullable, but setRewardListener never inserts a null or blank id, so a
         * callback that arrives with a null id finds no entry and is dropped.
         */
        private val rewardListeners = mutableMapOf<String?, ISDemandOnlyRewardedVideoListener>()
        private var interstitialProxy: ISDemandOnlyInterstitialListener? = null
        private val interstitialListeners =
            mutableMapOf<String?, ISDemandOnlyInterstitialListener>()

        /**
         * Removes the entry for the id whichever worker registered it; an id that is absent leaves
         * the map unchanged.
         */
        fun removeRewardListener(instanceId: String?) {
            try {
                rewardListeners.remove(instanceId)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Registers a listener for one instance id and installs the shared proxy as IronSource's
         * global listener. A blank id or a null listener returns before anything changes. The
         * first registration for an id stays until it is removed, but the proxy is installed again
         * on every call, as a worker's play() also calls this. Exceptions are swallowed.
         */
        fun setRewardListener(
            instanceId: String?,
            rewardListener: ISDemandOnlyRewardedVideoListener?
        ) {
            try {
                if (instanceId.isNullOrBlank() || rewardListener == null) {
                    return
                }
                // Example: worker A registers id "5", then worker B calls with "5"; A's listener
                // stays and B's events reach A until someone removes "5".
                rewardListeners.putIfAbsent(instanceId, rewardListener)

                // Built once per process; each callback looks the id up when the event arrives, so
                // entries added or removed later still take effect.
                if (rewardProxy == null) {
                    rewardProxy = object : ISDemandOnlyRewardedVideoListener {
                        override fun onRewardedVideoAdOpened(instanceId: String?) {
                            // An id with no entry is ignored without logging, and so is every
                            // other callback below.
                            rewardListeners[instanceId]?.onRewardedVideoAdOpened(instanceId)
                        }

                        override fun onRewardedVideoAdClosed(instanceId: String?) {
                            rewardListeners[instanceId]?.onRewardedVideoAdClosed(instanceId)
                        }

                        override fun onRewardedVideoAdClicked(instanceId: String?) {
                            rewardListeners[instanceId]?.onRewardedVideoAdClicked(instanceId)
                        }

                        override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                            rewardListeners[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId)
                        }

                        override fun onRewardedVideoAdLoadFailed(
                            instanceId: String?,
                            ironSourceError: IronSourceError?
                        ) {
                            rewardListeners[instanceId]?.onRewardedVideoAdLoadFailed(
                                instanceId,
                                ironSourceError
                            )
                        }

                        override fun onRewardedVideoAdRewarded(instanceId: String?) {
                            rewardListeners[instanceId]?.onRewardedVideoAdRewarded(instanceId)
                        }

                        override fun onRewardedVideoAdShowFailed(
                            instanceId: String?,
                            ironSourceError: IronSourceError?
                        ) {
                            rewardListeners[instanceId]?.onRewardedVideoAdShowFailed(
                                instanceId,
                                ironSourceError
                            )
                        }
                    }
                }

                // Set on every call, so the proxy stays IronSource's global listener.
                IronSource.setISDemandOnlyRewardedVideoListener(rewardProxy)
            } catch (ignored: Exception) {
            }
        }

        fun removeInterstitialListener(instanceId: String?) {
            try {
                interstitialListeners.remove(instanceId)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Follows the same rules as setRewardListener: blank id or null listener returns early,
         * the first entry per id stays, and the proxy is installed on every call.
         */
        fun setInterstitialListener(
            instanceId: String?,
            interstitialListener: ISDemandOnlyInterstitialListener?
        ) {
            try {
                if (instanceId.isNullOrBlank() || interstitialListener == null) {
                    return
                }
                interstitialListeners.putIfAbsent(instanceId, interstitialListener)

                if (interstitialProxy == null) {
                    // One proxy serves every interstitial worker; routing depends only on the
                    // instanceId IronSource passes back.
                    interstitialProxy = object : ISDemandOnlyInterstitialListener {
                        override fun onInterstitialAdReady(instanceId: String?) {
                            interstitialListeners[instanceId]?.onInterstitialAdReady(instanceId)
                        }

                        override fun onInterstitialAdLoadFailed(
                            instanceId: String?,
                            ironSourceError: IronSourceError?
                        ) {
                            interstitialListeners[instanceId]?.onInterstitialAdLoadFailed(
                                instanceId,
                                ironSourceError
                            )
                        }

                        override fun onInterstitialAdOpened(instanceId: String?) {
                            interstitialListeners[instanceId]?.onInterstitialAdOpened(instanceId)
                        }

                        override fun onInterstitialAdClosed(instanceId: String?) {
                            interstitialListeners[instanceId]?.onInterstitialAdClosed(instanceId)
                        }

                        override fun onInterstitialAdShowFailed(
                            instanceId: String?,
                            ironSourceError: IronSourceError?
                        ) {
                            interstitialListeners[instanceId]?.onInterstitialAdShowFailed(
                                instanceId,
                                ironSourceError
                            )
                        }

                        override fun onInterstitialAdClicked(instanceId: String?) {
                            interstitialListeners[instanceId]?.onInterstitialAdClicked(instanceId)
                        }
                    }
                }

                IronSource.setISDemandOnlyInterstitialListener(interstitialProxy)
            } catch (ignored: Exception) {
            }
        }
    }

    init {
        this.key = key
    }

    override val adNetworkKey: String get() {
        return key
    }

    override val adNetworkName: String get() {
        return "IronSource"
    }

    /**
     * Parameter checking is delegated to AdNetworkSetting under the IRONSOURCE network.
     */
    override fun isCheckParams(extras: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", logPrefix() + ": init")
        // With no current activity, init returns without notifying failure and without saving any
        // state.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        val appKey = extras?.getString("app_key")
        // Only a missing key fails here; any string that is present is passed on to IronSource.
        if (appKey == null) {
            LogUtil.e("adfurikun", logPrefix() + ": init is failed. app_key is empty")
            notifyInitFailed(logPrefix() + ": init is failed. app_key is empty")
            return
        }

        // INITIALIZING is saved before the IronSource call and NOTHING after the version is read,
        // so the state brackets the whole init.
        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        instanceId = extras?.getString("instance_id")
        // One call initialises the rewarded video, interstitial and banner units with the
        // application context, not the activity.
        IronSource.initISDemandOnly(
            activity.applicationContext,
            appKey,
            IronSource.AD_UNIT.REWARDED_VIDEO,
            IronSource.AD_UNIT.INTERSTITIAL,
            IronSource.AD_UNIT.BANNER
        )
        AdNetworkSetting.setIronSource()
        // The set*Listener methods keep the first registration of an id. Dropping any
        // registration left by an earlier worker with the same id lets this worker's next preload
        // register its own listener.
        when {
            isInterstitial() -> removeInterstitialListener(instanceId)
            else -> removeRewardListener(instanceId)
        }
        // The version is read after initISDemandOnly, then logged.
        mSdkVersion = IronSourceUtils.getSDKVersion()
        LogUtil.d("adfurikun", logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)
        LogUtil.d("adfurikun", logPrefix() + ": init success")
        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
    }

    /**
     * Only this worker's map entry for its ad type is removed; the shared proxy stays installed as
     * IronSource's listener.
     */
    override fun destroy() {
        super.destroy()
        when {
            isInterstitial() -> removeInterstitialListener(instanceId)
            else -> removeRewardListener(instanceId)
        }
    }

    /**
     * Readiness comes from IronSource for this instance id, not from any flag set by the load
     * callbacks.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = when {
            isInterstitial() -> IronSource.isISDemandOnlyInterstitialReady(instanceId)
            else -> IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.d("adfurikun", logPrefix() + ": try isPrepared: " + isPrepared)
        return isPrepared
    }

    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)
        // Pauses only while this worker is playing and not already paused, and only for a non-null
        // activity.
        if (activity == null || !mIsPlaying || !pausedActivityName.isNullOrBlank()) {
            return
        }
        pausedActivityName = activity.javaClass.name
        IronSource.onPause(activity)
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)
        // A null activity yields an empty name, which can't match the non-blank name checked next,
        // so nothing resumes.
        val destroyedName = activity?.javaClass?.name.orEmpty()
        if (!pausedActivityName.isNullOrBlank() && pausedActivityName == destroyedName) {
            // Resuming clears the name, letting the next activity created during play pause
            // IronSource again.
            IronSource.onResume(activity)
            pausedActivityName = null
        }
    }

    override fun play() {
        super.play()
        // mIsPlaying is set before the show call so notifyActivityCreated can pause IronSource for
        // an activity opened by the ad.
        mIsPlaying = true
        // Cleared so a pause left over from an earlier play does not block a pause during this
        // one.
        pausedActivityName = null
        when {
            isInterstitial() -> {
                if (interstitialListener == null) {
                    interstitialListener = InterstitialEventListener(this)
                }
                // This worker's listener is registered unless it is already, and the proxy is
                // installed again, so each event reaches the worker of its instance id.
                setInterstitialListener(instanceId, interstitialListener)
                IronSource.showISDemandOnlyInterstitial(instanceId)
            }
            else -> {
                if (rewardListener == null) {
                    rewardListener = RewardEventListener(this)
                }
                setRewardListener(instanceId, rewardListener)
                IronSource.showISDemandOnlyRewardedVideo(instanceId)
            }
        }
    }

    override fun preload() {
        // A second preload while one is loading is skipped before super.preload runs.
        if (mIsLoading) {
            LogUtil.d("adfurikun", logPrefix() + ": preload - already loading... skip")
            return
        }
        // Without a current activity, preload returns before super.preload, so nothing is marked
        // as loading.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        super.preload()
        when {
            isInterstitial() -> {
                // Created once per worker and reused, so the object registered in the static map
                // is the one play() routes to.
                if (interstitialListener == null) {
                    interstitialListener = InterstitialEventListener(this)
                }
                setInterstitialListener(instanceId, interstitialListener)
                // The listener is registered before the load call, so load callbacks for this id
                // can find it in the map.
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
            }
            else -> {
                if (rewardListener == null) {
                    rewardListener = RewardEventListener(this)
                }
                setRewardListener(instanceId, rewardListener)
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }
}
