/*
 * Copies the full text into the callback's _text field after every edit has been applied. The
 * before and during hooks are left empty, so only the final text is kept.
 */
package hr.zalritro.arthur.common;

import android.text.Editable;
import android.text.TextWatcher;

final class TextInputWatcher implements TextWatcher
{
	final TextInputCallback callback;

	TextInputWatcher(TextInputCallback callback)
	{
		this.callback = callback;
	}

	public final void afterTextChanged(Editable editable)
	{
		callback._text = editable.toString();
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
