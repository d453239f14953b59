/*
 * Runnable that performs one of two mediator steps chosen by mode: 0 requests ad info with server
 * cache settings, and any other value checks whether ad info has arrived, reports an API request
 * failure if it has not, and then clears the loading flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieMediatorTask implements Runnable {
    public final int mode;
    public final MovieMediator mediator;
    public MovieMediatorTask(MovieMediator mediator, int mode) {
        this.mode = mode;
        this.mediator = mediator;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                mediator.requestGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
            } break;
            default: {
                GetInfo getInfo = mediator.getMGetInfo();
                AdInfo adInfo = null;
                if (getInfo != null) {
                    adInfo = getInfo.getAdInfo();
                }
                // A missing GetInfo and a missing AdInfo are both treated as a failed request.
                if (adInfo == null) {
                    AdfurikunMovieError reason = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE);
                    mediator.notifyLoadError(reason);
                }
                // Cleared whether or not an error was reported.
                mediator.setMIsLoading(false);
            } break;
        }
    }
}
