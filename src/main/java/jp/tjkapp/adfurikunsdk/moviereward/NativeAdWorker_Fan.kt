package jp.tjkapp.adfurikunsdk.moviereward

/**
 * FAN native worker. Only ViewableCallbackTask 0 reaches it: an event of its ad posted to the main
 * thread, kept as the worker's last event.
 */
class NativeAdWorker_Fan {
    var lastEvent: String? = null

    companion object {
        @JvmStatic
        fun handlePostedEvent(worker: NativeAdWorker_Fan, event: String) {
            LogUtil.d("adfurikun", "NativeAdWorker_Fan: $event")
            worker.lastEvent = event
        }
    }
}
