/*
 * Holds global ad options and works out user consent, either from a value set in the SDK or from
 * IAB TCF strings in the current activity's default SharedPreferences. hasUserConsent gives the
 * overall answer, and hasUserConsentAdNetwork narrows it to one network using vendor or additional
 * consent IDs. The two UMP list methods turn those per-network answers into comma-separated ID
 * strings. The remaining fields are plain settings, and setNativeLoadingConcurrent keeps only the
 * first non-zero concurrent count.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.preference.PreferenceManager
import java.util.Collections
import java.util.LinkedHashSet

object AdfurikunMovieOptions {
    /**
     * When set, this value overrides everything read from preferences, both for the overall answer
     * and for every network.
     */
    var hasUserConsentInSDK: Boolean? = null
    var isGoogleFamiliesPolicy: Boolean? = null
    var isChildDirected: Boolean? = null
    var nativeLoadingConcurrentCount = 0
    var isNativeLoadingConcurrentWait = false
    var isEnableStartupCache = false
    var disableAdNetworkInfoCache = false
    var isApplicationForChild: Boolean? = null

    /**
     * Networks checked against IABTCF_VendorConsents by 1-based character position; mapOf keeps
     * this order, which is also the order their IDs appear in the UMP lists.
     */
    private val vendorConsentIds = mapOf(
        AdfurikunAdNetwork.AdNetwork.FYBER to 262,
        AdfurikunAdNetwork.AdNetwork.INMOBI to 333,
        AdfurikunAdNetwork.AdNetwork.VUNGLE to 667,
        AdfurikunAdNetwork.AdNetwork.ADMOB to 755,
        AdfurikunAdNetwork.AdNetwork.MINTEGRAL to 867,
        AdfurikunAdNetwork.AdNetwork.PANGLE to 986,
    )
    /**
     * Networks checked against the consent and deny parts of IABTCF_AddtlConsent; their IDs follow
     * the vendor IDs in the UMP lists.
     */
    private val addtlConsentIds = mapOf(
        AdfurikunAdNetwork.AdNetwork.APPLOVIN to 1301,
        AdfurikunAdNetwork.AdNetwork.IRONSOURCE to 2878,
        AdfurikunAdNetwork.AdNetwork.UNITY_ADS to 3234,
    )

    /**
     * Returns null when there is no current activity or the purpose string is missing or empty.
     * Otherwise it is true only if every character is '1', so "1111" gives true and "1101" gives
     * false.
     */
    private fun readConsentFromPreferences(): Boolean? = AdfurikunSdk.currentActivity
        ?.let { context ->
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                .getString("IABTCF_PurposeConsents", "")
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    LogUtil.d("adfurikun", String.format("initConsentStatus: [IABTCF_PurposeConsents] %s", it))
                }
        }
        ?.all { it == '1' }

    val hasUserConsent: Boolean?
        get() = hasUserConsentInSDK ?: readConsentFromPreferences()

    /**
     * Networks whose answer is null appear in neither list. With hasUserConsentInSDK = true this
     * returns "262,333,667,755,867,986,1301,2878,3234", and the deny list is empty.
     */
    fun getUMPAllowListStr(): String {
        val list = ArrayList<Int>()
        vendorConsentIds.forEach { (adNetwork, consentId) ->
            if (hasUserConsentAdNetwork(adNetwork) == true) {
                list.add(consentId)
            }
        }
        addtlConsentIds.forEach { (adNetwork, additionalConsentId) ->
            if (hasUserConsentAdNetwork(adNetwork) == true) {
                list.add(additionalConsentId)
            }
        }
        return list.joinToString(",")
    }

    fun getUMPDenyListStr(): String {
        val list = ArrayList<Int>()
        vendorConsentIds.forEach { (adNetwork, consentId) ->
            if (hasUserConsentAdNetwork(adNetwork) == false) {
                list.add(consentId)
            }
        }
        addtlConsentIds.forEach { (adNetwork, additionalConsentId) ->
            if (hasUserConsentAdNetwork(adNetwork) == false) {
                list.add(additionalConsentId)
            }
        }
        return list.joinToString(",")
    }

    fun hasUserConsentAdNetwork(network: AdfurikunAdNetwork.AdNetwork): Boolean? {
        return hasUserConsentInSDK
            ?: (if (readConsentFromPreferences() == true) {
            when (network) {
                AdfurikunAdNetwork.AdNetwork.FYBER,
                AdfurikunAdNetwork.AdNetwork.INMOBI,
                AdfurikunAdNetwork.AdNetwork.VUNGLE,
                AdfurikunAdNetwork.AdNetwork.ADMOB,
                AdfurikunAdNetwork.AdNetwork.MINTEGRAL,
                AdfurikunAdNetwork.AdNetwork.PANGLE -> AdfurikunSdk.currentActivity
                    ?.let { context ->
                        vendorConsentIds[network]
                            ?.let { id ->
                                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                                    .getString("IABTCF_VendorConsents", "")
                                    ?.takeIf { it.isNotEmpty() && it.length >= id }
                                    ?.let { it[id - 1] == '1' }
                            }
                    } ?: false
                AdfurikunAdNetwork.AdNetwork.APPLOVIN,
                AdfurikunAdNetwork.AdNetwork.IRONSOURCE,
                AdfurikunAdNetwork.AdNetwork.UNITY_ADS -> AdfurikunSdk.currentActivity
                    ?.let { context ->
                        addtlConsentIds[network]
                            ?.let { addtlId ->
                                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                                    .getString("IABTCF_AddtlConsent", "")
                                    ?.split("~")
                                    ?.takeIf { it.size >= 3 }
                                    ?.let {
                                        // The parts after the first '~' hold dot-separated consent
                                        // IDs and deny IDs, with the "dv." prefix stripped. Parts
                                        // "1301.3234" and "dv.2878" give true for APPLOVIN and
                                        // UNITY_ADS and false for IRONSOURCE. Fewer than three
                                        // parts, or an ID found in neither part, gives null.
                                        val consentIds = it[1].split(".")
                                        val denyIds = it[2].removePrefix("dv.").split(".")
                                        when {
                                            consentIds.contains(addtlId.toString()) -> true
                                            denyIds.contains(addtlId.toString()) -> false
                                            else -> null
                                        }
                                    }
                            }
                    }
                else -> null
            }
        } else {
            null
        })
    }

    /**
     * Null or blank keys return false without a lookup.
     */
    fun isStartupCacheRegardlessOfExpiring(key: String?): Boolean {
        if (key != null && !key.isBlank()) {
            return startupCacheRegardlessOfExpiringList.contains(key)
        }
        return false
    }

    // 同時読み込み数は未設定(0)の場合のみ反映する
    fun setNativeLoadingConcurrent(count: Int, isWait: Boolean, interval: Long) {
        if (nativeLoadingConcurrentCount == 0) {
            nativeLoadingConcurrentCount = count
        }
        // The wait flag and interval are overwritten on every call, unlike the count. Calls with
        // counts 3 then 5 leave the count at 3 but keep the second call's interval.
        isNativeLoadingConcurrentWait = isWait
        nativeLoadingConcurrentWaitInterval = interval
    }

    var soundStatus = AdfurikunSdk.Sound.OTHER
    var nativeLoadingConcurrentWaitInterval = 500L
    /**
     * Synchronized so keys can be added from several threads, and insertion-ordered so iteration
     * follows the order keys were added.
     */
    val startupCacheRegardlessOfExpiringList: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    var region = AdfurikunSdk.Region.DEVICE
}
