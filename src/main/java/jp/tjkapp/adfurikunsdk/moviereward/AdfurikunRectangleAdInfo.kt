package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded rectangle ad as the host receives it in onRectangleLoadFinish.
 */
class AdfurikunRectangleAdInfo internal constructor(
    nativeAdWorker: NativeAdWorker?,
    adNetworkKey: String,
    userAdId: String?
) : AdfurikunNativeAdInfo(nativeAdWorker, adNetworkKey, userAdId)
