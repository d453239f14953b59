/* Stand-in for the maio SDK's IRewardedLoadCallback, for building and testing only. */
package jp.maio.sdk.android.v2.rewarded;

public interface IRewardedLoadCallback {
    void loaded(Rewarded ad);
    void failed(Rewarded ad, int errorCode);
}
