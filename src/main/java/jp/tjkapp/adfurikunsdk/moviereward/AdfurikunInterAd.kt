package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * Interstitial ad screen, whose close button NativeAdClickListener's other modes handle. Nothing
 * shows it in this version.
 */
abstract class AdfurikunInterAd : Activity() {
    abstract fun onClose()

    companion object
}
