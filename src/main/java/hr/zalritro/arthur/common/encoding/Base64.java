package hr.zalritro.arthur.common.encoding;

/**
 * Standard Base64 alphabet with padding and no line breaks.
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) throws EncodingException {
		try {
			return java.util.Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new EncodingException(e);
		}
	}
}
