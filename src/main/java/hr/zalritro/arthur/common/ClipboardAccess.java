package hr.zalritro.arthur.common;

/** Wrapper for handling clipboard access across different Android versions */
abstract class ClipboardAccess {
	/**
	 * Implementations may return null when no text is available.
	 */
	public abstract CharSequence getText();

	public abstract void setText(CharSequence text);
}
