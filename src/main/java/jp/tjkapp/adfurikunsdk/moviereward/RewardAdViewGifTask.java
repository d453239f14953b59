/*
 * Runnable with two roles for an animated reward ad view. Type 0 copies the current frame bitmap
 * into the view. Any other type runs the frame loop that fills that bitmap. For each frame, the
 * loop asks the view's GifDecoder for the bitmap and its delay, posts the view's mDrawTask to the
 * main-thread handler, and sleeps for the delay. The view's mCanvasBitmap, mGifDecoder, mDrawTask
 * and isShowGifFlag are shared between the loop's thread and the posted draws.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.graphics.Bitmap;
import android.os.Handler;

public final class RewardAdViewGifTask implements Runnable {
    public final int type;
    public final AdfurikunRewardAdView view;

    public RewardAdViewGifTask(AdfurikunRewardAdView view, int type) {
        this.type = type;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                {
                    // shows the current frame
                    try {
                        Bitmap bitmap = view.mCanvasBitmap;
                        // A missing or recycled bitmap is skipped, and any exception is swallowed,
                        // so a draw that arrives after teardown does nothing.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            view.setImageBitmap(view.mCanvasBitmap);
                        }
                    } catch (Exception e) {}
                    return;
                }
            default:
                {
                    // steps through the gif frames; a loop count of 0 repeats while the gif is shown
                    AdfurikunRewardAdView.GifDecoder countDecoder = view.mGifDecoder;
                    // A missing decoder gives zero frames, so each pass of the loop body draws
                    // nothing.
                    int frameCount = countDecoder != null ? countDecoder.getMFrameCount() : 0;
                    AdfurikunRewardAdView.GifDecoder loopDecoder = view.mGifDecoder;
                    int loopCount;
                    if (loopDecoder != null) {
                        loopCount = loopDecoder.getMLoopCount();
                    } else {
                        loopCount = 0;
                    }
                    // loop counts passes only when loopCount is nonzero. With loopCount 2, loop
                    // goes 1, 2, 3 and the test fails at 3, so the frames play three times if the
                    // flag stays set.
                    int loop = 0;
                    do {
                        for (int frame = 0; frame < frameCount; frame++) {
                            AdfurikunRewardAdView.GifDecoder frameDecoder = view.mGifDecoder;
                            view.mCanvasBitmap = frameDecoder != null ? frameDecoder.getFrame(frame) : null;
                            AdfurikunRewardAdView.GifDecoder delayDecoder = view.mGifDecoder;
                            int delay;
                            if (delayDecoder != null) {
                                delay = delayDecoder.getDelay(frame);
                            } else {
                                delay = 0;
                            }
                            // Negative delays are clamped to 0 because Thread.sleep throws
                            // IllegalArgumentException for a negative value.
                            if (delay < 0) {
                                delay = 0;
                            }
                            RewardAdViewGifTask drawTask = view.mDrawTask;
                            if (drawTask != null) {
                                Handler handler = AdfurikunSdk.INSTANCE.getMainThreadHandler$sdk_release();
                                if (handler != null) {
                                    // The draw is posted to the main-thread handler rather than
                                    // run here, because this loop sleeps between frames.
                                    handler.post(drawTask);
                                }
                            }
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (loopCount != 0) {
                            loop++;
                        }
                    } while (view.isShowGifFlag && loop <= loopCount);
                    return;
                }
        }
    }
}
