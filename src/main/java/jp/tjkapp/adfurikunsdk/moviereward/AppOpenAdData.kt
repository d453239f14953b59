package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The app-open ad given to the listener: the app id and the network that shows it.
 */
class AppOpenAdData(
    val appId: String?,
    val adNetworkKey: String,
    val adNetworkName: String
)
