package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The error a host listener receives: its type, and the network errors or the code and message
 * behind it.
 */
class AdfurikunMovieError @JvmOverloads constructor(
    val errorType: MovieErrorType,
    val adNetworkErrorList: List<AdNetworkError>? = null
) {
    enum class MovieErrorType {
        NO_AD,
        API_REQUEST_FAILURE,
        PLAYER_ITEM_PLAY_FAILURE
    }

    var adNetworkKey: String? = null
        private set
    var errorCode = 0
        private set
    var errorMessage: String? = null
        private set

    constructor(errorType: MovieErrorType, adNetworkKey: String?) : this(errorType) {
        this.adNetworkKey = adNetworkKey
    }

    // A network's play error, with that network's own code and message
    constructor(errorCode: Int, errorMessage: String?) : this(MovieErrorType.PLAYER_ITEM_PLAY_FAILURE) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun toString(): String =
        "AdfurikunMovieError(errorType=$errorType, adNetworkKey=$adNetworkKey, errorCode=$errorCode, errorMessage=$errorMessage, adNetworkErrorList=$adNetworkErrorList)"
}
