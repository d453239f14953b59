package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Base of the banner and rectangle workers: one class per network serves both slots, the ad type
 * of the configuration tells which size to ask for.
 */
abstract class BannerWorker : NativeAdWorker() {
    var mIsViewableCheckStarted = false

    fun isRectangle(): Boolean = mGetInfo?.adType == AdfurikunSdk.AD_TYPE_RECTANGLE

    fun isBanner(): Boolean = !isRectangle()

    override fun destroy() {
        mIsViewableCheckStarted = false
        super.destroy()
    }
}
