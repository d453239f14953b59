package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * The host's rewarded or interstitial video frame of one app id: load() fetches the frame's
 * configuration (GetInfo) and loads its networks, play() shows a prepared ad, destroy() releases
 * it. Results reach AdfurikunSdk.primaryListener (reward) or secondaryListener (interstitial),
 * and the frame's own listener if one is set.
 */
class MovieMediator(appId: String) : GetInfo.GetInfoListener {
    @JvmField
    val mAppId = appId
    var mGetInfo: GetInfo? = null
    var mIsLoading = false
    private val mMediator = MediatorAuto(appId, this)

    fun setAdfurikunListener(listener: AdfurikunListener?) {
        mMediator.mMovieListener = listener
    }

    fun load() {
        if (mIsLoading) {
            return
        }
        mIsLoading = true
        AdfurikunSdk.mainThreadHandler?.post(MovieMediatorTask(this, 0))
    }

    fun requestGetInfo(settings: GetInfo.CacheExpirationSettings) {
        val getInfo = mGetInfo ?: GetInfo(mAppId, null, -1, UUID.randomUUID().toString()).also {
            it.setGetInfoListener(this)
            mGetInfo = it
        }
        getInfo.getAdInfo(settings)?.let { start(it) }
    }

    override fun updateSuccess(adInfo: AdInfo) {
        AdfurikunSdk.mainThreadHandler?.post { start(adInfo) }
    }

    override fun updateFail(returnCode: Int, message: String?, e: Exception?) {
        LogUtil.d("adfurikun", "MovieMediator($mAppId): getInfo failed $returnCode $message")
        AdfurikunSdk.mainThreadHandler?.post(MovieMediatorTask(this, 1))
    }

    private fun start(adInfo: AdInfo) {
        mMediator.start(adInfo)
        AdfurikunSdk.mainThreadHandler?.post(MovieMediatorTask(this, 1))
    }

    fun notifyLoadError(error: AdfurikunMovieError) {
        LogUtil.i("adfurikun", "onPrepareFailure: [コールバック]動画準備失敗(広告枠ID:$mAppId, $error)")
        AdfurikunSdk.mainThreadHandler?.post(PrepareFailureNotifier(error, 0, mAppId))
        mMediator.mMovieListener?.let { listener -> AdfurikunSdk.mainThreadHandler?.post { listener.onPrepareFailure(mAppId, error) } }
    }

    fun isPrepared(): Boolean = mMediator.isPrepared()

    /**
     * Shows the first prepared ad; false when none is ready.
     */
    @JvmOverloads
    fun play(customParams: Map<String, String>? = null): Boolean = mMediator.play(customParams)

    fun destroy() {
        mMediator.destroy()
        mGetInfo?.destroy()
        mGetInfo = null
        mIsLoading = false
    }
}
