/*
 * Runnable that reports a successful prepare for an app id: type 0 calls onPrepareSuccess on
 * AdfurikunSdk.primaryListener and any other type calls it on secondaryListener. The listener is
 * read from the static field when run executes, and nothing happens if it is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class PrepareSuccessNotifier implements Runnable {
    public final int type;
    public final String appId;

    public PrepareSuccessNotifier(String appId, int type) {
        this.type = type;
        this.appId = appId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                AdfurikunListener primaryListener = AdfurikunSdk.primaryListener;
                if (primaryListener != null) {
                    primaryListener.onPrepareSuccess(appId);
                    return;
                }
                return;
            default:
                AdfurikunListener secondaryListener = AdfurikunSdk.secondaryListener;
                if (secondaryListener != null) {
                    secondaryListener.onPrepareSuccess(appId);
                    return;
                }
                return;
        }
    }
}
