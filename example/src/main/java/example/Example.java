/*
 * Drives the ad SDK end to end inside one JUnit test: main runs the test class and exits 1 on any
 * failure, while run starts the ad server, creates the host screen and works through each app id
 * of the configuration in turn. Every wait goes through waitUntil, which advances the main looper
 * via step. step also prints new SDK log lines, builds the activities the SDK starts and taps
 * their close buttons. Listener proxies only record callback names into heard, which await polls,
 * and heard is cleared before each app id.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import jp.tjkapp.adfurikunsdk.moviereward.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import stubs.server.AdServer;

/**
 * The example host app, run under Robolectric: starts the ad server stand-in on the configuration
 * file and content folder (-Dconfig, -Dcontent), initialises the SDK from its Activity, then loads
 * and shows the ads of every app id of the configuration, by its banner_kind, printing each
 * listener callback, the SDK's info logs and each request the server receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Example {
    /** The host app's screen; banner, rectangle and native views go into its layout. */
    public static class HostActivity extends Activity {
        /**
         * Set in onCreate; show appends each ad view here and nothing removes them, so views of
         * earlier app ids stay in the layout.
         */
        LinearLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            setContentView(layout);
        }
    }

    public static void main(String[] args) {
        // Running JUnitCore from a plain main lets the example start without a test launcher, and
        // the exit code 0 or 1 reports whether run passed.
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Real-time limit for each await and for the impression wait in show; each 10 ms real sleep in
     * waitUntil is paired with 100 ms of looper time.
     */
    private static final long WAIT_MS = 20000;
    /**
     * Callback names heard for the current ad; synchronized so a callback made on another thread
     * can add to it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Activities the SDK started, built by step and kept until they finish.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Activities whose close button was already tapped, so step taps each screen at most once.
     */
    private final Set<Activity> closed = new HashSet<>();
    private HostActivity host;
    private AdServer server;
    /**
     * Index into ShadowLog.getLogs up to which entries were already scanned, so each log line is
     * printed at most once.
     */
    private int logsShown;

    @Test
    public void run() throws Exception {
        // Both properties must be set: a missing -Dconfig makes new File(null) throw
        // NullPointerException.
        File config = new File(System.getProperty("config"));
        server = AdServer.start(config, new File(System.getProperty("content")));
        System.out.println("[host] ad server stand-in at " + server.getBaseUrl());
        // Robolectric's device: free disk space, and 2 seconds of playback for every video
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // The second argument is the preparation delay, 0 ms, so a prepared video needs no extra
        // looper time before it can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        // Set before init and before any load, so the SDK's requests go to the local server.
        ApiAccessUtil.setBaseUrl(server.getBaseUrl());
        AdfurikunMovieOptions.INSTANCE.setRegion(AdfurikunSdk.Region.JAPAN);
        // setup() runs create, start, resume and visible, so host.layout exists before any ad view
        // is added.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        AdfurikunSdk.init(host);
        // One looper step lets anything init posted to the main looper run before the first load.
        step();

        JSONObject apps = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        for (Iterator<String> ids = apps.keys(); ids.hasNext(); ) {
            String appId = ids.next();
            // optInt gives 0 for a missing banner_kind, and that value then picks whichever case
            // equals it, or the default.
            int kind = apps.getJSONObject(appId).optInt("banner_kind");
            System.out.println("\n[host] ===== " + appId + ": " + AdfurikunSdk.INSTANCE.getAdTypeName(kind));
            // Cleared per app id so an await never matches a callback of the previous ad.
            heard.clear();
            switch (kind) {
                case AdfurikunSdk.AD_TYPE_REWARD:
                case AdfurikunSdk.AD_TYPE_INTERSTITIAL:
                    movie(appId);
                    break;
                case AdfurikunSdk.AD_TYPE_APP_OPEN: {
                    AdfurikunAppOpenAd appOpen = new AdfurikunAppOpenAd(appId, listener(AdfurikunAppOpenAdListener.class, appId));
                    appOpen.load();
                    // await returns 0 for the first name, 1 for the second and -1 on timeout; only
                    // 0 leads to play.
                    if (await("onPrepareSuccess", "onPrepareFailure") == 0) {
                        appOpen.play(host);
                        await("onAdClose", "onFailedPlaying");
                    }
                    // Reached in every outcome, also after a failed or timed-out load.
                    appOpen.destroy();
                    break;
                }
                case AdfurikunSdk.AD_TYPE_BANNER: {
                    AdfurikunBanner banner = new AdfurikunBanner(host, appId, listener(AdfurikunBannerLoadListener.class, appId));
                    banner.setAdfurikunBannerVideoListener(listener(AdfurikunBannerVideoListener.class, appId));
                    banner.load();
                    if (await("onBannerLoadFinish", "onBannerLoadError") == 0) {
                        show(banner.getBannerView(), () -> banner.play(null), appId);
                    }
                    banner.destroy();
                    break;
                }
                case AdfurikunSdk.AD_TYPE_RECTANGLE: {
                    AdfurikunRectangle rectangle = new AdfurikunRectangle(host, appId, listener(AdfurikunRectangleLoadListener.class, appId));
                    rectangle.setAdfurikunRectangleVideoListener(listener(AdfurikunRectangleVideoListener.class, appId));
                    rectangle.load();
                    if (await("onRectangleLoadFinish", "onRectangleLoadError") == 0) {
                        show(rectangle.getRectangleView(), () -> rectangle.play(null), appId);
                    }
                    rectangle.destroy();
                    break;
                }
                case AdfurikunSdk.AD_TYPE_NATIVE: {
                    AdfurikunNativeAd ad = new AdfurikunNativeAd(host, appId, 320, 180);
                    ad.setAdfurikunNativeAdLoadListener(listener(AdfurikunNativeAdLoadListener.class, appId));
                    ad.setAdfurikunNativeAdVideoListener(listener(AdfurikunNativeAdVideoListener.class, appId));
                    ad.load();
                    if (await("onNativeAdLoadFinish", "onNativeAdLoadError") == 0) {
                        show(ad.getNativeAdView(), () -> ad.play(null), appId);
                        await("onNativeAdViewPlayFinish", "onNativeAdViewPlayFail");
                        // the user taps the ad once it has played
                        View tap = clickable(ad.getNativeAdView());
                        if (tap != null) {
                            System.out.println("[host] taps the native ad");
                            tap.performClick();
                            // Its result is not used; a missing click callback only shows as a
                            // timeout line.
                            await("onNativeAdViewClicked");
                        }
                    }
                    ad.destroy();
                    break;
                }
                default:
                    System.out.println("[host] no ad type for banner_kind " + kind);
            }
            // the events and records of this ad reach the server
            waitUntil(() -> false, 1500);
        }
        System.out.println("\n[host] ===== an app id the configuration lacks");
        heard.clear();
        // Runs the same movie flow with an id the configuration lacks; whatever callbacks arrive
        // are printed, and a missing one shows as a timeout line.
        movie("missing-app-id");
        server.stop();
    }

    private void movie(String appId) {
        MovieMediator movie = new MovieMediator(appId);
        movie.setAdfurikunListener(listener(AdfurikunListener.class, appId));
        movie.load();
        // Short-circuit: play runs only after onPrepareSuccess, and onAdClose is awaited only when
        // play returned true.
        if (await("onPrepareSuccess", "onPrepareFailure") == 0 && movie.play(null)) {
            await("onAdClose");
        }
        movie.destroy();
    }

    // Puts the ad's view on the host screen, plays it, and waits for its start and the impression it records
    private void show(View view, Runnable play, String appId) {
        host.layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        play.run();
        await("PlayStart", "PlayFail");
        // The impression is found in the server's request log: for app id A, any request text
        // containing both /rec/impression and app_id=A ends the wait.
        waitUntil(() -> server.getRequests().stream().anyMatch(r -> r.contains("/rec/impression") && r.contains("app_id=" + appId)), WAIT_MS);
    }

    // A listener of the given interface that prints each callback with its arguments
    private <T> T listener(Class<T> type, String appId) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString are forwarded to this Example
            // instance, so the proxy behaves as an ordinary object.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            StringBuilder line = new StringBuilder("[" + appId + "] " + type.getSimpleName() + "." + method.getName() + "(");
            // args is null for a callback without parameters, which the loop condition guards.
            for (int i = 0; args != null && i < args.length; i++) {
                line.append(i > 0 ? ", " : "").append(describe(args[i]));
            }
            System.out.println(line.append(")"));
            // Only the bare method name is stored; await matches by suffix, so any callback whose
            // name ends in PlayStart ends await("PlayStart", "PlayFail").
            heard.add(method.getName());
            return null;
        }));
    }

    // An argument without its own toString is shown by the network that filled it
    private static String describe(Object arg) {
        try {
            // A toString declared by Object means the argument has no text of its own, so it is
            // shown by getAdNetworkKey instead. An argument without that method throws
            // NoSuchMethodException, is caught below and falls through to String.valueOf.
            if (arg != null && arg.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                return arg.getClass().getSimpleName() + "(adNetworkKey=" + arg.getClass().getMethod("getAdNetworkKey").invoke(arg) + ")";
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return String.valueOf(arg);
    }

    // Waits until a callback whose name ends with one of names arrives; its index, or -1 on timeout
    private int await(String... names) {
        // A one-element array lets the lambda store the index it found.
        int[] index = {-1};
        waitUntil(() -> {
            // Names are tried in order, so when both were heard the earlier wins: after hearing
            // both, await("a", "b") returns 0.
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (heard.stream().anyMatch(h -> h.endsWith(name))) {
                    index[0] = i;
                    return true;
                }
            }
            return false;
        }, WAIT_MS);
        if (index[0] < 0) {
            System.out.println("[host] timed out waiting for " + Arrays.toString(names));
        }
        return index[0];
    }

    // Turns the main looper 100 ms at a time, with short real sleeps, until done or the real time limit
    private void waitUntil(BooleanSupplier done, long millis) {
        // Wall-clock deadline; with done never true, as in the pause after each ad, the loop runs
        // the full time, for example 1500 ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
            try {
                // The real sleep gives background threads, such as the record threads the workers
                // start, time to run between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, as if time ran out.
                return;
            }
        }
    }

    private void step() {
        // Advances the paused main looper's clock by 100 ms and runs every task due in that span,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
            // Only info-level or higher lines whose tag has the SDK's prefix are printed, but
            // logsShown advances for every entry.
            if (log.type >= Log.INFO && log.tag.startsWith("adfurikun")) {
                System.out.println("[sdk] " + log.msg);
            }
            logsShown++;
        }
        // Activities the SDK or an ad starts: a screen class is opened, a web page is printed
        Intent intent;
        // Drains every queued start intent; one without a component is printed with its data URI
        // instead of being built.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("[host] opens the browser on " + intent.getDataString());
                continue;
            }
            try {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("[host] opens the screen " + screen.getSimpleName());
                // Built with the SDK's own intent, so the screen reads the extras the SDK put in,
                // and set up from create to resume like the host.
                screens.add(Robolectric.buildActivity(screen, intent).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("[host] no screen " + intent.getComponent().getClassName());
            }
        }
        // Iterates a copy because finished screens are removed from screens inside the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            Activity activity = screen.get();
            if (activity.isFinishing()) {
                screens.remove(screen);
                // Tearing a finishing screen down through pause, stop and destroy lets its
                // onDestroy run.
                screen.pause().stop().destroy();
                continue;
            }
            View root = activity.getWindow().getDecorView();
            // Besides telling whether the screen shows video, this hands each texture view its
            // surface.
            boolean video = showVideo(root);
            // the user closes a still-image ad once its close button shows, a video once it has played
            View close = root.findViewById(R.id.fl_close_button);
            // Two close button ids are tried, fl_close_button first.
            close = close != null ? close : root.findViewById(R.id.iv_rtb_close);
            // closed.add returns false once the activity is in the set, so the tap happens at most
            // once per screen; a video screen also needs the exact name onFinishedPlaying in
            // heard.
            if (close != null && close.isShown() && (!video || heard.contains("onFinishedPlaying")) && closed.add(activity)) {
                System.out.println("[host] taps close on " + activity.getClass().getSimpleName());
                close.performClick();
            }
        }
    }

    // Robolectric draws nothing: a video view gets its surface as its first draw would give it.
    // True when the screen shows a video.
    private static boolean showVideo(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only a texture without a surface and with a listener gets one, so a later step does
            // not fire onSurfaceTextureAvailable again; 160 by 90 is the size the listener is
            // told.
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null) {
                texture.setSurfaceTexture(new SurfaceTexture(false));
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 160, 90);
            }
            // A texture view counts as video even when it already had its surface.
            return true;
        }
        boolean video = false;
        // The loop condition also checks instanceof, so a plain view has no children to visit and
        // returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // |= keeps visiting the remaining children, so every texture view gets its surface,
            // not only the first.
            video |= showVideo(((ViewGroup) view).getChildAt(i));
        }
        return video;
    }

    /**
     * Depth-first: returns the first view in child order that has a click listener, children
     * before their parent, or null when none has one.
     */
    private static View clickable(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }
}
