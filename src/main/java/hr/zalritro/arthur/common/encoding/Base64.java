/*
 * Wraps Android's Base64 with NO_WRAP in both directions and turns the platform's
 * IllegalArgumentException on malformed input into the checked EncodingException.
 */
package hr.zalritro.arthur.common.encoding;

/**
 * Standard Base64 alphabet with padding and no line breaks.
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) throws EncodingException {
		try {
			return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new EncodingException(e);
		}
	}
}
