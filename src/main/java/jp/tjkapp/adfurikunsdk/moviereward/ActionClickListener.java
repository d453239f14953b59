/*
 * Click handler whose integer mode picks which ad link to open in an external browser: the privacy
 * policy (mode 0) or landing page (modes 1 and 2) of the in-house native ad, the privacy policy
 * (mode 3) or landing page (mode 4) of the reward ad, and, for any other mode, the opt-out URL of
 * the RTB ad content. Each branch reads the worker from a static field on its ad class at click
 * time, so the handler follows whichever worker is current rather than one captured at
 * construction. The in-house landing-page branches also report the click back to the worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.view.View;

import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd;
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent;
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbExtOptOut;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; values 0 to 4 select a branch, and every other value, negative ones
     * included, falls to the RTB opt-out branch.
     */
    public final int mode;
    public ActionClickListener(int mode) {
        this.mode = mode;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0: {
                // Starts empty so that a missing worker or a null URL still leads to an open call,
                // made with an empty string.
                String url = "";
                NativeAdWorker_9998 worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                if (worker != null) {
                    url = worker.getPrivacyPolicyUrl();
                    if (url == null) {
                        url = "";
                    }
                }
                Util.Companion.openExternalBrowser(url);
            } break;
            case 1: {
                NativeAdWorker_9998 worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                NativeAdWorker_9998.ClickValidTiming timing = null;
                if (worker != null) {
                    timing = worker.getClickValidTiming();
                }
                // Mode 1 opens the landing page only when the worker's click timing is ALWAYS; a
                // null worker leaves timing null, which fails this check, so nothing happens.
                if (timing == NativeAdWorker_9998.ClickValidTiming.ALWAYS) {
                    // The static field is re-read before each use, so a worker replaced or cleared
                    // in between is seen here.
                    worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                    if (worker != null) {
                        String lpUrl = worker.getLpUrl();
                        if (lpUrl != null) {
                            // The click is reported to the worker only when the browser open
                            // returns true, so a failed open is not counted as a click.
                            if (Util.Companion.openExternalBrowser(lpUrl)) {
                                worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                                if (worker != null) {
                                    worker.onClick();
                                }
                            }
                        }
                    }
                }
            } break;
            case 2: {
                // Mode 2 is mode 1 without the timing check: the landing page opens whenever a
                // worker and a URL exist.
                NativeAdWorker_9998 worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                if (worker != null) {
                    String lpUrl = worker.getLpUrl();
                    if (lpUrl != null) {
                        if (Util.Companion.openExternalBrowser(lpUrl)) {
                            worker = AdfurikunInHouseNativeAd.nativeAdWorker;
                            if (worker != null) {
                                worker.onClick();
                            }
                        }
                    }
                }
            } break;
            case 3: {
                StringBuilder url = new StringBuilder();
                AdNetworkWorker_9998 worker = AdfurikunRewardAd.sAdNetworkWorker;
                if (worker != null) {
                    String privacyPolicyUrl = worker.getPrivacyPolicyUrl();
                    if (privacyPolicyUrl == null) {
                        privacyPolicyUrl = "";
                    }
                    url.append(privacyPolicyUrl);
                }
                // Without a worker the URL stays empty, but opening is still attempted.
                //noinspection ConstantConditions
                Util.Companion.openExternalBrowser(url.toString());
            } break;
            case 4: {
                AdNetworkWorker_9998 worker = AdfurikunRewardAd.sAdNetworkWorker;
                // Unlike modes 1 and 2, this reward-ad branch ignores the result of the open and
                // never reports a click to the worker.
                if (worker != null && worker.getClickValidTiming() == AdNetworkWorker_9998.ClickValidTiming.ALWAYS) {
                    worker = AdfurikunRewardAd.sAdNetworkWorker;
                    if (worker != null) {
                        String lpUrl = worker.getLpUrl();
                        if (lpUrl != null) {
                            Util.Companion.openExternalBrowser(lpUrl);
                        }
                    }
                }
            } break;
            default: {
                // Worker, content, opt-out object and URL may each be null; any null in that chain
                // keeps this empty default, which is still passed to the browser call.
                String privacyPolicyLinkUrl = "";
                AdNetworkWorker_Rtb worker = AdfurikunRTBAd.adNetworkWorker;
                if (worker != null) {
                    RtbContent rtbContent = worker.getRtbContent();
                    if (rtbContent != null) {
                        RtbExtOptOut optOut = rtbContent.getOptOut();
                        if (optOut != null) {
                            String url = optOut.getUrl();
                            if (url != null) {
                                privacyPolicyLinkUrl = url;
                            }
                        }
                    }
                }
                Util.Companion.openExternalBrowser(privacyPolicyLinkUrl);
            } break;
        }
    }
}
