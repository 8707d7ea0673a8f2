/*
 * Checks that WakelockMessageCodec round-trips ToggleMessage and IsEnabledMessage alone and nested
 * among plain values, and that a payload tagged 129 or 130 but holding a string decodes to null.
 */
package unnamed

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WakelockMessageCodecTest {
    private val codec = WakelockMessageCodec()

    private fun roundTrip(value: Any?) = codec.decodeMessage(codec.encodeMessage(value))

    @Test
    fun messagesSurviveEncodeAndDecode() {
        assertEquals(ToggleMessage(true), roundTrip(ToggleMessage(true)))
        assertEquals(IsEnabledMessage(false), roundTrip(IsEnabledMessage(false)))
        // 1L shl 40 is 1099511627776, past Int range, so equality also proves that 7 stays an Int
        // and this value a Long.
        val nested = listOf(ToggleMessage(null), IsEnabledMessage(true), 7, 1L shl 40, "on")
        assertEquals(nested, roundTrip(nested))
    }

    @Test
    fun taggedPayloadThatIsNotAListDecodesToNull() {
        for (tag in listOf(129, 130)) {
            val payload = byteArrayOf(tag.toByte()) + codec.encodeMessage("off").array()
            assertNull(codec.decodeMessage(ByteBuffer.wrap(payload)))
        }
    }
}
