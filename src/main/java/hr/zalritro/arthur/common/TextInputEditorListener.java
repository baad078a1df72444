/*
 * Handles an editor action on a text field by first hiding the keyboard for the callback's
 * display. It then marks input done only when the action is IME_NULL or the configured return
 * type. The action is always consumed.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class TextInputEditorListener implements TextView.OnEditorActionListener
{
	final TextInputCallback callback;

	TextInputEditorListener(TextInputCallback callback)
	{
		this.callback = callback;
	}

	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		TextInputCallback.showKeyboard(callback._displayID, false);

		if (actionId == EditorInfo.IME_NULL || actionId == TextInputCallback.cvtReturnType(callback._returnType))
			callback._done = true;
		else
			callback._done = false;

		return true;
	}
}
