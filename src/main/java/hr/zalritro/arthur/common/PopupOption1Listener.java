/*
 * Records option 1 as the popup's selection, then dismisses its dialog, so the choice is set
 * before the dialog closes.
 */
package hr.zalritro.arthur.common;

import android.view.View;

final class PopupOption1Listener implements View.OnClickListener
{
	final NativePopup popup;

	PopupOption1Listener(NativePopup popup)
	{
		this.popup = popup;
	}

	public final void onClick(View v)
	{
		popup.mSelected = 1;
		popup.mDialog.dismiss();
	}
}
