package com.g.pulse.global;

import android.content.Context;

import java.util.UUID;

/**
 * Reads the AD structures (length, type, data) of BLE advertising data: the flags and the 16-bit
 * and 128-bit service UUID lists.
 */
public class ScannerServiceParser {
	private static final int FLAGS = 0x01;
	private static final int SERVICES_16_BIT_PARTIAL = 0x02;
	private static final int SERVICES_16_BIT_COMPLETE = 0x03;
	private static final int SERVICES_128_BIT_PARTIAL = 0x06;
	private static final int SERVICES_128_BIT_COMPLETE = 0x07;
	private static final int FLAGS_LE_DISCOVERABLE = 0x03; // LE limited (bit 0) or general (bit 1)
	/** Low half of the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB. */
	private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

	/**
	 * True when the data advertises requiredUUID and, if discoverableRequired, its flags mark the
	 * device LE limited or general discoverable.
	 */
	public static boolean decodeDeviceAvailable(Context context, byte[] data, UUID requiredUUID,
			boolean discoverableRequired) {
		return advertises(data, requiredUUID, discoverableRequired);
	}

	/** Immediate Alert service (0x1802). */
	public static boolean IsKeyring(byte[] data) {
		return advertises(data, from16Bit(0x1802), false);
	}

	/** Cycling Speed and Cadence service (0x1816). */
	public static boolean IsCSCS(byte[] data) {
		return advertises(data, from16Bit(0x1816), false);
	}

	/** Heart Rate service (0x180D). */
	public static boolean IsHRS(byte[] data) {
		return advertises(data, from16Bit(0x180D), false);
	}

	private static UUID from16Bit(int uuid16) {
		return new UUID(((long) uuid16 << 32) | 0x1000L, BASE_UUID_LSB);
	}

	private static boolean advertises(byte[] data, UUID uuid, boolean discoverableRequired) {
		boolean found = false, discoverable = !discoverableRequired;
		int i = 0;
		// A zero length or a structure running past the end stops the parsing.
		while (data != null && i + 1 < data.length) {
			final int len = data[i] & 0xFF;
			if (len == 0 || i + len >= data.length)
				break;
			final int type = data[i + 1] & 0xFF;
			final int end = i + len; // last byte of this structure
			if (type == FLAGS && len >= 2) {
				discoverable |= (data[i + 2] & FLAGS_LE_DISCOVERABLE) != 0;
			} else if (type == SERVICES_16_BIT_PARTIAL || type == SERVICES_16_BIT_COMPLETE) {
				for (int j = i + 2; j + 1 <= end; j += 2)
					found |= uuid.equals(from16Bit((data[j] & 0xFF) | ((data[j + 1] & 0xFF) << 8)));
			} else if (type == SERVICES_128_BIT_PARTIAL || type == SERVICES_128_BIT_COMPLETE) {
				// little endian: the low 8 bytes come first
				for (int j = i + 2; j + 15 <= end; j += 16)
					found |= uuid.equals(new UUID(readLong(data, j + 8), readLong(data, j)));
			}
			i += len + 1;
		}
		return found && discoverable;
	}

	private static long readLong(byte[] data, int offset) {
		long value = 0;
		for (int k = 7; k >= 0; k--)
			value = (value << 8) | (data[offset + k] & 0xFF);
		return value;
	}
}
