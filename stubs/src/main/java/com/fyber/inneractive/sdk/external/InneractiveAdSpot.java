/* Stand-in for the Fyber Marketplace SDK's InneractiveAdSpot, for building and testing only. */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** requestAd answers through the RequestListener; a spot id beginning with "nofill" fails with NO_FILL. */
public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    /** What a loaded spot holds. */
    public interface AdContent {
        boolean isVideoAd();
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<InneractiveUnitController> controllers = new ArrayList<>();
    private RequestListener requestListener;
    private String spotId;
    private AdContent content;
    boolean ready;

    InneractiveAdSpot() { }

    public void addUnitController(InneractiveUnitController controller) {
        controllers.add(controller);
        if (controller instanceof InneractiveFullscreenUnitController) ((InneractiveFullscreenUnitController) controller).spot = this;
        if (controller instanceof InneractiveAdViewUnitController) ((InneractiveAdViewUnitController) controller).spot = this;
    }

    public void setRequestListener(RequestListener listener) { this.requestListener = listener; }

    public void requestAd(InneractiveAdRequest request) {
        spotId = request.spotId;
        handler.post(() -> {
            if (requestListener == null) return;
            // Only a null or "nofill"-prefixed spot id, or no unit controller, fails; any other
            // request succeeds without fetching anything, whereas the real SDK fetches an ad and
            // can fail for other reasons.
            if (spotId == null || spotId.startsWith("nofill") || controllers.isEmpty()) {
                requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
                return;
            }
            // Whether the content is video follows only the first controller's type, not a served
            // ad.
            boolean video = controllers.get(0) instanceof InneractiveFullscreenUnitController;
            content = () -> video;
            ready = true;
            requestListener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    public boolean isReady() { return ready; }

    public String getRequestedSpotId() { return spotId; }

    public InneractiveUnitController getSelectedUnitController() { return content == null ? null : controllers.get(0); }

    public AdContent getAdContent() { return content; }

    public void destroy() {
        ready = false;
        content = null;
        requestListener = null;
        controllers.clear();
    }
}
