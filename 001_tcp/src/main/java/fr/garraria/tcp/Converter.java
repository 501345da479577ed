/*
 * Converts a long to and from eight big-endian bytes, most significant first; the long-sum client
 * and server use this as their wire format.
 */
package fr.garraria.tcp;

public class Converter {

	public static byte[] longToByteArray(long l) {
		byte[] t = new byte[Long.BYTES];
		for (int i = 0; i < Long.BYTES; i++) {
			t[Long.BYTES - 1 - i] = (byte) (l & 0xff);
			l >>= 8;
		}
		return t;
	}

	public static long byteArrayToLong(byte[] t) {
		long l = 0;
		for (int i = Long.BYTES - 1; i >= 0; i--) {
			l <<= 8;
			// Masking with 0xff stops negative bytes from sign-extending into the upper bits.
			l |= (t[Long.BYTES - 1 - i] & 0xff);
		}
		return l;
	}

	public static long byteArrayToLong(byte[] t, int offset) {
		long l = 0;
		for (int i = Long.BYTES - 1; i >= 0; i--) {
			l <<= 8;
			l |= (t[Long.BYTES - 1 - i + offset] & 0xff);
		}
		return l;
	}
}
