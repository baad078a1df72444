/*
 * Layout that shows or hides the keyboard for its display as its window gains or loses focus. It
 * does so only while the callback's editor exists and is shown.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.widget.RelativeLayout;

final class TextInputLayout extends RelativeLayout
{
	final TextInputCallback callback;

	public TextInputLayout(TextInputCallback callback, Context context)
	{
		super(context);
		this.callback = callback;
	}

	public final void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		TextInputEditor editor = callback.editor();
		if ((editor != null) && (editor.isShown()))
			TextInputCallback.showKeyboard(callback._displayID, hasFocus);
	}
}
