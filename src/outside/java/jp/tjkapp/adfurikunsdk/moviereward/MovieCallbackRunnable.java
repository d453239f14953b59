/*
 * Runnable that forwards a playback event to the movie object's listener: mode 0 reports that
 * playing finished, and any other mode reports that playing started. AdfurikunMovieObject converts
 * the movie data before it is delivered.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieCallbackRunnable implements Runnable {
    public final int mode;
    public final AdfurikunMovieObject movieObject;
    public final MovieData movieData;
    public MovieCallbackRunnable(AdfurikunMovieObject movieObject, MovieData data, int mode) {
        this.mode = mode;
        this.movieObject = movieObject;
        this.movieData = data;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // The listener is read when the task runs, so a listener set or cleared after
                // posting is honoured; a null listener means the event is dropped.
                AdfurikunMovieObjectListener listener = this.movieObject.listener;
                if (listener != null) {
                    listener.onFinishedPlaying(AdfurikunMovieObject.convertMovieData(this.movieData));
                }
            } break;
            default: {
                AdfurikunMovieObjectListener listener = this.movieObject.listener;
                if (listener != null) {
                    listener.onStartPlaying(AdfurikunMovieObject.convertMovieData(this.movieData));
                }
            } break;
        }
    }
}
