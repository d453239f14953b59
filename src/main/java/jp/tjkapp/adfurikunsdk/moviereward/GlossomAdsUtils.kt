/*
 * Static helpers, callable from Java, for connectivity checks, URL and base64 image decoding,
 * counting a queue's event files, stack-trace text, SHA-256 hex digests, dp conversion and quiet
 * closing. The decoding helpers return an empty string or null instead of throwing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.util.Base64
import android.util.TypedValue
import java.io.Closeable
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLDecoder
import java.security.MessageDigest

object GlossomAdsUtils {

    /**
     * A null context passes a null manager on to Util.isConnected.
     */
    @JvmStatic
    fun isConnected(context: Context?): Boolean =
        Util.isConnected(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)

    // URL-decoded text; "" for null or undecodable text
    @JvmStatic
    fun decode(url: String?): String = try {
        URLDecoder.decode(url ?: "", "UTF-8")
    } catch (e: Exception) {
        ""
    }

    // The image in base64 text; null when it does not decode
    @JvmStatic
    fun decodeBase64(str: String): Bitmap? = try {
        Base64.decode(str, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (e: Exception) {
        null
    }

    /**
     * Number of queue files of one queue (its own file and its backups) in the files folder.
     */
    @JvmStatic
    fun getEventFileCount(queueName: String): Int =
        AdfurikunSdk.appContext?.filesDir?.list { _, name -> name == "$queueName.q" || (name.startsWith("${queueName}_backup_") && name.endsWith(".q")) }?.size ?: 0

    /**
     * Returns the whole printed trace, including any causes, as one string.
     */
    @JvmStatic
    fun printStackTrace(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /**
     * Hashes the string's UTF-8 bytes and writes each byte as two lowercase hex digits, so the
     * result is always 64 characters long.
     */
    @JvmStatic
    fun convertToSHA256(str: String): String =
        MessageDigest.getInstance("SHA-256").digest(str.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Scales by the display density; for example, 10 dp at density 2.0 gives 20.0 pixels.
     */
    @JvmStatic
    fun convertDpToPixel(context: Context, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)

    @JvmStatic
    fun close(closeable: Closeable?) {
        // A null closeable is skipped, and any failure while closing is ignored.
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }
}
