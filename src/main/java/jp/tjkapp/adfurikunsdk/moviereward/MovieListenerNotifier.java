/*
 * Runnable that sends one playback event for a MovieData to an SDK-wide listener, where type
 * selects both the event and the listener. Types 0 to 2 send finished, close and start to
 * AdfurikunSdk.primaryListener. Type 3, type 4 and every other value send the same three events to
 * secondaryListener. Each case reads its static listener when run executes and does nothing if it
 * is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieListenerNotifier implements Runnable {
    public final int type;
    public final MovieData data;

    public MovieListenerNotifier(MovieData data, int type) {
        this.type = type;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                AdfurikunListener listener = AdfurikunSdk.primaryListener;
                if (listener != null) {
                    listener.onFinishedPlaying(data);
                    return;
                }
                return;
            case 1:
                AdfurikunListener listener2 = AdfurikunSdk.primaryListener;
                if (listener2 != null) {
                    listener2.onAdClose(data);
                    return;
                }
                return;
            case 2:
                AdfurikunListener listener3 = AdfurikunSdk.primaryListener;
                if (listener3 != null) {
                    listener3.onStartPlaying(data);
                    return;
                }
                return;
            // Cases 3 onward mirror cases 0 to 2 in the same order, so subtracting 3 from the type
            // gives the primary counterpart; for example, 4 is close on the secondary listener.
            // Any value above 4 or below 0 falls to the default and sends onStartPlaying.
            case 3:
                AdfurikunListener listener4 = AdfurikunSdk.secondaryListener;
                if (listener4 != null) {
                    listener4.onFinishedPlaying(data);
                    return;
                }
                return;
            case 4:
                AdfurikunListener listener5 = AdfurikunSdk.secondaryListener;
                if (listener5 != null) {
                    listener5.onAdClose(data);
                    return;
                }
                return;
            default:
                AdfurikunListener listener6 = AdfurikunSdk.secondaryListener;
                if (listener6 != null) {
                    listener6.onStartPlaying(data);
                    return;
                }
                return;
        }
    }
}
