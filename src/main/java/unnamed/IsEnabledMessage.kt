package unnamed

/** Generated class from Pigeon that represents data sent in messages. */
data class IsEnabledMessage(val enabled: Boolean?) {
    companion object {
        /**
         * Reads index 0 only; a non-Boolean element throws ClassCastException, while null stays
         * null.
         */
        fun fromList(pigeonVar_list: List<Any?>): IsEnabledMessage {
            val enabled = pigeonVar_list[0] as Boolean?
            return IsEnabledMessage(enabled)
        }
    }
    fun toList(): List<Any?> {
        return listOf<Any?>(enabled)
    }
}
