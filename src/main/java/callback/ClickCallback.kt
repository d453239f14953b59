package callback

fun interface ClickCallback {
    fun invoke()
}
