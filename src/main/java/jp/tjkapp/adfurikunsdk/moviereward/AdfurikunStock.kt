package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

/**
 * Keeps an ad offer of one network worker in stock. TaskRunnable kind 8 starts it: the offer is
 * loaded, and a second later loaded again if the worker still has none ready.
 */
class AdfurikunStock(private val worker: AdNetworkWorker) {
    val mAdfurikunAdNetworkKey: String? = worker.adNetworkKey
    var mIsAdOfferFirst = true
    val mGetAdOfferHandler: Handler? = AdfurikunSdk.mainThreadHandler
    val mGetAdOfferHandlerFirstRunnable = Runnable {
        if (!worker.isPrepared()) {
            loadAdOffer()
        }
    }

    fun loadAdOffer() {
        worker.preload()
    }
}
