/*
 * Runnable with the same two steps as the movie mediator task but the modes swapped: 0 checks for
 * loaded ad info, reports an API request failure when it is absent and clears the loading flag,
 * while any other value requests ad info with server cache settings.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class NativeAdMediatorTask implements Runnable {
    public final int mode;
    public final NativeAdMediator mediator;
    public NativeAdMediatorTask(NativeAdMediator mediator, int mode) {
        this.mode = mode;
        this.mediator = mediator;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                GetInfo getInfo = mediator.getMGetInfo();
                AdInfo adInfo = null;
                if (getInfo != null) {
                    adInfo = getInfo.getAdInfo();
                }
                if (adInfo == null) {
                    mediator.notifyLoadError(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE));
                }
                // Runs after any error report, so loading is cleared in both outcomes.
                mediator.setMIsLoading(false);
            } break;
            default: {
                mediator.requestGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
            } break;
        }
    }
}
