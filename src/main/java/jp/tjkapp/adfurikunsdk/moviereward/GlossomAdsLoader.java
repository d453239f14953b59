/*
 * Subclasses fill in the request fields and call load. load arms a timeout on mHandler and runs
 * request on a new thread, which opens the connection, sends any POST body, stores the status code
 * and passes the connection to task. The thread then posts back to mHandler, and the response
 * reaches the listener only if it is still mCurrentResponse. cancel and loadAdError clear that
 * field and the timer, so a result arriving after them is dropped. A later load replaces the
 * field, so an older request's result is dropped too.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Runs one HTTP request on a background thread and hands its result to mListener on mHandler.
 * The subclass reads the answer in task(). A request that takes longer than both timeouts
 * together is reported as timed out (TaskRunnable kind 12).
 */
public abstract class GlossomAdsLoader {

    public enum HttpMethod {
        GET,
        POST
    }

    public interface OnLoaderFinishListener {
        void finishLoad(GlossomAdsResponse response);
    }

    protected Handler mHandler;
    protected OnLoaderFinishListener mListener;
    protected String mUrl;
    protected HttpMethod mHttpMethod;
    // POSTのときにHTTPのリクエストボディに投げる文字列
    protected String mParamsString;
    protected Map<String, String> mParams;
    protected JSONObject mJsonObject;
    /**
     * Both timeouts are in milliseconds and are passed to HttpURLConnection; load adds the two
     * together for the whole-request timer.
     */
    protected int mReadTimeout;
    protected int mConnectionTimeout;
    // 1: bodyをgzipで圧縮して送る
    protected int mBodyCompression;

    // The response of the request in progress; null when none is.
    GlossomAdsResponse mCurrentResponse;
    /**
     * The request thread writes this field and cancel reads it from another thread, so it is
     * volatile.
     */
    private volatile HttpURLConnection mConnection;
    private final TaskRunnable mTimeOutTask = new TaskRunnable(this, 12);

    protected abstract void task(HttpURLConnection conn, GlossomAdsResponse response, String param) throws IOException;

    /**
     * Starts the request. Returns false when it cannot start (no url, method or handler).
     */
    public boolean load() {
        if (mUrl == null || mUrl.isEmpty() || mHttpMethod == null || mHandler == null) {
            return false;
        }
        final GlossomAdsResponse response = createResponse();
        // This is set before the thread starts, so the result posted at the end can be matched to
        // this request.
        mCurrentResponse = response;
        // With a 5000 ms connect timeout and a 10000 ms read timeout, the timeout task runs after
        // 15000 ms unless the result arrives first.
        mHandler.postDelayed(mTimeOutTask, (long) mConnectionTimeout + mReadTimeout);
        new Thread(() -> request(response)).start();
        return true;
    }

    public void cancel() {
        stopTimeOutTimer();
        mCurrentResponse = null;
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    void stopTimeOutTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeOutTask);
        }
    }

    GlossomAdsResponse createResponse() {
        GlossomAdsResponse response = new GlossomAdsResponse();
        response.setRequestUrl(mUrl);
        return response;
    }

    /**
     * Ends the request in progress with the failure in response.
     */
    void loadAdError(GlossomAdsResponse response) {
        // Cancelling first clears mCurrentResponse, so the request thread's own result is not
        // delivered as well.
        cancel();
        if (mListener != null) {
            mListener.finishLoad(response);
        }
    }

    private void request(GlossomAdsResponse response) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // The connection is kept here so that cancel can disconnect it.
            mConnection = conn;
            conn.setRequestMethod(mHttpMethod.name());
            conn.setConnectTimeout(mConnectionTimeout);
            conn.setReadTimeout(mReadTimeout);
            if (mHttpMethod == HttpMethod.POST && mParamsString != null) {
                byte[] body = mParamsString.getBytes(StandardCharsets.UTF_8);
                if (mBodyCompression == 1) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                        gzip.write(body);
                    }
                    // The bytes are read only after the try block has closed the gzip stream,
                    // because closing it writes the gzip trailer.
                    body = bytes.toByteArray();
                    conn.setRequestProperty("Content-Encoding", "gzip");
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request and waits for the status, so task sees the code
            // already set.
            response.setResponseCode(conn.getResponseCode());
            task(conn, response, mParamsString);
        } catch (SocketTimeoutException e) {
            // Only a socket timeout sets the timeout flag; any other exception is a plain failure.
            response.setTimeout(true);
            response.setSuccess(false);
            response.setErrorMessage(String.valueOf(e));
        } catch (Exception e) {
            response.setSuccess(false);
            response.setErrorMessage(String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        mHandler.post(() -> {
            // A request that timed out or was cancelled has been ended already.
            if (mCurrentResponse == response) {
                // The timer is stopped so the timeout task cannot report this request a second
                // time.
                stopTimeOutTimer();
                mCurrentResponse = null;
                if (mListener != null) {
                    mListener.finishLoad(response);
                }
            }
        });
    }
}
