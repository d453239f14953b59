package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A mediator of several workers of one network key: each configured entry is told apart by the
 * key and the entry's user ad id.
 */
open class MediatorCommon(appId: String) : BaseMediatorCommon(appId) {
    internal fun convertMultipleAdNetworkKey(adNetworkKey: String?, userAdId: String?): String =
        if (userAdId.isNullOrEmpty()) adNetworkKey ?: "" else "${adNetworkKey}_$userAdId"
}
