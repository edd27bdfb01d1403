package com.dalrebex.platform;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {

	/**
	 * The 16 bytes of the UUID, most significant first.
	 */
	public static byte[] asBytes(UUID uuid) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}
