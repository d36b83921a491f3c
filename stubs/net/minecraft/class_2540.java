// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): the wire helpers over a Netty
// buffer (varints, UTF-8 strings, UUIDs, length-prefixed byte arrays).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    /**
     * Unlike Minecraft's buffer, which passes every call to its parent and so moves the parent's
     * reader and writer indices, this wrapper keeps its own indices, copied from the parent's at
     * construction. Reads and writes through it share the parent's bytes but leave the parent's
     * indices where they were.
     */
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        writeFloat(value);
        return this;
    }

    public class_2540 method_10804(int value) {
        // Seven bits a byte, low bits first, the top bit set while more bytes follow.
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        method_10813(value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String method_10800(int maxLength) {
        byte[] bytes = method_10803(maxLength * 3);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new DecoderException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public class_2540 method_10813(byte[] value) {
        method_10804(value.length);
        writeBytes(value);
        return this;
    }

    public byte[] method_10803(int maxSize) {
        int length = method_10816();
        if (length < 0 || length > maxSize) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10797(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }
}
