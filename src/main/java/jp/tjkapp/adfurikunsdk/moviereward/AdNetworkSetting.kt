/*
 * Applies the app's privacy options (child-directed flag, Google Families Policy flag and
 * per-network GDPR consent, all read from AdfurikunMovieOptions) and test or debug flags to each
 * ad network SDK, and checks that a Bundle holds the IDs a network needs. Each option is a
 * tri-state Boolean where null means unset, and an unset value usually means the SDK call is
 * skipped. Several setters let a child-directed true win over the families-policy flag and
 * otherwise follow the families-policy flag when it is set. Every setter except setUnityAds
 * catches all exceptions, so a failure leaves that network's settings unapplied without reaching
 * the caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.amoad.AMoAdLogger
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.five_corp.ad.FiveAdConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.system.a_2
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings

import org.json.JSONException
import org.json.JSONObject

/**
 * 広告ネットワーク設定クラス
 */
object AdNetworkSetting {

    /**
     * Bundle keys for per-network parameters; isCheckParams reads a subset of them, and several
     * networks share KEY_APP_ID, KEY_PLACEMENT_ID or KEY_APP_KEY.
     */
    const val KEY_ZONE_ID = "zone_id"
    const val KEY_GAME_ID = "game_id"
    const val KEY_PLACEMENT_ID = "placement_id"
    const val KEY_MEDIA_ID = "media_id"
    const val KEY_SPOT_ID = "spot_id"
    const val KEY_APPLICATION_ID = "application_id"
    const val KEY_PLACEMENT_REFERENCE_ID = "placement_reference_id"
    const val KEY_APP_ID = "app_id"
    const val KEY_SLOT_ID = "slot_id"
    const val KEY_SID = "sid"
    const val KEY_APPID = "appid"
    const val KEY_AD_SLOT_ID = "ad_slot_id"
    const val KEY_AD_UNIT_ID = "ad_unit_id"
    const val KEY_INSTANCE_ID = "instance_id"
    const val KEY_APP_KEY = "app_key"
    const val KEY_ACCOUNT_ID = "account_id"
    const val KEY_AD_SPOT_ID = "adspot_id"
    const val KEY_FRAME_ID = "frame_id"
    const val KEY_API_KEY = "api_key"
    const val KEY_UNIT_ID = "unit_id"
    const val KEY_PACKAGE_NAME = "package_name"
    const val KEY_BANNER_TYPE = "banner_type"
    const val KEY_FROM_ROOT = "from_root"
    const val KEY_TAG = "tag"

    /**
     * AdMobの広告宣言を設定
     */
    @JvmStatic
    fun setAdMob() {
        try {
            // Starts from the current global request configuration, so only the fields set below
            // change.
            val config = MobileAds.getRequestConfiguration().toBuilder()

            val defaultMaxRating = ""
            //　親設定：子供向け指定(null：未設定、false：子向け指定しない、true：子向け指定)
            val tagChildDirected = AdfurikunMovieOptions.isChildDirected
            // With isChildDirected null the tag becomes UNSPECIFIED. Otherwise the tag is set to
            // TRUE or FALSE inside the condition itself, and the builder returned by that setter
            // makes the null check false, so the UNSPECIFIED line is skipped.
            if (tagChildDirected == null || config.setTagForChildDirectedTreatment(
                    if (tagChildDirected) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                ) == null
            ) {
                config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            }
            // Play Family Policy(null：未設定、false：子供の指定なし、true：子供の指定あり)
            val tagFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            // 親設定で子供向け指定されていない場合は、Play Family Policyの設定に従う
            if (tagFps != null && AdfurikunMovieOptions.isChildDirected != true) {
                config.setTagForChildDirectedTreatment(
                    if (tagFps) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                )
            }
            // fps=true sets rating G and fps=false sets defaultMaxRating, both inside the
            // condition. fps=null enters the block, which sets defaultMaxRating and resets the tag
            // only if child-directed is also unset.
            if (tagFps == null || config.setMaxAdContentRating(
                    if (tagFps) RequestConfiguration.MAX_AD_CONTENT_RATING_G
                    else defaultMaxRating
                ) == null
            ) {
                if (AdfurikunMovieOptions.isChildDirected == null) {
                    config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                }
                config.setMaxAdContentRating(defaultMaxRating)
            }

            // Nothing is applied until this call, so an exception above leaves the previous global
            // configuration in place.
            MobileAds.setRequestConfiguration(config.build())
        } catch (_: Exception) {
        }
    }

