package text

object StringUtil {
    @JvmStatic
    fun isEmpty(s: String): Boolean = s.isEmpty()
}
