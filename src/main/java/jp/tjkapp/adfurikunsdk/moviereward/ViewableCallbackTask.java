/*
 * Runs one of three deferred jobs chosen by action, where first and second hold that job's
 * arguments and their types depend on the action: a FAN worker event with its string, a rectangle
 * load error with its error type, or one viewability check step for a ViewableChecker and a view.
 * The check step reads and updates state kept on the checker: the render-started flag, the in-view
 * counter, and the viewable and paused flags. Each run therefore builds on the one before, and
 * repeated runs against the same checker and view are what drive the check forward.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Actions: 0 = FAN worker event, 1 = rectangle load error, otherwise one viewability check step.
public final class ViewableCallbackTask implements Runnable {

    /**
     * Values other than 0 and 1 all fall through to the viewability check step.
     */
    public final int action;
    /**
     * first and second are untyped and are cast in run according to action, so a task built with
     * the wrong types throws ClassCastException when it runs.
     */
    public final Object first;
    public final Object second;

    public ViewableCallbackTask(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                NativeAdWorker_Fan.handlePostedEvent((NativeAdWorker_Fan) first, (String) second);
                return;
            case 1: // report the load error to the rectangle load listener
                RectangleMediatorPassive passive = (RectangleMediatorPassive) first;
                AdfurikunMovieError.MovieErrorType errorType = (AdfurikunMovieError.MovieErrorType) second;
                AdfurikunRectangleLoadListener listener = passive.loadListener;
                if (listener != null) {
                    // The error carries the passive mediator's ad network key, and its app id is
                    // passed alongside; when no load listener is set the error is dropped without
                    // notice.
                    listener.onRectangleLoadError(new AdfurikunMovieError(errorType, passive.adNetworkKey), passive.mAppId);
                    return;
                }
                return;
            default:
                ViewableChecker checker = (ViewableChecker) first;
                View view = (View) second;
                // Start-render fires at most once per checker because the flag is set before the
                // callback runs; it tests the view with 1 rather than with viewablePercent.
                if (!checker.isRenderStarted && checker.isScreenInView(view, 1)) {
                    checker.isRenderStarted = true;
                    Function0<Unit> onStartRenderCallback = checker.getOnStartRenderCallback();
                    if (onStartRenderCallback != null) {
                        onStartRenderCallback.invoke();
                    }
                }
                if (checker.isScreenInView(view, checker.viewablePercent)) {
                    checker.viewableCount++;
                    // viewable once in view for longer than the required time
                    if (checker.checkInterval * checker.viewableCount > checker.viewableTime) {
                        if (!checker.isViewable) {
                            // Checking stops on success only when nobody needs pause or resume
                            // events; otherwise steps keep running so leaving and re-entering the
                            // view can still be reported.
                            if (checker.getOnPauseCallback() == null && checker.getOnResumeCallback() == null) {
                                checker.stopCheckViewable();
                            }
                            LogUtil.Companion.d("adfurikun/ViewableChecker", "viewable check SUCCESS " + checker.targetName);
                            checker.isViewable = true;
                            Function0<Unit> onViewableCallback = checker.getOnViewableCallback();
                            if (onViewableCallback != null) {
                                onViewableCallback.invoke();
                            }
                        } else if (checker.isPaused) {
                            checker.isPaused = false;
                            Function0<Unit> onResumeCallback = checker.getOnResumeCallback();
                            if (onResumeCallback != null) {
                                onResumeCallback.invoke();
                            }
                        }
                    }
                } else {
                    // Leaving the view restarts the streak from zero, and once the checker is
                    // viewable the pause callback is invoked on every out-of-view step, not only
                    // the first.
                    checker.viewableCount = 0L;
                    if (checker.isViewable) {
                        checker.isPaused = true;
                        Function0<Unit> onPauseCallback = checker.getOnPauseCallback();
                        if (onPauseCallback != null) {
                            onPauseCallback.invoke();
                        }
                    }
                }
        }
    }
}
