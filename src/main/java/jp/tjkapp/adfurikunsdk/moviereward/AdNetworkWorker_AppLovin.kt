package jp.tjkapp.adfurikunsdk.moviereward

/**
 * AppLovin video worker, named by AppLovinClickListener type 0. No configured network creates one
 * in this version.
 */
abstract class AdNetworkWorker_AppLovin : AdNetworkWorker()
