package logging

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

object LogHelper {
    // Appends the text to the line being built and writes the line as a debug log
    @JvmStatic
    fun appendAndLog(line: StringBuilder, text: String, log: LogUtil.Companion, tag: String) {
        log.d(tag, line.append(text).toString())
    }
}
