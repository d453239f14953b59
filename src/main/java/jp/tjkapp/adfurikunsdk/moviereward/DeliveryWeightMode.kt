package jp.tjkapp.adfurikunsdk.moviereward

/**
 * How a network list is ordered: by weight (waterfall) or by weighted draw (random).
 */
enum class DeliveryWeightMode(val value: Int) {
    WATERFALL(1),
    RANDOM(2);

    companion object {
        @JvmStatic
        fun fromInt(value: Int): DeliveryWeightMode = values().firstOrNull { it.value == value } ?: WATERFALL
    }
}
