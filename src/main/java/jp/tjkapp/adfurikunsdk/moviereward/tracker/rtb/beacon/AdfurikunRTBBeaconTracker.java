/*
 * Holds the process-wide pair of beacon trackers: beaconTracker sends RTB beacons, and
 * failedBeaconTracker takes over any beacon whose retries run out. The static initializer wires
 * each tracker to a listener that logs start, retry and finish events, and on max retries enqueues
 * the beacon into failedBeaconTracker. Callers go through INSTANCE to send events or to clear data
 * on both trackers.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon;

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil;
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase;

public final class AdfurikunRTBBeaconTracker {
    private static final String mClassName = "AdfurikunRTBBeaconTracker";
    /**
     * Both trackers are created before the listeners and the static block, so the listeners can
     * enqueue into failedBeaconTracker as soon as they are attached.
     */
    public static final GlossomAdsRTBBeaconTracker beaconTracker = new GlossomAdsRTBBeaconTracker();
    public static final GlossomAdsFailedRTBBeaconTracker failedBeaconTracker = new GlossomAdsFailedRTBBeaconTracker();
    public static boolean initialized;
    public static final AdfurikunRTBBeaconTracker INSTANCE = new AdfurikunRTBBeaconTracker();
    public static final GlossomAdsEventTrackerBase.GlossomAdsEventListener trackerListener = new GlossomAdsEventTrackerBase.GlossomAdsEventListener() {
        @Override
        public void onFinishEvent(String url, boolean isSuccess, String identifier) {
            LogUtil.Companion.i("adfurikun",
                    mClassName + ".mTracker: onFinishEvent url= " + url + ", isSuccess= " + isSuccess);
        }

        @Override
        public void onMaxRetryCount(String url, String identifier, int retryCount, String eventType, int bodyCompression) {
            // A beacon that runs out of retries moves to failedBeaconTracker, carrying its retry
            // count and body compression.
            failedBeaconTracker.enqueue(url, identifier, retryCount, eventType, bodyCompression);
        }

        @Override
        public void onRetryEvent(String url, int retryCount, int maxRetryCount, boolean isLastExecution, String identifier) {
            LogUtil.Companion.i("adfurikun",
                    mClassName + ".mTracker: onRetryEvent url= " + url + ", retryCount= " + retryCount);
        }

        @Override
        public void onStartEvent(String url, String identifier) {
            LogUtil.Companion.i("adfurikun", mClassName + ".mTracker: onStartEvent url= " + url);
        }
    };
    /**
     * Works like trackerListener but logs under its own label; its max-retry case also enqueues
     * into failedBeaconTracker, the tracker it listens to.
     */
    public static final GlossomAdsEventTrackerBase.GlossomAdsEventListener failedTrackerListener = new GlossomAdsEventTrackerBase.GlossomAdsEventListener() {
        @Override
        public void onFinishEvent(String url, boolean isSuccess, String identifier) {
            LogUtil.Companion.i("adfurikun",
                    mClassName + ".mFailedTracker: onFinishEvent url= " + url + ", isSuccess= " + isSuccess);
        }

        @Override
        public void onMaxRetryCount(String url, String identifier, int retryCount, String eventType, int bodyCompression) {
            failedBeaconTracker.enqueue(url, identifier, retryCount, eventType, bodyCompression);
        }

        @Override
        public void onRetryEvent(String url, int retryCount, int maxRetryCount, boolean isLastExecution, String identifier) {
            LogUtil.Companion.i("adfurikun",
                    mClassName + ".mFailedTracker: onRetryEvent url= " + url + ", retryCount= " + retryCount);
        }

        @Override
        public void onStartEvent(String url, String identifier) {
            LogUtil.Companion.i("adfurikun", mClassName + ".mFailedTracker: onStartEvent url= " + url);
        }
    };

    static {
        // Static fields initialize in source order, so this block runs after both listeners exist;
        // if it were placed above them, init would attach null listeners.
        AdfurikunRTBBeaconTracker.INSTANCE.init();
    }

    public final void clearEventData() {
        beaconTracker.clearEventData();
        failedBeaconTracker.clearEventData();
    }

    public final void init() {
        // Guarded by initialized, so a second call keeps the listeners that are already set.
        if (!initialized) {
            beaconTracker.setGlossomAdsEventListener(trackerListener);
            failedBeaconTracker.setGlossomAdsEventListener(failedTrackerListener);
            initialized = true;
        }
    }

    /**
     * True means the tracker's sendEvent returned without throwing; whether the beacon reached the
     * server is reported later through trackerListener's onFinishEvent.
     */
    public final boolean sendEvent(String url, String eventType, String identifier) {
        try {
            beaconTracker.sendEvent(url, eventType, identifier);
            return true;
        } catch (Exception e) {
            LogUtil.Companion.e("adfurikun", "");
            return false;
        }
    }
}
