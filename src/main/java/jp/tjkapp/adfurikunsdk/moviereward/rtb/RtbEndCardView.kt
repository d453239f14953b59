/*
 * Shows an ad end card inside a RelativeLayout, built once by setup from an RtbEndCard: HTML or an
 * iframe URL goes into a WebView, and a downloaded image goes into an ImageView. When the card has
 * a click URL, a transparent overlay on top of the content sends taps to the external browser, but
 * only after isClickEnabled is set true. setup always ends by adding a full-size error view,
 * hidden unless loading failed, which the WebView client can also show later. changeSize rescales
 * the content and overlay to the screen once a pixel size is known.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

class RtbEndCardView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var webView: WebView? = null
    private var imageView: ImageView? = null
    private var clickOverlay: View? = null
    private var errorView: TextView? = null

    private var endCard: RtbEndCard? = null
    /**
     * Called after a click opens the browser, either from the overlay or from a link followed
     * inside the web view.
     */
    var clickCallback: (() -> Unit)? = null
    private var errorCallback: (() -> Unit)? = null

    /**
     * Size in pixels, or MATCH_PARENT (-1) when the card gave none; changeSize only acts on
     * positive values.
     */
    var endCardWidth = 0
    var endCardHeight = 0
    /**
     * While this is false, taps on the overlay, the error view and web links do nothing.
     */
    var isClickEnabled = false

    fun setup(endCard: RtbEndCard?, clickCallback: (() -> Unit)? = null, errorCallback: (() -> Unit)? = null) {
        this.endCard = endCard
        endCardWidth = endCard?.width ?: 0
        endCardHeight = endCard?.height ?: 0
        // A missing or non-positive size becomes MATCH_PARENT, so the content fills this layout.
        if (endCardWidth <= 0 || endCardHeight <= 0) {
            endCardWidth = ViewGroup.LayoutParams.MATCH_PARENT
            endCardHeight = ViewGroup.LayoutParams.MATCH_PARENT
        }
        this.clickCallback = clickCallback
        this.errorCallback = errorCallback
        // Starts true, so a null or unknown resourceType, an image that fails to decode or a
        // thrown exception all end with the error view shown.
        var hasError = true
        try {
            when (endCard?.resourceType) {
                "HTMLResource",
                "IFrameResource" -> {
                    webView = WebView(context).apply {
                        webViewClient = EndCardWebViewClient()
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.javaScriptEnabled = true
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    }
                    this.isVerticalScrollBarEnabled = false
                    this.isHorizontalScrollBarEnabled = false
                    this.addView(webView)
                    val resource = endCard?.resource
                    if (resource != null) {
                        if ("HTMLResource" == endCard?.resourceType) {
                            webView?.loadData(resource, "text/html", "UTF8")
                        } else {
                            webView?.loadUrl(resource)
                        }
                    }
                    webView?.layoutParams = LayoutParams(endCardWidth, endCardHeight)
                    webView?.isClickable = false
                    hasError = false
                }
                "StaticResource" -> {
                    val dlImagePath = endCard?.dlImagePath
                    if (dlImagePath != null) {
                        // An image file that cannot be decoded counts as an error
                        val drawable = Drawable.createFromPath(dlImagePath.toString())
                        if (drawable != null) {
                            // MATCH_PARENT is -1, so a card that gave no size takes the image's
                            // own pixel size here, which later lets changeSize scale it.
                            if (endCardWidth <= 0 || endCardHeight <= 0) {
                                endCardWidth = drawable.intrinsicWidth
                                endCardHeight = drawable.intrinsicHeight
                            }
                            imageView = ImageView(context).apply {
                                scaleType = ImageView.ScaleType.FIT_XY
                            }
                            this.addView(imageView)
                            imageView?.setImageDrawable(drawable)
                            imageView?.layoutParams = LayoutParams(endCardWidth, endCardHeight)
                            hasError = false
                        }
                    } else {
                        hasError = false
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        // The overlay is added after the content, so it draws on top and catches taps over the
        // same area.
        val click = endCard?.click ?: ""
        if (!click.isBlank()) {
            val clickOverlay = View(context).apply {
                layoutParams = LayoutParams(endCardWidth, endCardHeight)
                setOnClickListener {
                    openClickBrowser(click, clickCallback)
                }
            }
            this.clickOverlay = clickOverlay
            addView(clickOverlay)
        }
        // The first call creates the error view, and adding it last puts it above every other
        // child; with hasError false it is added hidden.
        setErrorView(if (hasError) VISIBLE else View.GONE)
    }

    fun changeSize(screenWidth: Int, screenHeight: Int) {
        // MATCH_PARENT sizes are skipped, so only cards with a known pixel size are rescaled.
        if (screenWidth <= 0 || screenHeight <= 0 || endCardWidth <= 0 || endCardHeight <= 0) return

        // The helper's x and y become the new size, centred in this layout, and one LayoutParams
        // object is shared by all three views.
        Util.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, endCardWidth, endCardHeight).run {
            LayoutParams(x, y).apply {
                addRule(CENTER_IN_PARENT)
            }
        }.let { layoutParams ->
            imageView?.layoutParams = layoutParams
            webView?.layoutParams = layoutParams
            clickOverlay?.layoutParams = layoutParams
        }
    }

    private fun setErrorView(visibility: Int) {
        // The view is built on the first call only, with the visibility passed then; later calls
        // can show it but never hide it again.
        if (errorView == null) {
            // A region code of ja picks the Japanese message at 28 sp; any other code uses the
            // English message at 32 sp.
            val isJa = Util.countryCodeFromRegion == "ja"
            val errorView = TextView(context).apply {
                setText(
                    if (isJa) {
                        R.string.adfurikun_rtb_endcard_error_message_ja
                    } else {
                        R.string.adfurikun_rtb_endcard_error_message_en
                    }
                )
                setBackgroundColor(Color.parseColor("#555555"))
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                textSize = if (isJa) {
                    28F
                } else {
                    32F
                }
                this.visibility = visibility
            }
            this.errorView = errorView
            addView(errorView)
            errorView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val click = endCard?.click ?: ""
            if (!click.isBlank()) {
                // Unlike the overlay, a tap here opens the browser without invoking clickCallback.
                errorView.setOnClickListener {
                    openClickBrowser(click)
                }
            }
        }
        // Showing the error hides the content and overlay and calls errorCallback each time, so a
        // later main-frame error from the web view calls it again.
        if (visibility == VISIBLE) {
            errorView?.visibility = VISIBLE
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE
            clickOverlay?.visibility = View.GONE
            errorCallback?.invoke()
        }
    }

    private fun openClickBrowser(click: String, clickCallback: (() -> Unit)? = null) {
        if (isClickEnabled && !click.isBlank()) {
            // The result of Util.openExternalBrowser is not checked here, so clickCallback runs
            // whenever clicks are enabled and the URL is non-blank.
            val url = Uri.parse(click)
            Util.openExternalBrowser(url)
            clickCallback?.invoke()
        }
    }

    private inner class EndCardWebViewClient: WebViewClient() {
        // Only the page itself failing hides the card; a failed image or script on it does not
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true) {
                setErrorView(VISIBLE)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets the WebView load the link itself; only when clicks are enabled
            // and the card has no click URL of its own does a link with a scheme Util accepts go
            // to the external browser, and clickCallback runs only if that open reports success.
            if (!isClickEnabled || endCard?.click?.isNullOrBlank()?.not() == true) {
                return false
            }
            if (Util.isValidExternalBrowserScheme(request?.url.toString())
                && Util.openExternalBrowser(request?.url)) {
                clickCallback?.invoke()
                return true
            }
            return false
        }
    }
}
