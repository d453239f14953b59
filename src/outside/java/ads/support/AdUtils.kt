/*
 * Converts pixel sizes to and from density-independent units, maps an impression-config JSON
 * object to an a12, serializes a Request to JSON, and builds cache keys and regex rule lookups.
 * The functions are stateless @JvmStatic members of a singleton. Each px-to-dp path divides by the
 * current DisplayMetrics density and rounds with MathUtils.roundToInt.
 */
package ads.support

import ads_mobile_sdk.a12
import ads_mobile_sdk.ed3
import ads_mobile_sdk.ii1
import ads_mobile_sdk.s82
import ads_mobile_sdk.xl0
import ads_mobile_sdk.z02

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View

import common.MathUtils
import encoding.TextEncoding
import format.NumberFormatter
import http.Request
import json.JsonArray
import json.JsonObject

import java.util.regex.Pattern

object AdUtils {

    @JvmField
    var cachedTimeA = -1L

    @JvmField
    var cachedTimeB = -1L

    /**
     * toInt truncates, so 10 dip at density 2.625 is 26.25 and returns 26. pxToDp rounds instead,
     * so converting back may not return the original value.
     */
    @JvmStatic
    public fun dipToPx(context: Context, dip: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip.toFloat(), context.getDisplayMetrics()).toInt()

    @JvmStatic
    fun parseImpressionConfig(impressionConfigJson: JsonObject): a12? {
        return try {
            // Codes 1 and 2 select CLICK and NOTIFICATION_CLICK; every other code, 0 included,
            // gives UNDEFINED. The same mapping is applied to "click_prerequisite" below.
            val impressionPrerequisite = when (ii1.a(impressionConfigJson, "impression_prerequisite", 0)) {
                1 -> z02.CLICK
                2 -> z02.NOTIFICATION_CLICK
                else -> z02.UNDEFINED
            }
            val clickPrerequisite = when (ii1.a(impressionConfigJson, "click_prerequisite", 0)) {
                1 -> z02.CLICK
                2 -> z02.NOTIFICATION_CLICK
                else -> z02.UNDEFINED
            }
            val notificationFlowEnabled = ii1.a(impressionConfigJson, "notification_flow_enabled", false)
            a12(impressionPrerequisite, clickPrerequisite, notificationFlowEnabled)
        } catch (e: Exception) {
            // Any exception while reading produces an error report that carries the message, or
            // the class name when the message is null. The method then returns null, which callers
            // must handle.
            createErrorReport(e, e).s.add(e.message ?: e.javaClass.name)
            null
        }
    }

    @JvmStatic
    fun createErrorReport(error: Exception, cause: Exception): s82 {
        val errorReportBuilder = ed3.a()
        errorReportBuilder.a(cause)
        return errorReportBuilder.e()
    }

    @JvmStatic
    fun rectToDp(context: Context, rect: Rect): Rect {
        // An Int divided by a Float is floating point: left 300 at density 2.625 is 114.29,
        // rounded to 114. Each edge is rounded on its own, so the width in dp can differ by one
        // from the rounded px width.
        val left = MathUtils.roundToInt(rect.left / context.getDisplayMetrics().density)
        val top = MathUtils.roundToInt(rect.top / context.getDisplayMetrics().density)
        val right = MathUtils.roundToInt(rect.right / context.getDisplayMetrics().density)
        val bottom = MathUtils.roundToInt(rect.bottom / context.getDisplayMetrics().density)
        return Rect(left, top, right, bottom)
    }

    @JvmStatic
    fun Context.getDisplayMetrics(): DisplayMetrics = this.resources.displayMetrics

    @JvmStatic
    fun Request.toJson(): JsonObject {
        // Shape: "firstline" holds uri and verb, "headers" is an array of name/value objects, and
        // "body" is Base64 text.
        val jsonObj = JsonObject()

        // Serialize URI
        val firstlineJsonObj = JsonObject()
        firstlineJsonObj.addProperty("uri", this.url.value)

        // Serialize Verb
        firstlineJsonObj.addProperty("verb", this.method)
        jsonObj.add("firstline", firstlineJsonObj)

        // Serialize Headers
        val headers = this.headers
        // When there are no headers the key is left out, not written as an empty array, so readers
        // must treat a missing key as no headers.
        if (headers.size > 0) {
            val headersJson = JsonArray()
            for ((name, value) in headers) {
                val headerData = JsonObject()
                headerData.addProperty("name", name)
                headerData.addProperty("value", value)
                headersJson.add(headerData)
            }

            jsonObj.add("headers", headersJson)
        }

        // Serialize Body
        val body = this.body
        if (body != null) {
            // The body's toString() text is encoded with TextEncoding.charset. Base64.DEFAULT
            // wraps lines at 76 characters and ends with a newline, so the stored value contains
            // line breaks.
            val base64Body = Base64.encodeToString(
                body.toString().toByteArray(TextEncoding.charset),
                Base64.DEFAULT,
            )
            jsonObj.addProperty("body", base64Body)
        }

        return jsonObj
    }

