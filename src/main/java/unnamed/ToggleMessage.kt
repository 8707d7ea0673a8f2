package unnamed

/** Generated class from Pigeon that represents data sent in messages. */
data class ToggleMessage(val enable: Boolean?) {
    companion object {
        fun fromList(pigeonVar_list: List<Any?>): ToggleMessage {
            val enable = pigeonVar_list[0] as Boolean?
            return ToggleMessage(enable)
        }
    }
    /**
     * Single-element list; its order must match the index fromList reads.
     */
    fun toList(): List<Any?> {
        return listOf<Any?>(enable)
    }
}
