/*
 * Runnable that delivers a playback failure and its error to an SDK-wide listener: type 0 calls
 * onFailedPlaying on AdfurikunSdk.primaryListener and any other type calls it on
 * secondaryListener. The static listener is read when run executes, and if it is null then the
 * failure is dropped without notice.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieFailureNotifier implements Runnable {
    public final int type;
    public final MovieData data;
    public final AdfurikunMovieError error;

    public MovieFailureNotifier(MovieData data, AdfurikunMovieError error, int type) {
        this.type = type;
        this.data = data;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                AdfurikunListener primaryListener = AdfurikunSdk.primaryListener;
                if (primaryListener != null) {
                    primaryListener.onFailedPlaying(data, error);
                    return;
                }
                return;
            default:
                AdfurikunListener secondaryListener = AdfurikunSdk.secondaryListener;
                if (secondaryListener != null) {
                    secondaryListener.onFailedPlaying(data, error);
                    return;
                }
                return;
        }
    }
}
