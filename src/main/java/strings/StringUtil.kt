package strings

object StringUtil {
    @JvmStatic
    fun isBlank(s: String): Boolean = s.isBlank()

    @JvmStatic
    fun contains(s: CharSequence, other: CharSequence): Boolean = s.contains(other)

    // Zeros in front up to the given length
    @JvmStatic
    fun padToLength(length: Int, s: String): String = s.padStart(length, '0')
}

// Every occurrence of the macro replaced by the value
fun replaceParam(url: String, macro: String, value: String): String = url.replace(macro, value)
