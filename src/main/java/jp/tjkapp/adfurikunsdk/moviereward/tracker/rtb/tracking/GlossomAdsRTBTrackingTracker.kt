/*
 * Sends GET tracking requests for the tracking type. Before each request it fills the
 * [CACHEBUSTING], [TIMESTAMP] and [LIMITADTRACKING] macros in the URL. A null or blank URL sends
 * nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

class GlossomAdsRTBTrackingTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.TRACKING,
    "GlossomAdsLibrary_Tracking",
    "tracking",
    "glossomAdsLibraryTracking",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.GET
) {

    /**
     * トラッキングURLを受け取ってsendEvent()に渡す
     * [CACHEBUSTING],[TIMESTAMP],[LIMITADTRACKING]の3つに対して、3つの処理をする
     */
    fun sendEvent(trackingUrl: String?, uniqueId: String? = null) {
        trackingUrl?.let {
            if (it.isBlank()) {
                return@let
            }

            // cachebustingの実装
            val cachebusting = (0..99999999).random()
            // String.replace swaps every occurrence of the macro, not just the first one.
            var url = it.replace("[CACHEBUSTING]", cachebusting.toString().padStart(8, '0'))

            // トラッキング送信時のtimestampの実装
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            // The pattern letter Z writes the device zone offset as, for example, +0900.
            simpleDateFormat.timeZone = TimeZone.getDefault()
            val timeStamp = simpleDateFormat.format(Date())
            // +HHmmのタイムゾーンである場合に+HH:mmにする
            val regex = "(\\+|-)(\\d{2})(\\d{2})$"
            // The regex splits a trailing +HHmm or -HHmm and adds a colon, so +0900 becomes
            // +09:00.
            val timeZone = Pattern.compile(regex).matcher(timeStamp).replaceAll("$1$2:$3")
            url = url.replace("[TIMESTAMP]", timeZone)

            // idfa_limit:広告トラッキングの可否
            val sharedPreferences = GlossomAdsPreferencesUtil.getSharedPreferences(AdfurikunSdk.appContext, "GlossomAdsLibrary")
            // idfa_limit is read from the "GlossomAdsLibrary" preferences. True gives "1", while
            // false, a missing value or missing preferences give "0".
            val idfaLimit = sharedPreferences?.getBoolean("idfa_limit", false)?.let {
                if (it) {
                    "1"
                } else {
                    "0"
                }
            } ?: run {
                "0"
            }
            url = url.replace("[LIMITADTRACKING]", idfaLimit)

            // No body params are passed, so everything the request carries is in the URL.
            sendEvent(url, null, uniqueId)
        }
    }
}
