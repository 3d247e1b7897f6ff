// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): not the game; a Netty buffer with the
// game's string encoding (VarInt length, then UTF-8).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf buf = Unpooled.buffer();

    public int readableBytes() {
        return buf.readableBytes();
    }

    public class_2540 method_52979(byte[] bytes) {
        buf.readBytes(bytes);
        return this;
    }

    public class_2540 method_52983(byte[] bytes) {
        buf.writeBytes(bytes);
        return this;
    }

    /**
     * Neither this read nor the write below checks a maximum length, unlike the game, which
     * rejects strings longer than 32767 characters.
     */
    public String method_19772() {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte next = buf.readByte();
            length |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                break;
            }
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public class_2540 method_10814(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            buf.writeByte((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        buf.writeByte(length);
        return method_52983(bytes);
    }
}
