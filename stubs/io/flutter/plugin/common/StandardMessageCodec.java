// Stand-in for the Flutter engine's StandardMessageCodec, with a format of its own: one tag byte
// a value, then the value (ints and longs big-endian, strings and lists after their size).
// Subclasses add their own types by overriding writeValue and readValueOfType.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandardMessageCodec {
  private static final byte NULL = 0;
  private static final byte TRUE = 1;
  private static final byte FALSE = 2;
  private static final byte INT = 3;
  private static final byte LONG = 4;
  private static final byte STRING = 7;
  private static final byte LIST = 12;

  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    return ByteBuffer.wrap(stream.toByteArray());
  }

  public Object decodeMessage(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    Object value = readValue(message);
    if (message.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted");
    }
    return value;
  }

  protected void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(NULL);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer) {
      stream.write(INT);
      stream.writeBytes(ByteBuffer.allocate(4).putInt((Integer) value).array());
    } else if (value instanceof Long) {
      stream.write(LONG);
      stream.writeBytes(ByteBuffer.allocate(8).putLong((Long) value).array());
    } else if (value instanceof String) {
      byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
      stream.write(STRING);
      // The engine's codec writes a size below 254 in one byte rather than always in four.
      stream.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
      stream.writeBytes(bytes);
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      stream.write(LIST);
      stream.writeBytes(ByteBuffer.allocate(4).putInt(list.size()).array());
      for (Object item : list) {
        writeValue(stream, item);
      }
    } else {
      // The engine's codec also writes doubles, maps, shorts, bytes and typed arrays, all of which
      // throw here.
      throw new IllegalArgumentException(
          "Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  protected final Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted");
    }
    return readValueOfType(buffer.get(), buffer);
  }

  protected Object readValueOfType(byte type, ByteBuffer buffer) {
    switch (type) {
      case NULL:
        return null;
      case TRUE:
        return true;
      case FALSE:
        return false;
      case INT:
        return buffer.getInt();
      case LONG:
        return buffer.getLong();
      case STRING:
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
      case LIST:
        int size = buffer.getInt();
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          list.add(readValue(buffer));
        }
        return list;
      default:
        throw new IllegalArgumentException("Message corrupted");
    }
  }
}
