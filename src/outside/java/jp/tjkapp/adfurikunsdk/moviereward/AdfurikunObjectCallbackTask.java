/*
 * Delivers one AdfurikunObject listener callback for a MovieData: start of playing for action 0,
 * finish for 1, and ad close for any other value. The data is converted with
 * AdfurikunObject.convertMovieData before delivery. The listener is read from the parent object
 * when the task runs, not when it is built, so whatever is set at run time is what gets called.
 * With no listener set, the task does nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

// Delivers one AdfurikunObject listener callback for the given movie data, if a listener is set.
public final class AdfurikunObjectCallbackTask implements Runnable {

    public final int action;
    public final AdfurikunObject adObject;
    public final MovieData movieData;

    /**
     * The constructor takes action last, after the object and movie data.
     */
    public AdfurikunObjectCallbackTask(AdfurikunObject adObject, MovieData movieData, int action) {
        this.action = action;
        this.adObject = adObject;
        this.movieData = movieData;
    }

    @Override
    public final void run() {
        AdfurikunObject parent = adObject;
        switch (action) {
            case 0: {
                AdfurikunObjectListener listener = parent.listener;
                if (listener != null) {
                    listener.onStartPlaying(AdfurikunObject.convertMovieData(movieData));
                }
                return;
            }
            case 1: {
                AdfurikunObjectListener listener = parent.listener;
                if (listener != null) {
                    listener.onFinishedPlaying(AdfurikunObject.convertMovieData(movieData));
                }
                return;
            }
            default: { // onAdClose
                AdfurikunObjectListener listener = parent.listener;
                if (listener != null) {
                    listener.onAdClose(AdfurikunObject.convertMovieData(movieData));
                }
                return;
            }
        }
    }
}
