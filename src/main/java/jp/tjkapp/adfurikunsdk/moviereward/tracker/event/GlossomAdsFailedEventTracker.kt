package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

/**
 * イベントの送信に失敗したイベントを再送するクラス
 */
class GlossomAdsFailedEventTracker : GlossomAdsFailedEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.EVENT,
    "GlossomAdsLibrary_EventFailed",
    "event_failed",
    "glossomAdsLibraryEventFailed",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
)
