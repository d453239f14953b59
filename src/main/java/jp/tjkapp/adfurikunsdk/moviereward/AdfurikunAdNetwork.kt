package jp.tjkapp.adfurikunsdk.moviereward

object AdfurikunAdNetwork {
    /**
     * The ad networks whose settings (consent, params) the SDK handles by network.
     */
    enum class AdNetwork {
        ADMOB,
        AMOAD,
        APPLOVIN,
        FAN,
        FIVE,
        FYBER,
        INMOBI,
        IRONSOURCE,
        MAIO,
        MINTEGRAL,
        PANGLE,
        UNITY_ADS,
        VUNGLE
    }
}
