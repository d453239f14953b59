package callbacks

fun interface ClickCallback {
    fun invoke()
}
