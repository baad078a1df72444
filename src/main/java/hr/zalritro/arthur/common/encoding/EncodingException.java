/*
 * Checked exception that only carries its cause, such as a Base64 decoding failure.
 */
package hr.zalritro.arthur.common.encoding;

public class EncodingException extends Exception {

	public EncodingException(Throwable cause) {
		super(cause);
	}
}
