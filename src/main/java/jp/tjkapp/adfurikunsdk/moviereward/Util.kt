/*
 * Static helpers convert display units and sizes and normalize config values. They also read
 * device, network and locale state, open URLs outside the app, and decide which tracking events
 * may be sent. The methods share no state: each reads its arguments or platform services and
 * returns a value, and many fall back to a default (0, 1, false, null, an empty list or a fixed
 * size) instead of throwing. A few lean on each other. screenWidthSize reads getDisplaySize, the
 * String openExternalBrowser parses and forwards to the Uri version, and countryCodeFromRegion
 * falls back to currentCountryCode.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * 各種変換用ユーティリティクラスです。
 */
class Util {

    companion object {

        /**
         * dp単位からpx単位に変換します。
         * @param context Context
         * @param dp dp単位の値
         * @return 変換結果(px)
         */
        @JvmStatic
        fun convertDpToPx(context: Context?, dp: Int): Int {
            // Stays 0 when the context, its resources or its display metrics are missing;
            // otherwise the product is truncated, e.g. 10 dp at density 2.625 gives 26.25 and
            // returns 26.
            var converted = 0
            if (context != null) {
                val res = context.resources
                if (res != null) {
                    val displayMetrics = res.displayMetrics
                    if (displayMetrics != null) {
                        converted = (dp * displayMetrics.density).toInt()
                    }
                }
            }
            return converted
        }

        /**
         * JSONのboolean/int/stringのいずれかの値を int に変換します。
         * @param json 変換対象となる値
         * @param intFalse int表記の「false」値
         * @param intTrue int表記の「true」値
         * @param err 変換エラーになった場合の値
         * @return 数値(intFalse/intTrue/err の内いずれかの値)
         */
        fun convertJSONBooleanToInt(
            json: Any,
            intFalse: Int,
            intTrue: Int,
            err: Int
        ): Int {

            var flag: Int

            try {

                // An Int is returned unchanged even if it equals neither intFalse nor intTrue (5
                // stays 5). A String must parse as an integer: "1" with intTrue 1 gives intTrue,
                // and any other number such as "7" gives intFalse. A non-numeric string like
                // "true" throws NumberFormatException and yields err.
                flag = if (json is Int) {
                    // int として値を取得
                    json

                } else if (json is String) {
                    // String から int に変換
                    val value = json.toInt()
                    if (value == intTrue) {
                        intTrue

                    } else {
                        intFalse
                    }
                } else if (json is Boolean) {
                    // boolean を int に変換
                    if (json) {
                        intTrue

                    } else {
                        intFalse
                    }
                } else {
                    // 対応していない型の場合
                    err
                }

            } catch (e: Exception) {
                // 変換の途中でエラーになった場合
                flag = err
            }

            return flag
        }

        /**
         * MoviePlayerのサイズをスクリーンのサイズに変換します。
         * @param scWidth スクリーンの横幅
         * @param scHeight スクリーンの高さ
         * @param mvWidth 動画設定の横幅
         * @param mvHeight 動画設定の高さ
         * @return 変換後サイズ
         */
        fun convertMoviePlayerSizeByScreen(
            scWidth: Int,
            scHeight: Int,
            mvWidth: Int,
            mvHeight: Int
        ): Point {
            val point = Point()

            val scWidthF = scWidth.toFloat()
            val scHeightF = scHeight.toFloat()
            val mvWidthF = mvWidth.toFloat()
            val mvHeightF = mvHeight.toFloat()

            // Each ratio is screen size over movie size, i.e. the scale factor that would make the
            // movie match the screen's width or height.
            val wRatio = scWidthF / mvWidthF
            val hRatio = scHeightF / mvHeightF

            // コンバート前のアス比
            val beforeRatio = scWidthF / scHeightF

            // コンバート後のアス比
            val afterRatio = mvWidthF / mvHeightF

            // A screen wider than the movie scales by the height ratio: screen 2400x1080 with
            // movie 1280x720 gives wRatio 1.875 and hRatio 1.5, so 1920x1080. An equal or narrower
            // screen scales by the width ratio: screen 1080x1920 with the same movie gives 0.84375
            // and 1080x607 after truncation.
            if (beforeRatio > afterRatio) {
                // コンバート後の横幅のほうが長い場合は、右・左に黒帯を表示する
                if (wRatio > hRatio) {
                    point.set((mvWidthF * hRatio).toInt(), (mvHeightF * hRatio).toInt())
                } else {
                    point.set((mvWidthF * wRatio).toInt(), (mvHeightF * wRatio).toInt())
                }
            } else {
                // コンバート前の横幅の方が長い、もしくは同じ場合は上下に黒帯を表示する
                point.set((mvWidthF * wRatio).toInt(), (mvHeightF * wRatio).toInt())
            }
            return point
        }


        /**
         * ネイティブ広告のサイズを16:9の比率に変換します。
         * @param w 元の横幅
         * @param h 元の高さ
         * @return 画像サイズ(width, height)
         */
        @JvmStatic
        fun convertNativeAdSize16_9(w: Int, h: Int): IntArray {
            val array = IntArray(2)
            val baseW = w.toFloat()
            val baseH = h.toFloat()
            val baseR = baseW / baseH
            val ratioR = 16f / 9f
            // Wider than 16:9 keeps the height and sets the width to h*16/9 (w/baseR is just h):
            // 400x100 becomes 177x100. Otherwise the width is kept and the height becomes w*9/16:
            // 160x200 becomes 160x90. Either way the result fits inside the input size.
            if (baseR > ratioR) {
                // コンバート前のアス比が大きくなる場合は、高さをベースにする
                val nW = (baseW / baseR) * ratioR
                array[0] = nW.toInt()
                array[1] = h
            } else {
                // コンバート前のアス比が小さくなる場合は、横幅をベースにする
                val nH = (baseH / ratioR) * baseR
                array[0] = w
                array[1] = nH.toInt()
            }
            return array
        }

        /**
         * ネイティブ広告のサイズを9:16の比率に変換します。
         * @param w 元の横幅
         * @param h 元の高さ
         * @return 画像サイズ(width, height)
         */
        @JvmStatic
        fun convertNativeAdSize9_16(w: Int, h: Int): IntArray {
            val array = IntArray(2)
            val baseW = w.toFloat()
            val baseH = h.toFloat()
            val baseR = baseW / baseH
            val ratioR = 9f / 16f

            // Wider than 9:16 keeps the height and sets the width to h*9/16: 1080x1080 becomes
            // 607x1080. Otherwise the width is kept and the height becomes w*16/9: 90x400 becomes
            // 90x160.
            if (baseR > ratioR) {
                // コンバート前のアス比が大きくなる場合は、高さをベースにする
                val nW = baseH * ratioR
                array[0] = nW.toInt()
                array[1] = h
            } else {
                // コンバート前のアス比が小さくなる場合は、横幅をベースにする
                val nH = (baseW / ratioR)
                array[0] = w
                array[1] = nH.toInt()
            }
            return array
        }

        /**
         * px単位からdp単位にコンバート
         * @param context Context
         * @param px px
         * @return dp
         */
        @JvmStatic
        fun convertPxToDp(context: Context, px: Int): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to nearest for positive values: 5 px at density
            // 2 gives 2.5 + 0.5 = 3 dp. Unlike convertDpToPx, there are no null checks.
            return (px / scale + 0.5).toInt()
        }

