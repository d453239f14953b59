package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A queue of events kept in the file "name.q" of the app's files folder.
 * The file holds the events one after another, each followed by the queue marker. It is read back
 * asynchronously on the handler (MovieRewardTaskRunnable 19), which offers each event: offer only
 * queues in memory, add also appends to the file, and every removal rewrites the file.
 */
public class GlossomAdsFileBasedQueue implements Iterable<JSONObject> {

    public interface OnQueueRestoreCompleteListener {
        void onComplete();
    }

    private static final String SEPARATOR = "#ADFURIKUN_EVENT_QUEUE";

    private final LinkedList<JSONObject> mList = new LinkedList<>();
    private final String mFilePath;

    private GlossomAdsFileBasedQueue(String filePath) {
        mFilePath = filePath;
    }

    /**
     * The queue kept in the file of name (with or without ".q"); null without a context or
     * handler. The listener is told on the handler once the file has been read.
     */
    public static GlossomAdsFileBasedQueue getInstance(String name, Context context, Handler handler, OnQueueRestoreCompleteListener listener) {
        if (name == null || context == null || handler == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), name.endsWith(".q") ? name : name + ".q");
        GlossomAdsFileBasedQueue queue = new GlossomAdsFileBasedQueue(file.getPath());
        if (file.exists()) {
            handler.post(new MovieRewardTaskRunnable(19, queue, listener));
        } else if (listener != null) {
            // Nothing to read; events added before this runs are not read back twice
            handler.post(listener::onComplete);
        }
        return queue;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public synchronized boolean offer(JSONObject json) {
        return json != null && mList.add(json);
    }

    public synchronized boolean add(JSONObject json) {
        if (!offer(json)) {
            return false;
        }
        write(json.toString() + SEPARATOR, true);
        return true;
    }

    public synchronized JSONObject poll() {
        JSONObject json = mList.poll();
        if (json != null) {
            save();
        }
        return json;
    }

    public synchronized JSONObject peek() {
        return mList.peek();
    }

    // By identity: JSONObject does not override equals
    public synchronized boolean remove(Object o) {
        if (!mList.remove(o)) {
            return false;
        }
        save();
        return true;
    }

    public synchronized void clear() {
        mList.clear();
        new File(mFilePath).delete();
    }

    public synchronized int size() {
        return mList.size();
    }

    @Override
    public synchronized Iterator<JSONObject> iterator() {
        return new LinkedList<>(mList).iterator();
    }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject json : mList) {
            sb.append(json.toString()).append(SEPARATOR);
        }
        write(sb.toString(), false);
    }

    private void write(String text, boolean append) {
        try (OutputStream out = new FileOutputStream(mFilePath, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.Companion.e("adfurikun", "GlossomAdsFileBasedQueue: " + e.getMessage());
        }
    }
}