    @JvmStatic
    fun buildAdCacheKey(ad: ads_mobile_sdk.a2_2?, adType: xl0, notificationTimestamp: Long, requestId: Int?): String {
        if (ad == null) {
            return ""
        }
        // The key is n, adType.a() and the formatted timestamp joined by dots. A non-empty m0 adds
        // ".m0", and then a non-null requestId adds ".requestId"; for example, m0 "r1" with
        // requestId 7 ends in ".r1.7".
        val adTypeAndTimestamp = "${ad.n}.${adType.a()}.${NumberFormatter.format(notificationTimestamp)}"
        val adRequestId = ad.m0
        return if (adRequestId.isNotEmpty()) {
            val adKey = StringUtils.concat(adTypeAndTimestamp, ".", adRequestId)
            if (requestId == null) adKey else "$adKey.$requestId"
        } else {
            // requestId is dropped whenever m0 is empty.
            adTypeAndTimestamp
        }
    }

    @JvmStatic
    fun findMatchingValue(ignoreListWithRules: ads_mobile_sdk.ni, keyToCheck: String, defaultValue: String): String {
        val ignoreList = ignoreListWithRules.r()
        // The lookup key is defaultValue lowercased, so rule lists stored under mixed-case keys
        // are never found.
        val ignoreRules = ignoreList[defaultValue.lowercase()]

        if (ignoreRules != null) {
            // Rules are tried in order. The first rule where some q() pattern matches and no p()
            // pattern matches returns its o() lowercased, and later rules are not checked.
            for (rule in ignoreRules.o()) {
                // matches() requires the whole lowercased key to match. Patterns are compiled as
                // given on every call, and an invalid one throws PatternSyntaxException out of
                // this method.
                if (rule.q().isNotEmpty() && rule.q().any { Pattern.compile(it).matcher(keyToCheck.lowercase()).matches() }) {
                    if (rule.p().isEmpty() || rule.p().none { Pattern.compile(it).matcher(keyToCheck.lowercase()).matches()}) {
                        return rule.o().lowercase()
                    }
                }
            }
        }
        // An empty string means there is no rule list for defaultValue or no rule that passed.
        return ""
    }

    @JvmStatic
    fun getContentVerticalBoundsDp(activity: Activity): Pair<Int, Int> {
        // With no window or content view, the result is (0, 0).
        val rootView = activity.window?.findViewById<View>(android.R.id.content)
        val (top, bottom) = rootView?.let { Pair(it.top, it.bottom) } ?: Pair(0, 0)
        // top and bottom are px edges relative to the parent; for example, bottom 2088 at density
        // 2.75 gives 759.27, returned as 759.
        val topDp = activity.resources.displayMetrics.density.let { density ->
            MathUtils.roundToInt(top / density)
        }
        val bottomDp = activity.resources.displayMetrics.density.let { density ->
            MathUtils.roundToInt(bottom / density)
        }
        return Pair(topDp, bottomDp)
    }

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int {
        return MathUtils.roundToInt(px / context.getDisplayMetrics().density)
    }

    @JvmStatic
    fun getContentSizeDp(activity: Activity): Pair<Int, Int> {
        val rootView = activity.window?.findViewById<View>(android.R.id.content)
        // No window, no content view, or a view not yet laid out gives (0, 0).
        val (widthPx, heightPx) = rootView?.let { Pair(it.width, it.height) } ?: Pair(0, 0)
        val widthDp = activity.resources.displayMetrics.density.let { density ->
            MathUtils.roundToInt(widthPx / density)
        }
        val heightDp = activity.resources.displayMetrics.density.let { density ->
            MathUtils.roundToInt(heightPx / density)
        }
        return Pair(widthDp, heightDp)
    }
}