        /**
         * 複数広告設定で同じ広告設定があるものに対して同じ比率にする
         * @param list 生情報リスト
         * @return 広告情報リスト
         */
        @JvmStatic
        fun convertSameAdNetworkWeight(list: List<AdInfoDetail>): ArrayList<AdInfoDetail> {
            val ads = ArrayList<AdInfoDetail>()
            try {
                if (list.isNotEmpty()) {
                    // Builds a new list sorted by adNetworkKey only. sortedWith is stable, so
                    // entries sharing a key become adjacent and keep their original relative
                    // order; their weights are not touched here. compareBy puts null keys first.
                    // An empty input or any exception gives an empty list.
                    ads.addAll(list.sortedWith(compareBy { it.adNetworkKey }))
                }
            } catch (_: Exception) {
            }

            return ads

        }

        /**
         * 現在時刻をUNIX時に
         * @return UNIX時間(秒単位)
         */
        @JvmStatic
        fun getUNIXTime(): Int {
            // Milliseconds are divided down to whole seconds, then narrowed with toInt, which
            // keeps only the low 32 bits.
            return (System.currentTimeMillis() / 1000L).toInt()
        }

        /**
         * 現在の日付をyyyyMMddにして返す
         * @return 年月日(yyyyMMdd)
         */
        @JvmStatic
        fun getFrequencyDate(): Int {
            var date = 0
            try {
                val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                // Today's date in the default time zone becomes an eight-digit Int of year, month
                // and day, so later days compare as larger numbers; any failure leaves 0.
                date = sdf.format(Date()).toInt()
            } catch (e: Exception) {
            }
            return date
        }

