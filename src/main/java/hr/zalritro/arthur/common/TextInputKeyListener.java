package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class TextInputKeyListener implements View.OnKeyListener
{
	final TextInputCallback callback;

	TextInputKeyListener(TextInputCallback callback)
	{
		this.callback = callback;
	}

	public final boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Both the down and the up event are consumed; the engine gets the key once, on up.
			if (!CarLinkManager.isCarLinkActive() && event.getAction() == KeyEvent.ACTION_UP)
				Natives.key(callback._displayID, keyCode, event.getMetaState(), false);

			result = true;
		}

		return result;
	}
}
