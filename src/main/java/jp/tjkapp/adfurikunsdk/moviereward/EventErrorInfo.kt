package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The error an event reports: its type (e.g. "play_error"), the network's code and message.
 */
class EventErrorInfo(
    val type: String,
    val errorCode: Int,
    val errorMessage: String?
)
