/*
 * Extends Flutter's standard message codec with two tag bytes: 129 for ToggleMessage and 130 for
 * IsEnabledMessage. writeValue writes the tag, then the message's list form in standard encoding.
 * readValueOfType reads that list and rebuilds the message through fromList. Any other value goes
 * to the base codec.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class WakelockMessageCodec() : StandardMessageCodec() {
    open override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (129).toByte() -> {
                // A payload that is not a list decodes to null rather than throwing.
                return (readValue(buffer) as? List<Any?>)?.let {
                    ToggleMessage.fromList(it)
                }
            }
            (130).toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    IsEnabledMessage.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }
    open override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
        when (value) {
            is ToggleMessage -> {
                stream.write(129)
                writeValue(stream, value.toList())
            }
            is IsEnabledMessage -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
