package com.dalrebex.platform;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {

    /**
     * @return the 16 bytes of the UUID, big-endian, most significant bits first
     */
    public static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
}
