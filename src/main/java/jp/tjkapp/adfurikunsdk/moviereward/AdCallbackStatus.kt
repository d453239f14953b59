package jp.tjkapp.adfurikunsdk.moviereward

/**
 * State of an ad offer's callback screen. TaskRunnable kind 0 marks the offer invoked and, when no
 * screen of the app is up, starts [displayChecker], the check that the ad screen is displayed.
 */
class AdCallbackStatus(private val displayChecker: Runnable?) {
    var isInvokeAdOffer = false
    var isActivityRunning = false
    var isFragmentVisible = false
    var isApplicationInForeground = false
    var currentCallActName: String? = null
    var isCheckScreenDisplay = false
    var displayCheckActName: String? = null

    fun isDisplayChecker(): Boolean = displayChecker != null

    fun startAdScreenDisplayCheck() {
        displayChecker?.let { AdfurikunSdk.mainThreadHandler?.post(it) }
    }
}
