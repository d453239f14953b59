/*
 * Click handler for the reward ad screen, where type picks the action. Type 0 toggles sound. Type
 * 1 destroys and closes the ad. Type 2 does the same but finishes playback first for image
 * content. Type 3 opens the landing page. Any other value opens the landing page only once clicks
 * count. The landing-page paths read the static AdfurikunRewardAd.sAdNetworkWorker at each step,
 * and they close the ad before opening the browser when that worker's getAdCloseBeforeTransition()
 * is 1 and the URL is non-empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.view.View;

public final class RewardAdClickListener implements View.OnClickListener {
    public final int type;
    public final AdfurikunRewardAd ad;

    public RewardAdClickListener(AdfurikunRewardAd ad, int type) {
        this.type = type;
        this.ad = ad;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (type) {
            case 0:
                {
                    // flips the mute state
                    ad.setSoundEnabled(!ad.soundOn);
                    return;
                }
            case 1:
                {
                    // In both closing paths, destroyAd runs before closeAd.
                    ad.destroyAd();
                    ad.closeAd();
                    return;
                }
            case 2:
                {
                    ad.destroyAd();
                    // Playback is marked finished only for image content, and always
                    // before the ad closes.
                    if (ad.imageContent) {
                        AdNetworkWorker_9998 worker = AdfurikunRewardAd.sAdNetworkWorker;
                        if (worker != null) {
                            worker.finishPlaying();
                        }
                    }
                    ad.closeAd();
                    return;
                }
            case 3:
                {
                    AdNetworkWorker_9998 worker = AdfurikunRewardAd.sAdNetworkWorker;
                    if (worker != null) {
                        String lpUrl = worker.getLpUrl();
                        if (lpUrl != null) {
                            AdNetworkWorker_9998 currentWorker = AdfurikunRewardAd.sAdNetworkWorker;
                            // An empty URL never closes the ad but is still passed to
                            // openExternalBrowser; a null URL skips both.
                            if (currentWorker != null && currentWorker.getAdCloseBeforeTransition() == 1 && lpUrl.length() > 0) {
                                ad.closeAd();
                            }
                            Util.Companion.openExternalBrowser(lpUrl);
                        }
                    }
                    return;
                }
            default:
                {
                    // clicks only count after playback when the worker asks for it
                    AdNetworkWorker_9998 worker = AdfurikunRewardAd.sAdNetworkWorker;
                    // With no worker the timing is null, which is not FINISH, so the check passes;
                    // the null checks that follow then stop the click.
                    if ((worker != null ? worker.getClickValidTiming() : null)
                            != AdNetworkWorker_9998.ClickValidTiming.FINISH || ad.playbackFinished) {
                        AdNetworkWorker_9998 urlWorker = AdfurikunRewardAd.sAdNetworkWorker;
                        if (urlWorker != null) {
                            String lpUrl = urlWorker.getLpUrl();
                            if (lpUrl != null) {
                                AdNetworkWorker_9998 closeWorker = AdfurikunRewardAd.sAdNetworkWorker;
                                // The same close rule as type 3 applies here: the transition value
                                // must be 1 and the URL must be non-empty.
                                if (closeWorker != null && closeWorker.getAdCloseBeforeTransition() == 1 && lpUrl.length() > 0) {
                                    AdNetworkWorker_9998 finishWorker = AdfurikunRewardAd.sAdNetworkWorker;
                                    if (finishWorker != null) {
                                        // Unlike type 3, this path marks playback finished before
                                        // closing, so a click that closes the ad also ends
                                        // playback.
                                        finishWorker.finishPlaying();
                                    }
                                    ad.closeAd();
                                }
                                Util.Companion.openExternalBrowser(lpUrl);
                            }
                        }
                    }
                    return;
                }
        }
    }
}
