package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Holds the uncaught-exception handler that was in place before AdfurikunSdk installed
 * CrashInfoHandler, so that CrashInfoHandler hands every crash on to it.
 */
object AdfurikunCrashReportHandler {
    @JvmField
    var defaultHandler: Thread.UncaughtExceptionHandler? = null

    internal fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !is CrashInfoHandler) {
            defaultHandler = current
            Thread.setDefaultUncaughtExceptionHandler(CrashInfoHandler())
        }
    }
}
