package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Steps of a frame's start (initialize_appid, request_getinfo, timeout_fired), written to the log
 * and added to the frame's debug log events.
 */
object AdfurikunApplicationLogSender {
    fun sendApplicationLog(event: String, appId: String) {
        LogUtil.d("adfurikun", "application log: $event, appId: $appId")
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "application log: $event")
    }
}
