package comparison

object LongUtil {
    @JvmStatic
    fun compare(a: Long, b: Long): Int = a.compareTo(b)
}
