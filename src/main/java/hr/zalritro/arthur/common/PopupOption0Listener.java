/*
 * Records option 0 as the popup's selection, then dismisses its dialog, so the choice is set
 * before the dialog closes.
 */
package hr.zalritro.arthur.common;

import android.view.View;

final class PopupOption0Listener implements View.OnClickListener
{
	final NativePopup popup;

	PopupOption0Listener(NativePopup popup)
	{
		this.popup = popup;
	}

	public final void onClick(View v)
	{
		popup.mSelected = 0;
		popup.mDialog.dismiss();
	}
}
