package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded native ad as the host receives it: the network that filled it, its user ad id and its
 * media type ("Movie" or "Image"). The worker that loaded it is what the player view shows.
 */
open class AdfurikunNativeAdInfo internal constructor(
    internal val nativeAdWorker: NativeAdWorker?,
    val adNetworkKey: String,
    val userAdId: String?
) {
    var mediaTypeStatus: String = ""
}
