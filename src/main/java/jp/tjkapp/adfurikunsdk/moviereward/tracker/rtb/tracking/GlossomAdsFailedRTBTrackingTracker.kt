package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

/**
 * 送信に失敗したトラッキングURLを再送するクラス
 */
class GlossomAdsFailedRTBTrackingTracker : GlossomAdsFailedEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.TRACKING,
    "GlossomAdsLibrary_TrackingFailed",
    "tracking_failed",
    "glossomAdsLibraryTrackingFailed",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.GET
)
