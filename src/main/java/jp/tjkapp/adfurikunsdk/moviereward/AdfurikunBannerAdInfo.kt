package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded banner ad as the host receives it in onBannerLoadFinish.
 */
class AdfurikunBannerAdInfo internal constructor(
    nativeAdWorker: NativeAdWorker?,
    adNetworkKey: String,
    userAdId: String?
) : AdfurikunNativeAdInfo(nativeAdWorker, adNetworkKey, userAdId)
