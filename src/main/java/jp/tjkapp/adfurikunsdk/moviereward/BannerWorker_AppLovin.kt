package jp.tjkapp.adfurikunsdk.moviereward

/**
 * AppLovin banner worker, named by AppLovinClickListener's other types. No configured network
 * creates one in this version.
 */
abstract class BannerWorker_AppLovin : BannerWorker()
