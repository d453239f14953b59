/*
 * Builds a beacon URL from a template by filling three placeholders, then hands it to the shared
 * event tracker base, which is set up here as a beacon tracker that uses POST.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader;
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil;
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase;

import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class GlossomAdsRTBBeaconTracker extends GlossomAdsEventTrackerBase {
    public GlossomAdsRTBBeaconTracker() {
        super(GlossomAdsEventTrackerBase.TrackerType.BEACON, "GlossomAdsLibrary_Beacon", "beacon", "glossomAdsLibraryBeacon", 10, 2, 4, GlossomAdsLoader.HttpMethod.POST);
    }

    public final void sendEvent(String url, String eventType, String placementId) {
        // The range is inclusive, so the value has at most 8 digits; padStart pads it to 8, for
        // example 4217 becomes 00004217.
        IntRange cacheBusting = new IntRange(0, 99999999);
        Random defaultGenerator = Random.Default;
        int randomValue;
        try {
            randomValue = RandomKt.nextInt(defaultGenerator, cacheBusting);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        // Replacement is case-sensitive and covers every occurrence; a URL without the placeholder
        // passes through unchanged.
        String replaceParam = StringsKt.replace(url, "[CACHEBUSTING]", StringsKt.padStart(String.valueOf(randomValue), 8, '0'), false);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Timestamps use the device's local zone, and SimpleDateFormat writes its offset as
        // something like +0900 before the rewrite below.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String timestamp = simpleDateFormat.format(new Date());
        // Turn the zone offset "+hhmm" into "+hh:mm"
        String replaceAll = Pattern.compile("(\\+|-)(\\d{2})(\\d{2})$").matcher(timestamp).replaceAll("$1$2:$3");
        replaceParam = StringsKt.replace(replaceParam, "[TIMESTAMP]", replaceAll, false);
        SharedPreferences sharedPreferences = GlossomAdsPreferencesUtil.getSharedPreferences(AdfurikunSdk.INSTANCE.getAppContext$sdk_release(), "GlossomAdsLibrary");
        // LIMITADTRACKING becomes 1 only when the stored idfa_limit flag is true; missing
        // preferences or a missing flag give 0.
        super.sendEvent(StringsKt.replace(replaceParam, "[LIMITADTRACKING]", (sharedPreferences != null ? sharedPreferences.getBoolean("idfa_limit", false) : false) ? "1" : "0", false), eventType, placementId, 0);
    }
}
