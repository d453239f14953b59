/*
 * Lists the playback and click events an RTB ad can send as tracking.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb;

public enum RtbTrackingEventType {
    MUTE,
    UN_MUTE,
    PAUSE,
    RESUME,
    SKIP,
    LOADED,
    START,
    COMPLETE,
    CLOSE_LINEAR,
    CLICK_VIDEO,
    CLICK_ENDCARD,
    CREATIVE_VIEW
}
