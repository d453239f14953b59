/*
 * Posts a runnable after a delay, and does nothing when the handler is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

object GlossomAdsHandlerUtils {
    @JvmStatic
    fun postDelayed(handler: Handler?, runnable: Runnable, delayMillis: Long) {
        handler?.postDelayed(runnable, delayMillis)
    }
}
