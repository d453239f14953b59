package ads.support

object CollectionFactory {
    @JvmStatic
    fun <T> newList(): MutableList<T> = ArrayList()
}
