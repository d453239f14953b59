/*
 * Runnable that reports a failed prepare for an app id, passing the stored error: type 0 calls
 * onPrepareFailure on AdfurikunSdk.primaryListener and any other type calls it on
 * secondaryListener. The listener is looked up when run executes, so a null listener at that
 * moment leaves the failure unreported.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class PrepareFailureNotifier implements Runnable {
    public final int type;
    public final String appId;
    public final AdfurikunMovieError error;

    /**
     * The parameters come as error, type, appId, which is not the field order, so callers must
     * pass them in this sequence.
     */
    public PrepareFailureNotifier(AdfurikunMovieError error, int type, String appId) {
        this.type = type;
        this.appId = appId;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                AdfurikunListener primaryListener = AdfurikunSdk.primaryListener;
                if (primaryListener != null) {
                    primaryListener.onPrepareFailure(appId, error);
                    return;
                }
                return;
            default:
                AdfurikunListener secondaryListener = AdfurikunSdk.secondaryListener;
                if (secondaryListener != null) {
                    secondaryListener.onPrepareFailure(appId, error);
                    return;
                }
                return;
        }
    }
}
