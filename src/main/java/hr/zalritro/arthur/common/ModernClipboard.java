/*
 * Reads and writes the clipboard through ClipData. setText replaces the primary clip with an
 * unlabeled plain-text clip. getText returns the first item that coerces to non-empty text, or
 * null when there is none.
 */
package hr.zalritro.arthur.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

final class ModernClipboard extends ClipboardAccess {
	private final ClipboardManager clipboard;
	private final Context context;

	public ModernClipboard(Context context) {
		this.context = context;
		this.clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public final CharSequence getText() {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return null;

		// coerceToText turns non-text items into text; empty results are skipped so that a later
		// item can still be used.
		for (int i = 0; i < clip.getItemCount(); ++i) {
			CharSequence text = clip.getItemAt(i).coerceToText(context);

			if (text != null && text.length() > 0)
				return text;
		}

		return null;
	}

	@Override
	public final void setText(CharSequence text) {
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
