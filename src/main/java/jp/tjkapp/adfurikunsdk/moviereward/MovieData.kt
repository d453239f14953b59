package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The ad a play callback is about: the frame's app id and the network that plays it.
 */
class MovieData(val appId: String?, val adNetworkKey: String, val adNetworkName: String) {
    override fun toString(): String = "MovieData(appId=$appId, adNetworkKey=$adNetworkKey, adNetworkName=$adNetworkName)"
}
