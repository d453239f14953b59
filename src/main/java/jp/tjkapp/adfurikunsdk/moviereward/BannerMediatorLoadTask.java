/*
 * Runnable for a banner mediator's load. Type 0 asks for ad info using the server's cache
 * expiration settings. Any other type checks whether ad info has arrived, reports
 * API_REQUEST_FAILURE if it has not, and then clears the loading flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class BannerMediatorLoadTask implements Runnable {
    public final int type;
    public final BannerMediator mediator;

    public BannerMediatorLoadTask(BannerMediator mediator, int type) {
        this.type = type;
        this.mediator = mediator;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                mediator.requestGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                return;
            default:
                {
                    // reports a failure when no ad info has arrived
                    GetInfo getInfo = mediator.getMGetInfo();
                    // A null GetInfo and a GetInfo whose ad info is null both count as a failed
                    // request.
                    if ((getInfo != null ? getInfo.getAdInfo() : null) == null) {
                        mediator.notifyLoadError(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE));
                    }
                    // Runs on both paths and after any error notification, so the loading flag is
                    // still set while the error is delivered.
                    mediator.setMIsLoading(false);
                    return;
                }
        }
    }
}