        /**
         * 画面サイズを取得
         * @param context Context
         * @return Point(width, height)
         */
        @Suppress("DEPRECATION")
        fun getDisplaySize(context: Context?): Point {
            val size = Point()
            if (context != null) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // From Android R the size is the window bounds minus navigation-bar and
                // display-cutout insets, which getInsetsIgnoringVisibility subtracts even while
                // the bars are hidden. Older versions report the display's full real size with no
                // insets removed. A null context returns 0x0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics = wm.currentWindowMetrics
                    val windowInsets = windowMetrics.windowInsets
                    val insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
                    )
                    val insetsWidth = (insets.right + insets.left)
                    val insetsHeight = (insets.top + insets.bottom)
                    val bounds = windowMetrics.bounds
                    size.set(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
                } else {
                    wm.defaultDisplay.getRealSize(size)
                }
            }
            return size
        }

        /**
         * 画面横幅
         * @param activity アクティビティ
         * @return 画面横幅(px)
         */
        fun screenWidthSize(activity: Activity): Int {
            // Only the x value of getDisplaySize is used, so on Android R and later the insets are
            // already subtracted.
            return getDisplaySize(activity).x
        }

        /**
         * Mobile Networkに接続しているのかどうか
         * @param cm Connectivity
         * @return 0: Mobile Network接続中, 1: それ以外
         */
        @JvmStatic
        fun getConnectionState(cm: ConnectivityManager?): Int {
            // Stays 1 for a null manager, no active network or missing capabilities; a network
            // with a cellular transport returns 0 even if it also has other transports.
            var state = 1
            if (cm != null) {
                val network = cm.activeNetwork
                val capabilities = cm.getNetworkCapabilities(network)

                if (capabilities != null) {
                    // Mobile Network
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        state = 0
                    }
                }
            }
            return state
        }

        /**
         * ネットワークに接続しているかどうか
         * @param cm Connectivity
         * @return 判定結果
         */
        @JvmStatic
        fun isConnected(cm: ConnectivityManager?): Boolean {
            if (cm != null) {
                // Android 10 からNetworkInfo を利用しない方向に
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q only Wi-Fi, cellular or VPN transports count, so a network
                    // with just another transport such as Ethernet reports false. Below Q the
                    // deprecated NetworkInfo.isConnected decides, and no active network returns
                    // false.
                    val network = cm.activeNetwork
                    val capabilities = cm.getNetworkCapabilities(network)

                    return capabilities != null && (
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            )

                } else {
                    @Suppress("DEPRECATION")
                    val activeNet = cm.activeNetworkInfo
                    if (activeNet != null) {
                        @Suppress("DEPRECATION")
                        return activeNet.isConnected
                    }
                }
            }
            return false
        }

        /**
         * 指定されたクラス名のライブラリが存在するか(未指定の場合はtrue)
         * @return 判定結果
         */
        @JvmStatic
        fun isExistLibrary(library: String?): Boolean {
            // Null or empty names count as present. Class.forName loads and initializes the named
            // class; only ClassNotFoundException maps to false, and other loading errors
            // propagate.
            if (library?.isNotEmpty() == true) {
                try {
                    Class.forName(library)
                } catch (cl: ClassNotFoundException) {
                    return false
                }
            }
            return true
        }

        /**
         * Both listener classes must be loadable; if either is missing the result is false.
         */
        fun isFiveHighVersion(): Boolean {
            try {
                Class.forName("com.five_corp.ad.FiveAdVideoRewardEventListener")
                Class.forName("com.five_corp.ad.FiveAdInterstitialEventListener")

            } catch (cl: ClassNotFoundException) {
                return false
            }

            return true
        }

        /**
         * Bundleの取得
         * @param context
         * @return bundle
         */
        @JvmStatic
        fun getBundle(context: Context): Bundle? {
            // Returns the application's manifest meta-data. That Bundle is null when none is
            // declared, and any exception, such as an unknown package name, also gives null.
            return try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                applicationInfo.metaData
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 文字列の正規表現チェック
         * @param target 文字列
         * @param regex 正規表現文字列
         * @return true:正, false:誤
         */
        @JvmStatic
        fun isValidText(target: String, regex: String): Boolean {
            // matches() requires the whole string to fit the pattern, not just a substring. The
            // pattern is compiled on each call, and a malformed regex throws
            // PatternSyntaxException.
            return Pattern.compile(regex).matcher(target).matches()
        }

        /**
         * 各OSのブラウザの指定ができるようURLマッチするかを判定。
         * @return 判定結果
         */
        @JvmStatic
        fun isValidExternalBrowserScheme(url: String?): Boolean {
            return (
                url?.startsWith("http://", false) == true
                        ||
                url?.startsWith("https://", false) == true
                        ||
                url?.startsWith("market://", false) == true
            )
        }

        /**
         * 文字列でのURLをブラウザで開く
         * @param url URL文字列
         * @return true: ブラウザ起動処理を行った場合
         */
        @JvmStatic
        fun openExternalBrowser(url: String): Boolean {
            return openExternalBrowser(Uri.parse(url))
        }

        /**
         * URLをブラウザで開く。
         */
        @JvmStatic
        fun openExternalBrowser(uri: Uri?): Boolean {
            if (uri != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an Activity.
                val viewIntent = Intent("android.intent.action.VIEW")
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                viewIntent.data = uri
                return try {
                    // If getAppContext returns null, the ?. call skips startActivity and the
                    // method still returns true. Only ActivityNotFoundException is caught and
                    // turned into false; a null uri returns false.
                    AdfurikunSdk.getAppContext()?.startActivity(viewIntent)
                    true
                } catch (e: ActivityNotFoundException) {
                    LogUtil.e("adfurikun", e.message.toString())
                    false
                }
            }
            return false
        }

        /**
         * 指定されたサイズまでの文字列を取得します。
         * @param str 文字列
         * @param charset Charset情報
         * @param maxSize 最大サイズ
         * @return 指定されたサイズまでにおさまった文字列
         */
        @JvmStatic
        fun cutMaxStringFromBytesSize(str: String, charset: Charset, maxSize: Int): String {
            var result = ""
            val original = str.toByteArray(charset)
            if (original.size <= maxSize) {
                result = str
            } else {
                // When the bytes exceed maxSize, only the first maxSize bytes are decoded. A
                // multi-byte character split at the limit decodes to a replacement character, so
                // the loop walks back to the last index where the decoded and original characters
                // match and keeps the text up to it. Example in UTF-8: "aあ" is 4 bytes, and
                // maxSize 2 decodes to "a" plus a replacement character. Index 1 differs, index 0
                // matches, so the result is "a". maxSize 0, or no matching index, returns the
                // empty string.
                val target = String(original, 0, maxSize, charset)
                val minLength = minOf(str.length, target.length)
                for (i in minLength - 1 downTo 0) {
                    if (target[i] == str[i]) {
                        result = target.substring(0, i + 1)
                        break
                    }
                }
            }
            return result
        }

        /**
         * 言語コードを取得します。ユーザー指定のAdfurikunSdk.Regionと現在設定されている言語から判断します。
         * @return 言語コード
         */
        @JvmStatic
        val countryCodeFromRegion: String
            get() {
                // The explicit JAPAN and FOREIGN regions fix the code; any other region value
                // defers to the system language.
                return when (AdfurikunMovieOptions.region) {
                    AdfurikunSdk.Region.JAPAN -> "ja"
                    AdfurikunSdk.Region.FOREIGN -> "en"
                    else -> currentCountryCode
                }
            }

        /**
         * システムに設定されている言語から言語コードを取得
         * @return 言語コード
         */
        @JvmStatic
        val currentCountryCode: String
            get() {
                // Only two codes come out: "ja" when the default locale's language is Japanese,
                // and "en" for every other language.
                return if ("ja" == Locale.getDefault().language) {
                    "ja"
                } else {
                    "en"
                }
            }

        /**
         * 各送信イベントごとの分別します。
         * @param name イベント送信名
         * @param eventLevel イベントレベル
         * @return true: イベント送信可, false: イベント送信不可
         */
        fun isSendEventLevel(
            name: String,
            eventLevel: Int = AdfurikunEventTracker.getCurrentEventLevel()
        ): Boolean {
            // The default eventLevel is read from AdfurikunEventTracker on each call. Level 3
            // blocks nine event names, and level 2 blocks four of them (is_prepared_false,
            // event_send_error, resend_event, callback_error). Any other level allows every name.
            // Example: "played_point" is blocked at level 3 but allowed at level 2.
            if (eventLevel == 3) {
                return when (name) {

                    "is_prepared_false",
                    "event_send_error",
                    "application_state",
                    "played_point",
                    "force_resume",
                    "image_reward_ui",
                    "image_reward_download",
                    "resend_event",
                    "callback_error" -> false

                    else -> true
                }

            } else if (eventLevel == 2) {
                return name != "is_prepared_false"
                        && name != "event_send_error"
                        && name != "resend_event"
                        && name != "callback_error"
            }
            return true

        }

        /**
         * ネイティブの広告画像サイズの幅がある場合はそのアス比から算出
         * @param w 画像横幅
         * @param h 画像高さ
         * @return アス比
         */
        @JvmStatic
        fun getNativeAdRatioFromRelative(w: Int, h: Int): Float {
            var nativeAdRatio = 1f
            // The ratio is width/height divided by 16/9, so 320x180 gives 1.0 and 320x320 gives
            // 0.5625; a zero or negative side leaves 1.
            if (w > 0 && h > 0) {
                // アス比率
                val baseW = w.toFloat() / h.toFloat()

                // 16:9を基準とする
                nativeAdRatio = baseW / (16f / 9f)
            }
            return nativeAdRatio
        }

        /**
         * AdfurikunViewHolderを生成する。
         * 幅・高さが0以下の場合は横幅160dp、高さ90dpを採用する。
         * @param context Context
         * @param width 横幅
         * @param height 高さ
         * @return AdfurikunViewHolder
         */
        @JvmStatic
        fun createViewHolder(context: Context?,
                             width: Int,
                             height: Int): AdfurikunViewHolder {
            // With a context, only a non-positive side is replaced, by 160 dp or 90 dp converted
            // through GlossomAdsUtils and truncated; positive sides pass through. Without a
            // context both sides become 480x270, discarding the given width and height.
            var w = width
            var h = height
            if (context != null) {
                if (w <= 0) {
                    w = GlossomAdsUtils.convertDpToPixel(context, 160).toInt()
                }
                if (h <= 0) {
                    h = GlossomAdsUtils.convertDpToPixel(context, 90).toInt()
                }
            } else {
                // Contextが取れなければデフォルトのサイズをセット
                w = 480
                h = 270
            }
            return AdfurikunViewHolder(w, h)
        }
    }
}
