/*
 * Subclasses the Google Mobile Ads video lifecycle callbacks, where each override only calls
 * super, so no video event is passed on.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.VideoController

class AdMobVideoLifecycleCallbacks: VideoController.VideoLifecycleCallbacks() {

    override fun onVideoEnd()  { super.onVideoEnd() }
    override fun onVideoMute(muted: Boolean) { super.onVideoMute(muted) }
    override fun onVideoPause() { super.onVideoPause() }
    override fun onVideoPlay() { super.onVideoPlay() }
    override fun onVideoStart() { super.onVideoStart() }

}
