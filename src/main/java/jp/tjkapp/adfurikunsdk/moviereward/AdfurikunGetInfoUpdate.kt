package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * For a frame whose startup cache is used regardless of expiring: fetches its configuration again
 * in the background once the cache expires, so that the next start reads a fresh cache.
 */
object AdfurikunGetInfoUpdate {
    private val pending = HashSet<String>()

    @Synchronized
    fun update(appId: String, userAgent: String, loadIntervalMs: Long) {
        val handler = AdfurikunSdk.getMainThreadHandler() ?: return
        if (!pending.add(appId)) {
            return
        }
        val delay = FileUtil.getGetInfoUpdateTime(appId) + loadIntervalMs - System.currentTimeMillis()
        handler.postDelayed({
            synchronized(this) { pending.remove(appId) }
            GetInfo(appId, userAgent, -1, UUID.randomUUID().toString()).startUpdateTask(false)
        }, maxOf(delay, 0L))
    }
}
