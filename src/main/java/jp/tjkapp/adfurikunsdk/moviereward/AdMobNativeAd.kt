/*
 * Loads a Google Mobile Ads native ad and builds a carousel-style view for it. load builds an
 * AdLoader whose native-ad callback and AdMobAdListener are created on first use and reused by
 * later calls, then sends an AdRequest with an optional non-personalized flag. Events reach the
 * Listener given to setListener. createCarouselView takes a loaded NativeAd, builds a vertical
 * layout of media, text and link button, and registers those views with a NativeAdView. destroy
 * clears the loader, both callbacks and the listener, so setListener and load must be called again
 * to get further results.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class AdMobNativeAd {

    /**
     * AdMobAdListener calls onLoadFail, onClick and onAdImpression on this interface.
     */
    interface Listener {
        /**
         * nativeAd is untyped; createCarouselView accepts it as loadedAd and returns null unless
         * it is a NativeAd.
         */
        fun onLoadSuccess(nativeAd: Any?, adVideoFlg: Boolean)
        fun onLoadFail(errorCode: Int)
        fun onClick()
        fun onVideoStart()
        fun onVideoFinish()
        fun onAdImpression()
    }

    private var adLoader: AdLoader? = null
    private var adListener: AdMobAdListener? = null
    /**
     * Internal so that AdMobAdListener can reach it; while it is null, every event is dropped
     * through the safe calls.
     */
    internal var listener: Listener? = null
    /**
     * AdMobAdListener.onAdImpression reads this to tell video from non-video ads; while it is
     * null, no impression is reported.
     */
    internal var mNativeAd: NativeAd? = null

    /**
     * Created on the first load and reused after that, until destroy clears it.
     */
    private var nativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The next load rebuilds the cleared callbacks through its null checks, but the listener stays
     * null until setListener is called again.
     */
    fun destroy() {
        adLoader = null
        adListener = null
        nativeAdLoadedListener = null
        listener = null
    }

    fun setup(activity: Activity?, appId: Int, packageNameHash: Int) {

    }

    @SuppressLint("MissingPermission")
    fun load(activity: Activity?, unitId: String?, adChoicesPlacement: Int, npa: Boolean?) {

        // When activity is null or unitId is null or blank, the call does nothing and no failure
        // callback is raised.
        if (activity != null && !unitId.isNullOrBlank()) {

            // The null check above guarantees unitId is not null here.
            AdLoader.Builder(activity, unitId).apply {
                // The placement int goes straight to the SDK, which expects one of the
                // NativeAdOptions ADCHOICES_* constants.
                withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(adChoicesPlacement)
                        .build())

                if (nativeAdLoadedListener == null) {
                    nativeAdLoadedListener = RewardNativeAdLoadedListener()
                }
                nativeAdLoadedListener?.let {
                    forNativeAd(it)
                }

                if (adListener == null) {
                    adListener = AdMobAdListener(this@AdMobNativeAd)
                }
                // The double-bang cannot throw, because the field was assigned just above if it
                // was null.
                withAdListener(adListener!!)

                // A new AdLoader replaces the previous one on every call.
                adLoader = build()
            }

            AdRequest.Builder().apply {
                // When npa is null, no extras are sent and the SDK default applies; true sends "1"
                // and false sends "0" under the npa key through the AdMobAdapter extras bundle.
                if (npa != null) {
                    val extras = Bundle()
                    extras.putString("npa", if (npa) "1" else "0")
                    addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        extras
                    )
                }
                // adLoader was built just above, so it is not null here.
                adLoader?.loadAd(build())
            }
        }
    }

    /**
     * Returns a map of the outer layout ("WRAPPER") and the NativeAdView that holds it
     * ("NATIVE_AD_VIEW"), or null when loadedAd is not a NativeAd. The three weight arguments
     * share the outer weightSum of 7.3: for example, weights 5.0, 1.3 and 1.0 at an adHeight of
     * 730 px give 500 px of media, 130 px of text and 100 px of button. With the default weights
     * of 0, all three rows get zero height.
     */
    fun createCarouselView(context: Context, loadedAd: Any?, adWidth: Int, adHeight: Int, contentLayWeight: Float = 0.0f, adTextLayWeight: Float = 0.0f, linkLayWeight: Float = 0.0f): HashMap<String, View>? {

        val nativeAdView = NativeAdView(context)
        (nativeAdView.parent as? ViewGroup)?.removeView(nativeAdView)

        val nativeAd = loadedAd as? NativeAd
        if (nativeAd != null) {

            val mainLayoutParams = LinearLayout.LayoutParams(adWidth, adHeight)
            val carouselLay = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                weightSum = 7.3F
                layoutParams = mainLayoutParams
                removeAllViews()
            }

            val contentLayParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                contentLayWeight).apply {
                gravity = Gravity.CENTER
            }

            val adContentLay = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The children use weights 2, 6 and 2, so with this sum the media panel gets 60%
                // of the content height and each spacer gets 20%.
                weightSum = 10f
                layoutParams = contentLayParams
                setPadding(2, 2, 2, -2)
                removeAllViews()
            }

            val topSpace = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2.0f)
                background = LayerDrawable(arrayOf(
                    GradientDrawable().apply {
                        setColor(Color.parseColor("#eeeeee"))
                        shape = GradientDrawable.RECTANGLE
                        // The values are x,y radius pairs for the top-left, top-right,
                        // bottom-right and bottom-left corners; only the top-right pair (15,15)
                        // has no zero component.
                        cornerRadii = floatArrayOf(0f, 15f, 15f, 15f, 15f, 0f, 0f, 0f)
                    })).apply {
                    setLayerInset(0, 2, 0, 2, 0)
                }
            }

            val adContentsLay = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    6.0f)
                orientation = LinearLayout.VERTICAL
                // This uses the same #eeeeee as both spacers, so the three rows form one grey
                // panel.
                setBackgroundColor(Color.parseColor("#eeeeee"))
                weightSum = 10F
            }

            val bottomSpace = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2.0f)
                setBackgroundColor(Color.parseColor("#eeeeee"))
            }


            adContentLay.apply {
                addView(topSpace, 0)
                addView(adContentsLay, 1)
                addView(bottomSpace, 2)
            }

            carouselLay.apply {
                removeView(adContentLay)
                // The content area takes index 0, with the text row at 1 and the button at 2 added
                // further down.
                addView(adContentLay, 0)
            }

            //動画部分作成
            val mediaView = MediaView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            }
            // The media content itself is set later, and only when nativeAd.mediaContent is not
            // null.
            adContentsLay.addView(mediaView)

            //広告テキスト部全体のレイアウト
            val adTextLay = RelativeLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, adTextLayWeight)
                setPadding(12,5,12,5)
            }
            //タイトル部分
            val titleView = TextView(context).apply {
                val layoutParams = RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                setLayoutParams(layoutParams)
                setTextColor(Color.BLACK)
                setLineSpacing(0.5f, 1.0f)
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                id = 232342
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                // Each text size is converted from dp to whole pixels; 14 dp at a density of 2.0
                // gives 28 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(context, 14).toFloat())
            }
            adTextLay.addView(titleView, 0)
            //広告部分
            val adLabelView = TextView(context).apply {
                val layoutParams = RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams.setMargins(0,0,3,0)
                setLayoutParams(layoutParams)
                setTextColor(Color.parseColor("#888888"))
                text = "広告"
                // advertiserView refers to this id through RIGHT_OF, so both must change together.
                id = 100
                setPadding(6,6,6,6)
                background = GradientDrawable().apply {
                    cornerRadius = 9f
                    setStroke(3, Color.parseColor("#eeeeee"))
                    setColor(Color.parseColor("#eeeeee"))
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(context, 10).toFloat())
            }
            adTextLay.addView(adLabelView, 1)
            //広告主テキスト部分
            val advertiserView = TextView(context).apply {
                val layoutParams = RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                // This rule uses the label id 100 to place the advertiser text to the right of the
                // "広告" label, with both aligned to the bottom.
                layoutParams.addRule(RelativeLayout.RIGHT_OF, 100)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                setLayoutParams(layoutParams)
                setTextColor(Color.parseColor("#888888"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(context, 10).toFloat())
            }
            adTextLay.addView(advertiserView, 2)

            //リンクボタン部分
            val calltoactionView = setButtonUi(context, linkLayWeight)

            //リンクボタン部分のテキスト
            val btn = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER
                    topMargin = 3
                }
                setTextColor(Color.parseColor("#466DB2"))
                text = "詳しくはこちら"
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(context, 13).toFloat())
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }

            carouselLay.addView(adTextLay, 1)
            carouselLay.addView(calltoactionView, 2)
            calltoactionView.removeView(btn)
            calltoactionView.addView(btn)

            // The top text shows the ad's body; a null advertiser leaves the bottom-right text
            // empty.
            titleView.text = nativeAd.body
            advertiserView.text = nativeAd.advertiser

            // If mediaContent is null, the media view is left empty.
            nativeAd.mediaContent?.let {
                mediaView.setMediaContent(it)
            }

            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            // The asset views are assigned before setNativeAd, so the SDK can attach clicks and
            // impressions to them when the ad is registered.
            nativeAdView.headlineView = titleView
            nativeAdView.bodyView = adLabelView
            nativeAdView.advertiserView = advertiserView
            nativeAdView.callToActionView = calltoactionView
            nativeAdView.mediaView = mediaView
            nativeAdView.setNativeAd(nativeAd)
            // carouselLay now has nativeAdView as its parent, so adding the returned WRAPPER to
            // another ViewGroup throws IllegalStateException unless it is first removed from
            // nativeAdView.
            nativeAdView.addView(carouselLay)

            return hashMapOf(
                "WRAPPER" to carouselLay,
                "NATIVE_AD_VIEW" to nativeAdView
            )
        }
        return null
    }

    fun changeAdSize(width: Int, height: Int) {

    }

    val nativeAdView: View?
        get() = null

    val isPrepared: Boolean
        get() = false

    companion object {
        /**
         * The result is truncated toward zero, so 13 dp at a density of 1.5 gives 19 px; it is 0
         * when context or its display metrics are null.
         */
        private fun convertDpToPx(context: Context?, dp: Int): Int {
            return context?.resources?.displayMetrics?.let { (dp * it.density).toInt() }
                ?: return 0
        }

        /**
         * Builds the link button frame, with a white fill and a 2 px #dddddd border, and sizes its
         * height by the given weight in the parent LinearLayout.
         */
        private fun setButtonUi(context: Context, weight: Float): FrameLayout {
            return FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    weight).apply {
                    gravity = Gravity.CENTER
                }
                background = LayerDrawable(arrayOf(GradientDrawable().apply {
                    setStroke(2, Color.parseColor("#dddddd"))
                    setColor(Color.WHITE)
                    shape = GradientDrawable.RECTANGLE
                    // As x,y pairs, the top corners get (15,0), which has a zero component, while
                    // the bottom corners get a full 15 px radius.
                    cornerRadii = floatArrayOf(15f, 0f, 15f, 0f, 15f, 15f, 15f, 15f)
                })).apply {
                    // The background starts 6 px below the frame's top edge; the button text has
                    // its own 3 px top margin.
                    setLayerInset(0, 0, 6, 0, 0)
                }
            }
        }
    }
}
