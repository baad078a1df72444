/*
 * Provides clipboard access through the older, text-only ClipboardManager, reading and writing
 * plain text directly. TextInputEditor picks it before Honeycomb.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.text.ClipboardManager;

final class LegacyClipboard extends ClipboardAccess {
	final ClipboardManager clipboard;

	public LegacyClipboard(Context context) {
		this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public final CharSequence getText() {
		return clipboard.getText();
	}

	@Override
	public final void setText(CharSequence text) {
		clipboard.setText(text);
	}
}
