/*
 * Runs on the ad's handler to do one of two playback jobs chosen by type. Type 0 reports how many
 * whole seconds have passed since playback started, then reposts the ad's playedTask, so the
 * report repeats every playedEventInterval seconds until that task or the handler is null. Any
 * other type sizes the video view and the end card to the screen. It takes the video size from the
 * RTB content media and falls back to the media player when that size is missing.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.RelativeLayout;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb;
import jp.tjkapp.adfurikunsdk.moviereward.Util;

public final class RtbPlaybackTask implements Runnable {
    public final int type;
    public final AdfurikunRTBAd ad;

    public RtbPlaybackTask(AdfurikunRTBAd adfurikunRTBAd, int type) {
        this.type = type;
        this.ad = adfurikunRTBAd;
    }

    @Override
    public final void run() {
        AdfurikunRTBAd adfurikunRTBAd = this.ad;
        switch (this.type) {
            case 0:
                adfurikunRTBAd.lastEventMillis = System.currentTimeMillis();
                // Integer division drops the remainder: a start of 10000 ms and a now of 25500 ms
                // gives 15 seconds.
                long elapsedSeconds = (adfurikunRTBAd.lastEventMillis - adfurikunRTBAd.startMillis) / 1000;
                AdNetworkWorker_Rtb worker = AdfurikunRTBAd.adNetworkWorker;
                if (worker != null) {
                    worker.sendPlayedIntervalEvent((int) elapsedSeconds);
                }
                RtbPlaybackTask playedTask = adfurikunRTBAd.playedTask;
                if (playedTask != null) {
                    Handler handler = adfurikunRTBAd.handler;
                    if (handler != null) {
                        // Schedule the next played-interval event
                        handler.postDelayed(playedTask, adfurikunRTBAd.playedEventInterval * 1000L);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Fit the video view and the end card to the current screen size
                try {
                    Point displaySize = Util.Companion.getDisplaySize(adfurikunRTBAd);
                    int screenWidth = displaySize.x;
                    int screenHeight = displaySize.y;
                    int videoHeight = 0;
                    int width;
                    RtbContent rtbContent;
                    RtbVideo video;
                    RtbMedia media;
                    AdNetworkWorker_Rtb worker2 = AdfurikunRTBAd.adNetworkWorker;
                    // Any null link from the worker down to the media leaves the width at 0, which
                    // the checks below treat as unknown.
                    if (worker2 == null || (rtbContent = worker2.getRtbContent()) == null || (video = rtbContent.getVideo()) == null || (media = video.getMedia()) == null) {
                        width = 0;
                    } else {
                        width = media.getWidth();
                    }
                    adfurikunRTBAd.videoWidth = width;
                    int height;
                    RtbContent rtbContent2;
                    RtbVideo video2;
                    RtbMedia media2;
                    AdNetworkWorker_Rtb worker3 = AdfurikunRTBAd.adNetworkWorker;
                    if (worker3 == null || (rtbContent2 = worker3.getRtbContent()) == null || (video2 = rtbContent2.getVideo()) == null || (media2 = video2.getMedia()) == null) {
                        height = 0;
                    } else {
                        height = media2.getHeight();
                    }
                    adfurikunRTBAd.videoHeight = height;
                    MediaPlayer mediaPlayer = adfurikunRTBAd.mediaPlayer;
                    // The player is asked only when either size from the content is not positive,
                    // and then both sizes come from the player, so a media width of 640 with a
                    // height of 0 gives way to the player's own pair.
                    if (mediaPlayer != null && (adfurikunRTBAd.videoWidth <= 0 || adfurikunRTBAd.videoHeight <= 0)) {
                        adfurikunRTBAd.videoWidth = mediaPlayer.getVideoWidth();
                        MediaPlayer currentPlayer = adfurikunRTBAd.mediaPlayer;
                        if (currentPlayer != null) {
                            // If the player field became null after the width was read, the height
                            // stays 0 and the texture view is not resized below.
                            videoHeight = currentPlayer.getVideoHeight();
                        }
                        adfurikunRTBAd.videoHeight = videoHeight;
                    }
                    // Resizing needs all four sizes to be positive; otherwise the texture view
                    // keeps its old layout while the end card is still resized.
                    if (screenWidth > 0 && screenHeight > 0 && adfurikunRTBAd.videoWidth > 0 && adfurikunRTBAd.videoHeight > 0) {
                        Point convertMoviePlayerSizeByScreen = Util.Companion.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, adfurikunRTBAd.videoWidth, adfurikunRTBAd.videoHeight);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(convertMoviePlayerSizeByScreen.x, convertMoviePlayerSizeByScreen.y);
                        // CENTER_IN_PARENT keeps the scaled view centred on the screen.
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        if (adfurikunRTBAd.mediaPlayer != null && adfurikunRTBAd.textureView != null) {
                            adfurikunRTBAd.textureView.setLayoutParams(layoutParams);
                        }
                    }
                    if (!adfurikunRTBAd.endCardEmpty && adfurikunRTBAd.endCardView != null) {
                        adfurikunRTBAd.endCardView.changeSize(screenWidth, screenHeight);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }
}
