package util

object StringUtil {
    @JvmStatic
    fun isBlank(s: String): Boolean = s.isBlank()
}
