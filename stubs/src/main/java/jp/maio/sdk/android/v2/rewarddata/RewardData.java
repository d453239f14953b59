/* Stand-in for the maio SDK's RewardData, for building and testing only. */
package jp.maio.sdk.android.v2.rewarddata;

public final class RewardData { }