    /**
     * AMoAdのログレベルを設定
     */
    @JvmStatic
    fun setAmoAd(testModeForAmoAd: Boolean) {
        // Logging is enabled only in test mode and disabled otherwise.
        try {
            // ログレベルの設定
            AMoAdLogger.getInstance().isEnabled = testModeForAmoAd
        } catch (_: Exception) {
        }
    }

    /**
     * AppLovinの設定
     */
    @JvmStatic
    fun setAppLovin(context: Context, appLovinSdk: AppLovinSdk, testModeForAppLovin: Boolean) {
        try {
            // GDPRの同意（設定しない場合は呼ばない）
            val gdpr = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.APPLOVIN)
            // A null consent makes no call, so AppLovin keeps whatever consent state it already
            // has.
            if (gdpr != null) {
                AppLovinPrivacySettings.setHasUserConsent(gdpr, context)
            }

            // クリエイティブデバッガの設定
            appLovinSdk.settings?.isCreativeDebuggerEnabled = testModeForAppLovin
            // ログの詳細設定
            appLovinSdk.settings?.setVerboseLogging(testModeForAppLovin)

        } catch (_: Exception) {
        }
    }

    /**
     * FiveAdの設定
     *
     * @param config FiveAdの設定
     * @param testModeForFiveAd 動作モード(テスト or リリース)
     */
    @JvmStatic
    fun setFive(config: FiveAdConfig, testModeForFiveAd: Boolean) {
        // The flag is only written into the caller's config object; nothing is sent to the SDK
        // here.
        try {
            // 動作モードの設定
            config.isTest = testModeForFiveAd
        } catch (_: Exception) {
        }
    }

    /**
     * Fyberの広告宣言を設定
     */
    @JvmStatic
    fun setFyber() {
        try {
            val tagChildDirected = AdfurikunMovieOptions.isChildDirected
            // Only an explicit true triggers the COPPA call. false and null both leave Fyber
            // untouched, and the two flags act independently here rather than one overriding the
            // other.
            if (tagChildDirected != null && tagChildDirected) {
                InneractiveAdManager.currentAudienceAppliesToCoppa()
            }
            val tagFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (tagFps != null && tagFps) {
                InneractiveAdManager.currentAudienceIsAChild()
            }
            val gdpr = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.FYBER)
            if (gdpr != null) {
                InneractiveAdManager.setGdprConsent(gdpr)
            }
            // Unlike most networks, an unset consent clears any stored GDPR data instead of
            // leaving it.
            if (gdpr == null) {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * InMobiの広告宣言を設定
     */
    @JvmStatic
    fun setInMobi(testModeForInMobi: Boolean) {
        try {
            // Combined flag: child-directed true wins; otherwise a non-null families-policy value
            // replaces it. For example, child=null and fps=false gives false, while child=true and
            // fps=false gives true.
            var isAgeRestricted = AdfurikunMovieOptions.isChildDirected
            val tagFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (tagFps != null && isAgeRestricted != true) {
                isAgeRestricted = tagFps
            }

            // If both flags are unset, the age restriction is not touched.
            if (isAgeRestricted != null) {
                InMobiSdk.setIsAgeRestricted(isAgeRestricted)
            }

            // GDPR
            AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.INMOBI)?.apply {
                // Here this is the consent Boolean. The JSON carries it both as the availability
                // flag and as the string "1" or "0".
                val jo = JSONObject()
                try {
                    jo.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, this)
                    jo.put("gdpr", if (this) "1" else "0")
                    InMobiSdk.updateGDPRConsent(jo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // DEBUG in test mode, otherwise NONE.
            InMobiSdk.setLogLevel(if (testModeForInMobi) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
        } catch (_: Exception) {
        }
    }

    /**
     * IronSourceの広告宣言を設定
     */
    @JvmStatic
    fun setIronSource() {
        try {
            // is_child_directed is first set from the child flag; the families-policy value then
            // overwrites it only when child-directed is not true. For example, child=false and
            // fps=true gives "true".
            val metaChildDirected = "is_child_directed"
            val tagChildDirected = AdfurikunMovieOptions.isChildDirected
            if (tagChildDirected != null) {
                IronSource.setMetaData(metaChildDirected, tagChildDirected.toString())
            }
            // Google Play Developer Policies対応
            val tagFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (tagFps != null) {
                val isFps = tagFps.toString()
                // Any non-null families-policy value is also sent as is_deviceid_optout,
                // regardless of the child flag.
                IronSource.setMetaData("is_deviceid_optout", isFps)
                if (tagChildDirected != true) {
                    IronSource.setMetaData(metaChildDirected, isFps)
                }
            }
            // GDPR
            IronSource.setConsent(AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.IRONSOURCE) ?: return)
        } catch (_: Exception) {
        }
    }

    /**
     * Mintegralの広告宣言を設定
     */
    @JvmStatic
    fun setMintegral(context: Context, mtg: a_2) {
        try {
            // COPPA
            val isCoppa = AdfurikunMovieOptions.isChildDirected
            // Only the child-directed flag is used here; the families-policy flag is not consulted
            // for Mintegral.
            if (isCoppa != null) {
                mtg.setCoppaStatus(context, isCoppa)
            }

            // GDPR
            AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.MINTEGRAL)?.also {
                // Consent is sent as 1 or 0, and skipped when unset.
                mtg.setConsentStatus(context, if (it) 1 else 0)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Pangleの広告宣言を設定
     *
     * @param builder SDK初期化用のBuilder
     * @param testModeForPangle 動作モード(テスト or リリース)
     */
    @JvmStatic
    fun setPangle(builder: PAGConfig.Builder, testModeForPangle: Boolean) {
        try {
            // PA Consent (value is 0 or 1、子供向け指定の場合は0)
            AdfurikunMovieOptions.isChildDirected?.also {
                // The value is inverted: child-directed true sends 0, false sends 1, and null
                // sends nothing.
                builder.setPAConsent(if (it) 0 else 1)
            }
            // SubjectToGDPRConsent (value is 0 or 1)
            AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.PANGLE)?.also {
                // GDPR consent is sent as 1 or 0, and skipped when unset.
                builder.setGDPRConsent(if (it) 1 else 0)
            }

            // ログの詳細設定
            builder.debugLog(testModeForPangle)
        } catch (_: Exception) {
        }
    }

    /**
     * UnityAdsの広告宣言を設定
     *
     * @param context UnityAdsのSDK初期化で使用しているコンテキスト
     * @param testModeForUnityAds 動作モード(テスト or リリース)
     */
    @JvmStatic
    fun setUnityAds(context: Context, testModeForUnityAds: Boolean) {
        // Only NoSuchMethodError is caught here, so any other exception from the metadata calls
        // propagates to the caller.
        try {
            // ターゲット宣言時のDictionary
            val metaData: MetaData = MediationMetaData(context)

            // An unset families-policy flag counts as false, giving privacy.mode "none".
            // user.nonbehavioral is true only when child-directed is true and fps is not; for
            // example, child=true and fps=true gives false, with privacy.mode "app" instead.
            val isFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy ?: false
            // Google Play Developer Policies対応
            metaData["privacy.mode"] = if (isFps) "app" else "none"

            // 満たすべき条件(COPPA、Google Play DPの対策項目をチェック、両方を満たすことで達成)
            metaData["user.nonbehavioral"] =
                ((AdfurikunMovieOptions.isChildDirected ?: false) && !isFps)

            // GDPRの同意（設定しない場合は呼ばない）
            AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.UNITY_ADS)?.also {
                // gdpr.consent is written only when consent is known.
                metaData["gdpr.consent"] = it
            }

            // The values take effect only on commit; a NoSuchMethodError above skips it, so
            // nothing is stored.
            metaData.commit()
        } catch (_: NoSuchMethodError) {
            // MetaDataのAPIが使用できない場合は設定しない
        }

        // Outside the try, so debug mode is set even when the metadata could not be written.
        UnityAds.setDebugMode(testModeForUnityAds)
    }

    /**
     * Vungleの広告宣言を設定
     */
    @JvmStatic
    fun setVungle() {
        try {
            // COPPA
            // 親設定
            var isCoppa = AdfurikunMovieOptions.isChildDirected
            val tagFps = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            // Same precedence as InMobi: child-directed true is kept, otherwise a non-null
            // families-policy value decides. With both unset, no COPPA call is made.
            if (tagFps != null && isCoppa != true) {// 子供向け指定でない場合、Google Play Developer Policiesの設定に従う
                isCoppa = tagFps
            }
            if (isCoppa != null) {
                VunglePrivacySettings.setCOPPAStatus(isCoppa)
            }
            // GDPR Consent
            AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.VUNGLE)?.also {
                // The consent Boolean is forwarded only when set, together with a fixed string
                // argument.
                VunglePrivacySettings.setGDPRStatus(it, "4.0.2")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * AdMobのバージョン文字列を取得する
     * 取得に失敗した場合は、"unknown"
     * @return バージョン文字列
     */
    fun getAdMobVersion(): String {
        try {
            // Calls the static getVersion through reflection with a null receiver. A null result
            // or any exception (such as a missing method) yields "unknown".
            return MobileAds::class.java.getMethod("getVersion").invoke(null)?.toString() ?: "unknown"
        } catch (ignored: Exception) {
        }
        return "unknown"
    }

    /**
     * 広告ネットワーク設定に必要なパラメータ値の妥当性をチェックする
     */
    fun isAdNetworkParamsValid(param: String?): Boolean {
        var result = false

        // Rejects null, empty or whitespace-only text, and the exact text "null". The comparison
        // is case-sensitive, so "NULL" passes.
        if (param != null && !param.isBlank() && param != "null") {
            result = true
        }
        return result
    }

    /**
     * 各広告ネットワーク設定値の検査
     */
    fun isCheckParams(bundle: Bundle?, network: AdfurikunAdNetwork.AdNetwork): Boolean {
        var ret = false

        // A null bundle, a network not listed (else branch) or any exception while reading gives
        // false.
        if (bundle != null) {
            try {
                ret = when (network) {
                    // Every listed key must pass isAdNetworkParamsValid. For example, an
                    // IronSource bundle with a valid app_key but a blank instance_id fails.
                    AdfurikunAdNetwork.AdNetwork.IRONSOURCE ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APP_KEY))
                                && isAdNetworkParamsValid(bundle.getString(KEY_INSTANCE_ID))
                    AdfurikunAdNetwork.AdNetwork.MAIO ->
                        isAdNetworkParamsValid(bundle.getString(KEY_MEDIA_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_SPOT_ID))
                    AdfurikunAdNetwork.AdNetwork.UNITY_ADS ->
                        isAdNetworkParamsValid(bundle.getString(KEY_GAME_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_ID))
                    // AppLovin, AMoAd, FAN and AdMob each need only a single key.
                    AdfurikunAdNetwork.AdNetwork.APPLOVIN ->
                        isAdNetworkParamsValid(bundle.getString(KEY_ZONE_ID))
                    AdfurikunAdNetwork.AdNetwork.VUNGLE ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APPLICATION_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_REFERENCE_ID))
                    AdfurikunAdNetwork.AdNetwork.FIVE ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APP_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_SLOT_ID))
                    AdfurikunAdNetwork.AdNetwork.AMOAD ->
                        isAdNetworkParamsValid(bundle.getString(KEY_SID))
                    AdfurikunAdNetwork.AdNetwork.PANGLE ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APPID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_AD_SLOT_ID))
                    AdfurikunAdNetwork.AdNetwork.FAN ->
                        isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_ID))
                    AdfurikunAdNetwork.AdNetwork.ADMOB ->
                        isAdNetworkParamsValid(bundle.getString(KEY_AD_UNIT_ID))
                    // Mintegral is the strictest case and needs four keys; placement_id is shared
                    // with UNITY_ADS, FAN, FYBER and INMOBI.
                    AdfurikunAdNetwork.AdNetwork.MINTEGRAL ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APP_KEY))
                                && isAdNetworkParamsValid(bundle.getString(KEY_APP_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_UNIT_ID))
                    AdfurikunAdNetwork.AdNetwork.FYBER ->
                        isAdNetworkParamsValid(bundle.getString(KEY_APP_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_ID))
                    AdfurikunAdNetwork.AdNetwork.INMOBI ->
                        isAdNetworkParamsValid(bundle.getString(KEY_ACCOUNT_ID))
                                && isAdNetworkParamsValid(bundle.getString(KEY_PLACEMENT_ID))
                    else -> false
                }
            } catch (ignored: Exception) {
            }
        }
        return ret
    }
}
