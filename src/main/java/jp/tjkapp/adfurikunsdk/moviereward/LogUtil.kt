package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * The SDK's log output (android.util.Log), called with a tag such as "adfurikun".
 */
class LogUtil {
    companion object {
        @JvmStatic
        fun v(tag: String, msg: String) {
            Log.v(tag, msg)
        }

        @JvmStatic
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        @JvmStatic
        fun e(tag: String, t: Throwable) {
            Log.e(tag, t.toString(), t)
        }

        // A message the server sent with an error result: always written, whatever the level
        @JvmStatic
        fun severe(msg: String) {
            Log.e("adfurikun", msg)
        }
    }
}
