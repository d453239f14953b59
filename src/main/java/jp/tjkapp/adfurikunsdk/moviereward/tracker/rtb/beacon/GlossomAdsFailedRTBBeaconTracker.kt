package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

/**
 * 送信に失敗したビーコンを再送するクラス
 */
class GlossomAdsFailedRTBBeaconTracker : GlossomAdsFailedEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.BEACON,
    "GlossomAdsLibrary_BeaconFailed",
    "beacon_failed",
    "glossomAdsLibraryBeaconFailed",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
)
