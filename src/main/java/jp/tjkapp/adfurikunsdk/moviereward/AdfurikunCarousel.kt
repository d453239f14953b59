package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * A carousel of ads. MovieRewardTaskRunnable op 5 hands [mCarouselListener] to [mCarouselView]
 * and plays it.
 */
class AdfurikunCarousel(
    val mCarouselView: AdfurikunCarouselView?,
    var mCarouselListener: AdfurikunCarouselListener?
)

/**
 * The carousel's ad views side by side. play shows them and tells the listener.
 */
class AdfurikunCarouselView(context: Context, private val appId: String?) : LinearLayout(context) {
    private var listener: AdfurikunCarouselListener? = null

    fun setAdfurikunCarouselListener(listener: AdfurikunCarouselListener?) {
        this.listener = listener
    }

    fun play(customParams: Map<String, String>?) {
        visibility = View.VISIBLE
        listener?.onCarouselPlayStart(appId, customParams)
    }
}

interface AdfurikunCarouselListener {
    fun onCarouselPlayStart(appId: String?, customParams: Map<String, String>?)
}
